package prefs;

import app.filters.ui.AccountManager;
import app.filters.ui.CategoriesPreferencePanel;
import app.filters.ui.ChatPreferencePanel;
import app.filters.ui.FilterRulesPanel;
import app.filters.ui.MediaOptionsPanel;
import app.filters.ui.MessageOptionsPanel;
import app.filters.ui.MessengerOptionsPanel;
import app.filters.ui.SignaturesPanel;
import app.filters.ui.VacationResponderPanel;
import app.messenger.ui.MessageController;

import com.uvc.CompletionCallback;
import com.uvc.ClientSession;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;

import model.UserPreferences;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The preference dialog: a tree of the page titles ("Messenger\Signatures" is the page Signatures
 * under Messenger) and the chosen page beside it. OK takes every page's values and saves the user
 * preferences when a page changed them; Cancel drops the changes.
 */
public class PreferenceDialog extends JDialog implements ActionListener, TreeSelectionListener {

	/** How long OK waits for a page that saves in the background. */
	private static final int SAVE_WAIT_MILLIS = 60000;

	private final ClientSession application;
	private final ArrayList pages = new ArrayList();
	private final JTree pageTree;
	private final JPanel pagePanel = new JPanel(new CardLayout());
	private final JLabel pageTitle = new JLabel();

	/**
	 * @param selectedTitle the title of the page shown first; null shows the first page
	 */
	public PreferenceDialog(ClientSession application, Window owner, PluggablePanelInterface[] panels, String selectedTitle){
		super(owner, LocaleUtils.getString("Resources/LocaleInfo", "Options_and_Preferences"), ModalityType.APPLICATION_MODAL);
		this.application = application;

		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		DefaultMutableTreeNode selectedNode = null;
		for(int i = 0; i < panels.length; i++){
			if(panels[i] == null){
				continue;
			}
			AbstractPreferencePanel page = (AbstractPreferencePanel) panels[i];
			page.parentDialog = this;
			pages.add(page);
			String title = page.getTitle();
			pagePanel.add(page, String.valueOf(pages.size() - 1));
			DefaultMutableTreeNode node = addPath(root, title.split("\\\\"));
			node.setUserObject(new PageItem(page, node.getUserObject().toString()));
			if(selectedNode == null || title.equals(selectedTitle)){
				selectedNode = node;
			}
		}

		pageTree = new JTree(new DefaultTreeModel(root));
		pageTree.setRootVisible(false);
		pageTree.setShowsRootHandles(true);
		pageTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		for(int row = 0; row < pageTree.getRowCount(); row++){
			pageTree.expandRow(row);
		}
		pageTree.addTreeSelectionListener(this);
		JScrollPane treeScroll = new JScrollPane(pageTree);
		treeScroll.setPreferredSize(new Dimension(180, 300));

		pageTitle.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		JPanel right = new JPanel(new BorderLayout());
		right.add(pageTitle, BorderLayout.NORTH);
		right.add(pagePanel, BorderLayout.CENTER);

		JButton okButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		okButton.setActionCommand("OkAction");
		okButton.addActionListener(this);
		JButton cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancelButton.setActionCommand("CancelAction");
		cancelButton.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		// One page needs no page list.
		if(pages.size() > 1){
			getContentPane().add(treeScroll, BorderLayout.LINE_START);
		}
		getContentPane().add(right, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(pages.size() > 1 ? 820 : 640, 560));
		setLocationRelativeTo(owner);
		applyComponentOrientation(owner != null ? owner.getComponentOrientation() : getComponentOrientation());

		if(selectedNode != null){
			pageTree.setSelectionPath(new TreePath(selectedNode.getPath()));
		}
	}

	/**
	 * The shell's Preferences command: every page; the mail pages when the mail module is there.
	 * Also shown by showPreferenceDialog when a caller passes no pages.
	 */
	public static void showAllPages(ClientSession application, Window owner){
		ArrayList pages = new ArrayList();
		pages.add(new ChatPreferencePanel(application, true));
		pages.add(new MessengerOptionsPanel(application));
		pages.add(new MessageOptionsPanel(application));
		// An empty Force IP field is filled with this computer's address.
		String address = "";
		try{
			address = InetAddress.getLocalHost().getHostAddress();
		}catch(IOException e){
		}
		pages.add(new MediaOptionsPanel((UserPreferences) application.getUserPreferenceData(), address));
		MessageController mail = application.getMailModule();
		if(mail != null){
			pages.add(new FilterRulesPanel(mail));
			// Accounts added on the account page show on the signature and vacation pages too.
			AccountManager accountPage = new AccountManager(mail.getAccounts(), application.getSettings(), null, application, mail);
			pages.add(accountPage);
			SignaturesPanel signaturesPage = new SignaturesPanel(application, mail.getAccounts(), mail);
			signaturesPage.setAccountSource(accountPage);
			pages.add(signaturesPage);
			pages.add(new VacationResponderPanel(application, mail.getAccounts(), accountPage, mail));
			pages.add(new CategoriesPreferencePanel(mail, mail.getEmailSyncManager(), application));
		}
		application.showPreferenceDialog(owner, (PluggablePanelInterface[]) pages.toArray(new PluggablePanelInterface[pages.size()]), null);
	}

