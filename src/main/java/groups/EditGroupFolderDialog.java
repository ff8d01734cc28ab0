package groups;

import client.query.GroupFolderQuery;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog that names a new folder under a parent, or renames a folder; OK saves it at once.
 */
public class EditGroupFolderDialog extends JDialog implements ActionListener {

	private static final String BUNDLE = "Resources/Messenger/LocaleInfo";

	/** The folder made or renamed. */
	protected GroupFolderData folder;
	/** The parent of the folder (null = top level). */
	protected GroupFolderData parentFolder;
	protected AbstractApplication session;

	private RecordType recordType;
	private List allFolders;
	private boolean isNewFolder;
	private RefreshScreenInterface refresher;
	private JTextField nameField = new JTextField(30);
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	/**
	 * folder is the folder to rename (a new record when isNewFolder), currentFolder its parent and
	 * allFolders the user's folders; refresher is refreshed after a save.
	 */
	public EditGroupFolderDialog(Frame parent, boolean modal, GroupFolderData folder, boolean securityOverride, int newPrivilegeLevel,
			RecordType recordType, GroupFolderData currentFolder, List allFolders, boolean isNewFolder, int currentPrivilege,
			RefreshScreenInterface refresher, AbstractApplication session){
		super(parent, modal);
		this.folder = folder;
		this.parentFolder = currentFolder;
		this.recordType = recordType;
		this.allFolders = allFolders;
		this.isNewFolder = isNewFolder;
		this.refresher = refresher;
		this.session = session;
		setTitle(LocaleUtils.getString(BUNDLE, isNewFolder ? "New_Inbox_Folder..." : "Edit_Inbox_Folder..."));
		JPanel fields = new JPanel(new BorderLayout(6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel(LocaleUtils.getString(BUNDLE, "Message_Folder")), BorderLayout.WEST);
		nameField.setText(folder.getDescription());
		fields.add(nameField, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "OK"));
		cancelButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * The fault of name: empty, or the name of another folder under the same parent (text key), or
	 * null.
	 */
	protected String checkName(String name){
		if(name == null || name.trim().length() == 0){
			return "FolderNameEmpty";
		}
		int parentCode = parentFolder == null ? 0 : parentFolder.getFolderCode();
		for(Iterator it = allFolders == null ? null : allFolders.iterator(); it != null && it.hasNext();){
			GroupFolderData other = (GroupFolderData) it.next();
			if(other != folder && other.getFolderCode() != folder.getFolderCode() && other.getParentCode() == parentCode
					&& other.getDescription().equalsIgnoreCase(name.trim())){
				return "FolderNameExists";
			}
		}
		return null;
	}

	/**
	 * Takes name as the folder's name and saves the folder (a new one when newFolder). False when it
	 * failed; a subclass may throw to keep the dialog open.
	 */
	public boolean save(String name){
		String fault = checkName(name);
		if(fault != null){
			DialogUtils.showMessage(this, LocaleUtils.getString(BUNDLE, fault), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
			return false;
		}
		folder.setDescription(name.trim());
		if(isNewFolder){
			folder.setParentFolderData(parentFolder);
		}
		boolean saved;
		try{
			saved = commit(isNewFolder);
			if(!saved){
				DialogUtils.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
						LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
			}
		}catch(Exception e){
			// a subclass showed its own message
			saved = false;
		}
		if(saved && refresher != null){
			refresher.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, folder);
		}
		return saved;
	}

	/** Stores the folder (a new one when newFolder). */
	protected boolean commit(boolean newFolder){
		return GroupFolderQuery.saveFolder(session.getGlobalPool(), folder, newFolder, true);
	}

	public void actionPerformed(ActionEvent event){
		if(event.getSource() == okButton && !save(nameField.getText())){
			return;
		}
		dispose();
	}
}
