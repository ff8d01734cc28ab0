package common.attachment;

import client.attachment.Attachment;
import client.attachment.AttachmentStore;

import com.uvc.ClientSession;
import com.uvc.gui.FileChooser;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The list of the attachments of an item (a message): shows them, adds files (chooser, drop,
 * local images of an HTML text), removes and saves them, and reads those of a stored item.
 * Listeners hear of every change.
 */
public class AttachmentListBase extends JPanel implements ActionListener {

	protected final int kind;
	protected final ClientSession session;
	private final ArrayList attachments = new ArrayList();
	private final ArrayList listeners = new ArrayList();
	private final AttachmentTableModel model = new AttachmentTableModel();
	private final JTable table = new JTable(model);
	private final JScrollPane scroll = new JScrollPane(table);
	private boolean readOnly;
	private boolean modified;
	private int ownerCode;
	private String itemId;

	/** kind is the kind of the files (100 = files of messages). */
	public AttachmentListBase(int kind, boolean editable, ClientSession session){
		super(new BorderLayout());
		this.kind = kind;
		this.session = session;
		readOnly = !editable;
		table.setTableHeader(null);
		table.setShowGrid(false);
		add(scroll, BorderLayout.CENTER);
	}

	public void addAttachmentListener(AttachmentListener listener){
		listeners.add(listener);
	}

	/** Whether file may be attached: a readable file, within the count limit. */
	public boolean accept(File file){
		return file.isFile() && file.canRead() && attachments.size() < getLimit(null);
	}

	/** The most files one item may have. */
	public int getLimit(String profile){
		return 100;
	}

	/** Replaces the attachments (of the item ownerCode) and tells the listeners. */
	public void fireAttachmentsChanged(int ownerCode, int row, Attachment[] list){
		this.ownerCode = ownerCode;
		synchronized(attachments){
			attachments.clear();
			for(int i = 0; list != null && i < list.length; i++){
				attachments.add(list[i]);
			}
		}
		model.fireTableDataChanged();
		setVisible(!attachments.isEmpty() || !readOnly);
		TableModelEvent event = new TableModelEvent(model);
		for(int i = 0; i < listeners.size(); i++){
			((AttachmentListener) listeners.get(i)).onAttachmentsChanged(event, true);
		}
	}

	/** Shows list, the attachments of the item ownerCode (itemId its message id). */
	public void setAttachments(int ownerCode, String itemId, Attachment[] list){
		this.itemId = itemId;
		fireAttachmentsChanged(ownerCode, 0, list);
	}

