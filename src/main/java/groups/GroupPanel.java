package groups;

import app.messenger.ui.MessageController;

import client.query.GroupFolderQuery;

import com.uvc.CompletionCallback;
import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.DialogUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

import common.CategoryListItem;

import model.UserPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The folder list of a user: new, rename, delete and drag to another parent; beside it the
 * module's category list: new, delete and colour. The changes are kept in the folder records and
 * the list, and saved when the page's OK calls canEdit(true).
 */
public class GroupPanel extends JPanel implements ActionListener, TreeSelectionListener {

	private static final String BUNDLE = "Resources/Messenger/LocaleInfo";

	protected GlobalPoolInterface globalPool;
	protected AbstractApplication application;
	protected MessageController registry;
	protected RecordType recordType;
	protected int userCode;
	protected Window parentDialog;

	private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	private DefaultTreeModel model = new DefaultTreeModel(root);
	private JTree tree = new JTree(model);
	private JButton newButton = new JButton();
	private JButton renameButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton colorButton = new JButton();

	/** New and changed folders, saved in this order. */
	private ArrayList changedFolders = new ArrayList();
	/** Removed folders that the server holds. */
	private ArrayList deletedFolders = new ArrayList();
	/** Folders given another colour. */
	private ArrayList recoloredFolders = new ArrayList();
	private boolean loaded;

	/** The categories (CategoryListItem) that UserPreferences.getCategoryData gives the module. */
	private DefaultListModel categoryModel = new DefaultListModel();
	private JList categoryList = new JList(categoryModel);
	private JButton newCategoryButton = new JButton();
	private JButton deleteCategoryButton = new JButton();
	private JButton categoryColorButton = new JButton();
	private boolean categoriesChanged;

	public GroupPanel(int userCode, RecordType recordType, MessageController registry, AbstractApplication application){
		this.userCode = userCode;
		this.recordType = recordType;
		this.registry = registry;
		this.application = application;
		this.globalPool = application.getGlobalPool();
		buildComponents();
	}

	/**
	 * The folders are read when the panel is first shown (not in the constructor: a subclass's
	 * fields are set only after it).
	 */
	public void addNotify(){
		super.addNotify();
		if(!loaded){
			loadFolders();
		}
	}