	/**
	 * Has the modules that show preferences take the saved values.
	 */
	public static void reloadModules(ClientSession application){
		Object[] modules = {application.getMailModule(), application.getMessengerModule()};
		for(int i = 0; i < modules.length; i++){
			if(modules[i] instanceof RefreshScreenInterface){
				((RefreshScreenInterface) modules[i]).refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
			}
		}
	}

	/**
	 * The node of the last part of path under root; missing nodes on the way are made.
	 */
	private static DefaultMutableTreeNode addPath(DefaultMutableTreeNode root, String[] path){
		DefaultMutableTreeNode parent = root;
		for(int i = 0; i < path.length; i++){
			DefaultMutableTreeNode child = null;
			for(int c = 0; c < parent.getChildCount(); c++){
				DefaultMutableTreeNode candidate = (DefaultMutableTreeNode) parent.getChildAt(c);
				if(i < path.length - 1 && !(candidate.getUserObject() instanceof PageItem) && path[i].equals(candidate.getUserObject())){
					child = candidate;
					break;
				}
			}
			if(child == null){
				child = new DefaultMutableTreeNode(path[i]);
				parent.add(child);
			}
			parent = child;
		}
		return parent;
	}

	/**
	 * Shows the page of the chosen node; a group node shows its first page. The page is built the
	 * first time it is shown.
	 */
	public void valueChanged(TreeSelectionEvent event){
		TreePath path = event.getNewLeadSelectionPath();
		if(path == null){
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		while(!(node.getUserObject() instanceof PageItem) && node.getChildCount() > 0){
			node = (DefaultMutableTreeNode) node.getChildAt(0);
		}
		if(!(node.getUserObject() instanceof PageItem)){
			return;
		}
		PageItem item = (PageItem) node.getUserObject();
		pageTitle.setText(item.name);
		pageTitle.setIcon(item.page.getIcon(PluggablePanelInterface.IconType.LARGE));
		((CardLayout) pagePanel.getLayout()).show(pagePanel, String.valueOf(pages.indexOf(item.page)));
		item.page.componentShown();
	}

	public void actionPerformed(ActionEvent event){
		String command = event.getActionCommand();
		if(command == "OkAction"){
			if(applyPages()){
				dispose();
			}
		}else if(command == "CancelAction"){
			dispose();
		}
	}

	private void selectPage(AbstractPreferencePanel page){
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) pageTree.getModel().getRoot();
		for(Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if(node.getUserObject() instanceof PageItem && ((PageItem) node.getUserObject()).page == page){
				pageTree.setSelectionPath(new TreePath(node.getPath()));
				return;
			}
		}
	}

	/**
	 * Calls doOk on every page, waits for the pages that save in the background, and saves the
	 * user preferences when a page changed them. False when a page refused its values.
	 */
	private boolean applyPages(){
		for(int i = 0; i < pages.size(); i++){
			AbstractPreferencePanel page = (AbstractPreferencePanel) pages.get(i);
			if(!page.doOk(true)){
				selectPage(page);
				return false;
			}
		}
		boolean changed = false;
		for(int i = 0; i < pages.size(); i++){
			AbstractPreferencePanel page = (AbstractPreferencePanel) pages.get(i);
			CompletionCallback saveWaitObj = page.saveWaitObj;
			if(saveWaitObj != null){
				saveWaitObj.waitFor(SAVE_WAIT_MILLIS);
			}
			changed |= page.isModified(1) || page.isModified(2);
		}
		if(changed){
			application.savePreferences(false);
		}
		return true;
	}

	/** A page in the page tree, shown by the last part of its title. */
	private static class PageItem {

		final AbstractPreferencePanel page;
		final String name;

		PageItem(AbstractPreferencePanel page, String name){
			this.page = page;
			this.name = name;
		}

		public String toString(){
			return name;
		}
	}
}