	/** Reads the attachments of the stored item code in the background and shows them; 0 clears. */
	public void load(final int code, Object itemId, int options){
		this.itemId = itemId == null ? null : itemId.toString();
		if(code == 0){
			fireAttachmentsChanged(0, 0, new Attachment[0]);
			return;
		}
		session.getThreadPool().invokeInBackground(new Runnable(){
			public void run(){
				final Attachment[] list = AttachmentStore.loadAll(session, kind, Integer.toString(code));
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						fireAttachmentsChanged(code, 0, list);
					}
				});
			}
		});
	}

	public Attachment[] getAttachments(){
		synchronized(attachments){
			return (Attachment[]) attachments.toArray(new Attachment[attachments.size()]);
		}
	}

	/**
	 * The attachments for the new item code of the user userCode (a forward): those shown and extra,
	 * the stored files of another item as new copies for code.
	 */
	public Attachment[] getAttachments(int code, int userCode, Attachment[] extra){
		ArrayList list = new ArrayList();
		Attachment[] shown = getAttachments();
		for(int i = 0; i < shown.length; i++){
			list.add(shown[i]);
		}
		for(int i = 0; extra != null && i < extra.length; i++){
			if(!list.contains(extra[i])){
				list.add(extra[i]);
			}
		}
		for(int i = 0; i < list.size(); i++){
			Attachment attachment = (Attachment) list.get(i);
			if(attachment.isStored() && attachment.getMessageCode() != code){
				list.set(i, new Attachment(0, attachment.getKind(), code, attachment.getDescription(), attachment.getFileName(), attachment.getFileSize(),
						attachment.getHash(), attachment.getFlags(), attachment.getMimeType(), attachment.getContentId(), attachment.getLocalPath(), userCode,
						attachment.getVersionStamp(), attachment.getStorageCode(), attachment.getMode()));
			}
		}
		return (Attachment[]) list.toArray(new Attachment[list.size()]);
	}

	public int getAttachmentCount(){
		return attachments.size();
	}

	public long totalSize(){
		long size = 0;
		Attachment[] list = getAttachments();
		for(int i = 0; i < list.length; i++){
			size += list[i].getFileSize();
		}
		return size;
	}

	public long getTotalSize(){
		return totalSize();
	}

	public int getOwnerCode(){
		return ownerCode;
	}

	public void setOwner(int ownerCode){
		this.ownerCode = ownerCode;
	}

	public void setModified(boolean modified){
		this.modified = modified;
	}

	public boolean isModified(){
		return modified;
	}

	/** Whether every local file of the attachments still exists (warn: tell the user otherwise). */
	public boolean isValid(boolean warn){
		return isValid(warn, false);
	}

	public boolean isValid(boolean warn, boolean uploading){
		Attachment[] list = getAttachments();
		for(int i = 0; i < list.length; i++){
			if(list[i].getLocalPath() != null && list[i].getLocalPath().length() > 0 && !list[i].isOnServer() && !list[i].hasLocalFile()){
				return false;
			}
		}
		return true;
	}

	/** Adds file as an attachment when accept allows it. */
	public boolean addFile(File file){
		if(readOnly || !accept(file)){
			return false;
		}
		ArrayList list = new ArrayList(attachments);
		list.add(new Attachment(0, kind, ownerCode, null, file.getName(), file.length(), AttachmentStore.computeHash(file), 0,
				null, null, file.getAbsolutePath(), session.getGlobalPool().getUserIDCode(), AttachmentStore.getVersionStamp(file), 0, 0));
		modified = true;
		fireAttachmentsChanged(ownerCode, list.size() - 1, (Attachment[]) list.toArray(new Attachment[list.size()]));
		return true;
	}

	/**
	 * Attaches the local images ("file:" sources) of html and points them at the attachment
	 * ("cid:" and the file name); returns the text changed so.
	 */
	public String processAttachments(String html){
		if(html == null){
			return null;
		}
		Matcher matcher = Pattern.compile("src=\"file:(/*)([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(html);
		StringBuffer result = new StringBuffer();
		while(matcher.find()){
			File file = new File((matcher.group(1).length() > 0 ? "/" : "") + matcher.group(2));
			if(file.isFile() && addFile(file)){
				matcher.appendReplacement(result, Matcher.quoteReplacement("src=\"cid:" + file.getName() + "\""));
			}else{
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
			}
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public void setListBorder(Border border){
		scroll.setBorder(border);
	}

	public void setReadOnly(boolean readOnly){
		this.readOnly = readOnly;
	}

	/** A compact view shows the list on one short row. */
	public void setCompactView(boolean compact){
		table.setRowHeight(compact ? 18 : 22);
		scroll.setPreferredSize(compact ? new java.awt.Dimension(100, 40) : null);
	}

	/** Files dropped on component are attached (withText: it also takes text drops itself). */
	public void registerComponent(Component component, boolean withText){
		new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter(){
			public void drop(DropTargetDropEvent event){
				if(readOnly || !event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
					event.rejectDrop();
					return;
				}
				event.acceptDrop(DnDConstants.ACTION_COPY);
				try{
					List files = (List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					for(int i = 0; i < files.size(); i++){
						addFile((File) files.get(i));
					}
					event.dropComplete(true);
				}catch(Exception e){
					event.dropComplete(false);
				}
			}
		}, true);
	}

	/** The Attachments menu: attach a file, remove the selected ones. */
	public JMenu getMenu(){
		JMenu menu = new JMenu(LocaleUtils.getString("Resources/LocaleInfo", "Attachments"));
		JMenuItem attach = new JMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Attach"));
		attach.setActionCommand("AttachAction");
		attach.addActionListener(this);
		menu.add(attach);
		JMenuItem remove = new JMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Remove"));
		remove.setActionCommand("RemoveAttachmentAction");
		remove.addActionListener(this);
		menu.add(remove);
		return menu;
	}

	public void actionPerformed(ActionEvent event){
		if("AttachAction".equals(event.getActionCommand())){
			FileChooser chooser = FileChooser.getInstance(this, true);
			if(chooser.showUVCOpenDialog(this) == FileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null){
				addFile(chooser.getSelectedFile());
			}
		}else if("RemoveAttachmentAction".equals(event.getActionCommand()) && !readOnly){
			int[] rows = table.getSelectedRows();
			ArrayList list = new ArrayList(attachments);
			for(int i = rows.length - 1; i >= 0; i--){
				list.remove(rows[i]);
			}
			modified = true;
			fireAttachmentsChanged(ownerCode, 0, (Attachment[]) list.toArray(new Attachment[list.size()]));
		}
	}

	/** Forgets the attachments. */
	public void cleanup(){
		attachments.clear();
		model.fireTableDataChanged();
	}

	/** One row per attachment: its name and size. */
	class AttachmentTableModel extends AbstractTableModel {
		public int getRowCount(){
			return attachments.size();
		}

		public int getColumnCount(){
			return 2;
		}

		public Object getValueAt(int row, int column){
			Attachment attachment = (Attachment) attachments.get(row);
			return column == 0 ? attachment.getFileName() : (attachment.getFileSize() / 1024 + 1) + " KB";
		}
	}
}