	private void buildComponents(){
		setLayout(new BorderLayout());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.ON_OR_INSERT);
		tree.setTransferHandler(new FolderTransferHandler());
		add(new JScrollPane(tree), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		newButton.setText(LocaleUtils.getString(BUNDLE, "New_Inbox_Folder..."));
		renameButton.setText(LocaleUtils.getString(BUNDLE, "Edit_Inbox_Folder..."));
		deleteButton.setText(LocaleUtils.getString(BUNDLE, "Delete_Inbox_Folder..."));
		newButton.addActionListener(this);
		renameButton.addActionListener(this);
		colorButton.setText(LocaleUtils.getString(BUNDLE, "Color..."));
		deleteButton.addActionListener(this);
		colorButton.addActionListener(this);
		buttons.add(newButton);
		buttons.add(renameButton);
		buttons.add(deleteButton);
		buttons.add(colorButton);
		add(buttons, BorderLayout.SOUTH);

		categoryList.setCellRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused){
				super.getListCellRendererComponent(list, value, index, selected, focused);
				setIcon(((CategoryListItem) value).getIcon());
				return this;
			}
		});
		JPanel categoryButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		newCategoryButton.setText(LocaleUtils.getString(BUNDLE, "New"));
		deleteCategoryButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
		categoryColorButton.setText(LocaleUtils.getString(BUNDLE, "Color..."));
		JButton[] categoryActions = {newCategoryButton, deleteCategoryButton, categoryColorButton};
		for(int i = 0; i < categoryActions.length; i++){
			categoryActions[i].addActionListener(this);
			categoryButtons.add(categoryActions[i]);
		}
		JPanel categories = new JPanel(new BorderLayout());
		categories.setBorder(BorderFactory.createTitledBorder(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Categories")));
		categories.add(new JScrollPane(categoryList), BorderLayout.CENTER);
		categories.add(categoryButtons, BorderLayout.SOUTH);
		add(categories, BorderLayout.EAST);
		valueChanged(null);
	}

	/**
	 * Reads the user's folders from the server and builds the list; the pending changes are dropped.
	 */
	public void loadFolders(){
		GroupFolderData[] folders = GroupFolderQuery.getFolders(application, userCode);
		loaded = true;
		captureOriginals(folders);
		changedFolders.clear();
		deletedFolders.clear();
		recoloredFolders.clear();
		root.removeAllChildren();
		FolderNode[] nodes = new FolderNode[folders.length];
		for(int i = 0; i < folders.length; i++){
			nodes[i] = new FolderNode(folders[i], folders[i].getType() != 0);
		}
		for(int i = 0; i < nodes.length; i++){
			DefaultMutableTreeNode parent = root;
			for(int j = 0; j < nodes.length; j++){
				if(j != i && folders[i].getParentCode() != 0 && folders[j].getFolderCode() == folders[i].getParentCode()){
					parent = nodes[j];
				}
			}
			parent.add(nodes[i]);
		}
		model.reload();
		for(int i = 0; i < tree.getRowCount(); i++){
			tree.expandRow(i);
		}
		categoryModel.clear();
		CategoryData[] categories = ((UserPreferences) application.getUserPreferenceData()).getCategoryData(CategoryData.ViewType.INBOX);
		for(int i = 0; i < categories.length; i++){
			categoryModel.addElement(new CategoryListItem(categories[i], 12));
		}
		categoriesChanged = false;
	}

	/** The categories in the list. */
	public CategoryData[] getCategories(){
		CategoryData[] categories = new CategoryData[categoryModel.size()];
		for(int i = 0; i < categories.length; i++){
			categories[i] = ((CategoryListItem) categoryModel.get(i)).getCategory();
		}
		return categories;
	}

	/**
	 * Adds category name of color (null = grey) at the end of the list. False when the name is
	 * empty or taken, or holds the ';' that separates an item's categories.
	 */
	public boolean addCategory(String name, Color color){
		if(name == null || name.trim().length() == 0 || name.indexOf(';') >= 0 || CategoryData.getCagoriesFromString(getCategories(), name, false).length > 0){
			return false;
		}
		categoryModel.addElement(new CategoryListItem(new CategoryData(name.trim(), color != null ? color : Color.gray), 12));
		categoriesChanged = true;
		return true;
	}

	public void removeCategory(int index){
		categoryModel.remove(index);
		categoriesChanged = true;
	}

	public void setCategoryColor(int index, Color color){
		categoryModel.set(index, new CategoryListItem(new CategoryData(getCategories()[index].name, color), 12));
		categoriesChanged = true;
	}

	/** Keeps copies of the folders as read, before any change; nothing here. */
	protected void captureOriginals(GroupFolderData[] folders){
	}

	/** The folders in the list, parents before children. */
	public FolderNode[] getFolderNodes(){
		ArrayList list = new ArrayList();
		for(Enumeration e = root.preorderEnumeration(); e.hasMoreElements();){
			Object node = e.nextElement();
			if(node instanceof FolderNode){
				list.add(node);
			}
		}
		return (FolderNode[]) list.toArray(new FolderNode[list.size()]);
	}

	/** The folder of the list whose name is name under parent (null = top level), or null. */
	public FolderNode findFolder(FolderNode parent, String name){
		DefaultMutableTreeNode level = parent == null ? root : parent;
		for(int i = 0; i < level.getChildCount(); i++){
			FolderNode child = (FolderNode) level.getChildAt(i);
			if(child.folder.getDescription().equalsIgnoreCase(name.trim())){
				return child;
			}
		}
		return null;
	}

	/** The parent folder of node, or null at the top level. */
	protected FolderNode parentOf(FolderNode node){
		return node.getParent() instanceof FolderNode ? (FolderNode) node.getParent() : null;
	}

	/**
	 * A folder name may not be empty nor the name of another folder at the same level. Returns the
	 * text key of the fault, or null when name may be used.
	 */
	protected String checkName(FolderNode parent, String name, FolderNode node){
		if(name == null || name.trim().length() == 0){
			return "FolderNameEmpty";
		}
		FolderNode found = findFolder(parent, name);
		if(found != null && found != node){
			return "FolderNameExists";
		}
		return null;
	}

	/** Lets a subclass set the flags of a folder made under parent; nothing here. */
	protected void applyImapFlags(FolderNode parent, GroupFolderData newRecord){
	}

	/**
	 * Adds a new folder name under parent (null = top level). Returns it, or null when the name is
	 * refused.
	 */
	public FolderNode addFolder(FolderNode parent, String name){
		if(checkName(parent, name, null) != null){
			return null;
		}
		GroupFolderData folder = new GroupFolderData(0, userCode, 0, name.trim(), 0, recordType);
		applyImapFlags(parent, folder);
		FolderNode node = new FolderNode(folder, false);
		model.insertNodeInto(node, parent == null ? root : parent, (parent == null ? root : parent).getChildCount());
		changedFolders.add(node);
		tree.setSelectionPath(new TreePath(node.getPath()));
		return node;
	}

	/** Renames node to name. False when the folder may not be edited or the name is refused. */
	public boolean renameFolder(FolderNode node, String name){
		if(!canEdit(node) || checkName(parentOf(node), name, node) != null){
			return false;
		}
		node.folder.setDescription(name.trim());
		model.nodeChanged(node);
		markChanged(node);
		return true;
	}

	/**
	 * Puts node under newParent (null = top level). False when the folder may not be moved, would
	 * go below itself, or a folder of its name is there already.
	 */
	public boolean moveFolder(FolderNode node, FolderNode newParent){
		if(!canMove(node) || newParent == node || (newParent != null && newParent.isNodeAncestor(node))){
			return false;
		}
		if(newParent != null && !isSameFolder(node, newParent)){
			return false;
		}
		if(newParent == parentOf(node) || checkName(newParent, node.folder.getDescription(), node) != null){
			return false;
		}
		model.removeNodeFromParent(node);
		model.insertNodeInto(node, newParent == null ? root : newParent, (newParent == null ? root : newParent).getChildCount());
		markChanged(node);
		tree.setSelectionPath(new TreePath(node.getPath()));
		return true;
	}

	/** Removes node and the folders below it. False when row may not be deleted. */
	public boolean removeFolder(FolderNode node){
		if(!canDeleteRow(node, tree.getRowForPath(new TreePath(node.getPath())))){
			return false;
		}
		// children first, so that a folder leaves the server after the folders below it
		for(Enumeration e = node.postorderEnumeration(); e.hasMoreElements();){
			FolderNode removed = (FolderNode) e.nextElement();
			changedFolders.remove(removed);
			recoloredFolders.remove(removed);
			if(removed.folder.getFolderCode() != 0){
				deletedFolders.add(removed);
			}
		}
		model.removeNodeFromParent(node);
		return true;
	}

	/** Gives node color (null = none); the mail module shows and saves it on OK. */
	public void setFolderColor(FolderNode node, Color color){
		node.folder.setColor(color);
		if(!recoloredFolders.contains(node)){
			recoloredFolders.add(node);
		}
	}

	private void markChanged(FolderNode node){
		if(!changedFolders.contains(node)){
			changedFolders.add(node);
		}
	}

	/** True when two folders may be parent and child; every two may here. */
	protected boolean isSameFolder(FolderNode dialogObj, FolderNode record){
		return true;
	}

	protected boolean canEdit(FolderNode node){
		return !node.system;
	}

	protected boolean canMove(FolderNode node){
		return !node.system;
	}

	protected boolean canDeleteRow(FolderNode node, int selectedRow){
		return !node.system;
	}

	/** Stores folder (a new one when saveAsNew) under its parent parentFolder. */
	protected boolean saveFolder(GroupFolderData folder, GroupFolderData parentFolder, boolean saveAsNew){
		return GroupFolderQuery.saveFolder(globalPool, folder, saveAsNew, true);
	}

	/** Removes folder and its messages from the server. */
	protected boolean deleteFolder(GroupFolderData folder){
		return GroupFolderQuery.removeFolder(globalPool, folder, true);
	}

	/** True while changes wait for OK. */
	public boolean isModified(){
		return !changedFolders.isEmpty() || !deletedFolders.isEmpty() || !recoloredFolders.isEmpty() || categoriesChanged;
	}

	public void setParentDialog(Window parentDialog){
		this.parentDialog = parentDialog;
	}

	/**
	 * OK of the page: with save, the changes are saved in the background and the list is read
	 * again on the event thread. The returned callback is done when they are saved.
	 */
	public CompletionCallback canEdit(boolean save){
		final CompletionCallback done = new CompletionCallback();
		final FolderNode[] recolored = (FolderNode[]) recoloredFolders.toArray(new FolderNode[recoloredFolders.size()]);
		// the categories are read again with the accounts
		final RefreshScreenInterface.RefreshType refresh = categoriesChanged ? RefreshScreenInterface.RefreshType.UPDATEPREF2 : RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS;
		if(!save || !isModified()){
			done.setDone(true);
			return done;
		}
		final boolean[] saved = {true};
		application.getThreadPool().invokeInBackground(new BackgroundTask(){
			public void run(){
				try{
					saved[0] = saveChanges();
				}finally{
					done.setDone(true);
				}
			}

			public void runSwingUpdate(){
				if(!saved[0]){
					DialogUtils.showMessage(GroupPanel.this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
				}
				if(registry != null){
					registry.refreshScreen(refresh, null);
					for(int i = 0; i < recolored.length; i++){
						registry.setFolderColor(recolored[i].folder, recolored[i].folder.getColor());
					}
				}
				loadFolders();
			}
		});
		return done;
	}

	/**
	 * Stores a changed category list, deletes the removed folders, then stores the new and changed
	 * ones (a parent before its children, so that a new child gets its parent's code). False when
	 * one of them failed.
	 */
	public boolean saveChanges(){
		boolean saved = true;
		if(categoriesChanged){
			UserPreferences settings = (UserPreferences) application.getUserPreferenceData();
			settings.setCategoryData(CategoryData.ViewType.INBOX, getCategories());
			settings.saveUserProperties(UserPreferences.StoreType.REMOTESTORE);
			categoriesChanged = false;
		}
		for(int i = 0; i < deletedFolders.size(); i++){
			saved &= deleteFolder(((FolderNode) deletedFolders.get(i)).folder);
		}
		deletedFolders.clear();
		FolderNode[] nodes = getFolderNodes();
		for(int i = 0; i < nodes.length; i++){
			if(changedFolders.contains(nodes[i])){
				FolderNode parent = parentOf(nodes[i]);
				GroupFolderData parentFolder = parent == null ? null : parent.folder;
				nodes[i].folder.setParentFolderData(parentFolder);
				saved &= saveFolder(nodes[i].folder, parentFolder, nodes[i].folder.getFolderCode() == 0);
			}
		}
		changedFolders.clear();
		return saved;
	}

	private FolderNode getSelectedFolder(){
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (FolderNode) path.getLastPathComponent();
	}

	public void valueChanged(TreeSelectionEvent event){
		FolderNode selected = getSelectedFolder();
		renameButton.setEnabled(selected != null && canEdit(selected));
		deleteButton.setEnabled(selected != null && !selected.system);
		colorButton.setEnabled(selected != null);
	}

	/** New, Delete and Color... of the category list. */
	private void editCategory(Object source){
		int index = categoryList.getSelectedIndex();
		if(source == newCategoryButton){
			String name = JOptionPane.showInputDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Categories"));
			if(name != null && !addCategory(name, null)){
				DialogUtils.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
			}else if(name != null){
				categoryList.setSelectedIndex(categoryModel.size() - 1);
				editCategory(categoryColorButton);
			}
		}else if(index >= 0 && source == deleteCategoryButton){
			removeCategory(index);
		}else if(index >= 0){
			Color color = JColorChooser.showDialog(this, LocaleUtils.getString(BUNDLE, "Color..."), getCategories()[index].color);
			if(color != null){
				setCategoryColor(index, color);
			}
		}
	}

	public void actionPerformed(ActionEvent event){
		FolderNode selected = getSelectedFolder();
		String fault = null;
		if(event.getSource() == newCategoryButton || event.getSource() == deleteCategoryButton || event.getSource() == categoryColorButton){
			editCategory(event.getSource());
		}else if(event.getSource() == newButton){
			String name = JOptionPane.showInputDialog(this, LocaleUtils.getString(BUNDLE, "Message_Folder"));
			if(name != null && addFolder(selected, name) == null){
				fault = checkName(selected, name, null);
			}
		}else if(event.getSource() == renameButton && selected != null){
			String name = JOptionPane.showInputDialog(this, LocaleUtils.getString(BUNDLE, "Message_Folder"), selected.folder.getDescription());
			if(name != null && !renameFolder(selected, name)){
				fault = checkName(parentOf(selected), name, selected);
			}
		}else if(event.getSource() == colorButton && selected != null){
			Color color = JColorChooser.showDialog(this, LocaleUtils.getString(BUNDLE, "Color..."), selected.folder.getColor());
			if(color != null){
				setFolderColor(selected, color);
			}
		}else if(event.getSource() == deleteButton && selected != null){
			if(JOptionPane.showConfirmDialog(this, selected.folder.getDescription(), LocaleUtils.getString(BUNDLE, "Delete_Inbox_Folder..."),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && !removeFolder(selected)){
				fault = "Add/Update_Failed";
			}
		}
		if(fault != null){
			DialogUtils.showMessage(this, LocaleUtils.getString(BUNDLE, fault), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
		}
		valueChanged(null);
	}

	/** Drag of a folder onto another folder (or between top-level folders) to move it there. */
	private class FolderTransferHandler extends TransferHandler {

		private FolderNode dragged;

		public int getSourceActions(JComponent component){
			return MOVE;
		}

		protected Transferable createTransferable(JComponent component){
			dragged = getSelectedFolder();
			return dragged == null ? null : new StringSelection(dragged.folder.getDescription());
		}

		public boolean canImport(TransferSupport support){
			if(dragged == null || !support.isDataFlavorSupported(DataFlavor.stringFlavor)){
				return false;
			}
			FolderNode target = dropTarget(support);
			return canMove(dragged) && target != dragged && (target == null || !target.isNodeAncestor(dragged));
		}

		public boolean importData(TransferSupport support){
			return canImport(support) && moveFolder(dragged, dropTarget(support));
		}

		protected void exportDone(JComponent source, Transferable data, int action){
			dragged = null;
		}

		/** The folder dropped on: on a folder its node, between folders their parent. */
		private FolderNode dropTarget(TransferSupport support){
			JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
			TreePath path = location.getPath();
			if(path == null || !(path.getLastPathComponent() instanceof FolderNode)){
				return null;
			}
			return (FolderNode) path.getLastPathComponent();
		}
	}
}
