/*
 * Shows a tree of the folder manager's folders. On OK it moves or copies the MessageData array
 * held in excludedFilters from sourceFolder into the selected folder. The constructor loads the
 * labels, builds the components and then fills the tree through loadFolders. moveOrCopySelected
 * checks the chosen folder against each message with FolderNode.matchesFilter before calling
 * moveMessages. The static instance points at the dialog constructed last and is cleared when it
 * hides.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.BaseDialog;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.ui.ExtendedTree;
import com.uvc.ui.ScrollPaneHeader;
import com.uvc.ui.dialog.DialogButtonPanel;
import com.uvc.ui.tree.IconTreeCellRenderer;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import resources.LocaleBundles;

public final class FolderChooserDialog extends BaseDialog {
   private Frame owner;
   private ClientSession session;
   private MessageController folderManager;
   private MessageData[] excludedFilters;
   private FolderNode sourceFolder;
   private boolean copyMode = false;
   private ResourceBundle labels;
   /**
    * Set by the constructor and cleared by onHidden, so it holds only the latest dialog.
    */
   static FolderChooserDialog instance = null;
   private JButton editFoldersButton;
   private JPanel buttonPanel;
   private JPanel contentPanel;
   private JScrollPane treeScroll;
   private JTree folderTree;

   public FolderChooserDialog(Frame owner, boolean modal, MessageController folderManager, FolderNode sourceFolder, MessageData[] excludedFilters, boolean copyMode, ClientSession session) {
      super(owner, modal);
      // Labels must be loaded before initComponents, which reads the Edit_Folder_List text.
      this.labels = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
      this.initComponents();
      this.owner = owner;
      this.session = session;
      this.folderManager = folderManager;
      this.sourceFolder = sourceFolder;
      this.copyMode = copyMode;
      this.excludedFilters = excludedFilters;
      this.setTitle(!copyMode?this.labels.getString("Move_Message_To_Folder"):this.labels.getString("Copy_Message_To_Folder"));
      ScrollPaneHeader header = new ScrollPaneHeader(false, null, !copyMode?this.labels.getString("Select_folder_to_move_to"):this.labels.getString("Select_folder_to_copy_to"));
      header.installOn(this.treeScroll);
      ((ExtendedTree)this.folderTree).setFullRowSelection(true);
      this.folderTree.setRootVisible(false);
      this.folderTree.setShowsRootHandles(true);
      this.folderTree.setCellRenderer(new IconTreeCellRenderer());
      // An empty root keeps the tree valid until loadFolders sets the real model.
      this.folderTree.setModel(new DefaultTreeModel(new IconTreeNode()));
      this.loadFolders();
      this.getContentPane().add(new DialogButtonPanel(this, false), "South");
      DialogUtils.center(this, true, true);
      instance = this;
   }

   void loadFolders() {
      ArrayList folderDatas = new ArrayList();
      // getMessageList is cast to a list of FolderNode; only their GroupFolderData goes to the
      // tree builder, along with the source folder's user code, the accounts and an IMAP icon.
      ArrayList folders = (ArrayList)this.folderManager.getMessageList();
      Iterator iterator = folders.iterator();

      while(iterator.hasNext()) {
         FolderNode folder = (FolderNode)iterator.next();
         folderDatas.add(folder.getFolderData());
      }

      GroupFolderData[] datas = (GroupFolderData[])folderDatas.toArray(new GroupFolderData[folderDatas.size()]);
      IconTreeNode root = new IconTreeNode();
      Class dialogClass = this.getClass();
      FolderTreeBuilder.buildTree(this.sourceFolder.getFolderData().getUserCode(), datas, root, this.folderManager.getAccounts(), new ImageIcon(dialogClass.getResource("/Icons/IMAP16.png")));
      DefaultTreeModel model = new DefaultTreeModel(root);
      this.folderTree.setModel(model);

      // getRowCount is read again on each pass and grows as paths expand, so nested folders
      // revealed by an expansion are expanded too.
      for(int row = 0; row < this.folderTree.getRowCount(); ++row) {
         this.folderTree.expandPath(this.folderTree.getPathForRow(row));
      }

   }

   private void initComponents() {
      this.contentPanel = new JPanel();
      this.treeScroll = new JScrollPane();
      this.folderTree = new ExtendedTree();
      this.buttonPanel = new JPanel();
      this.editFoldersButton = new JButton();
      this.contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
      this.contentPanel.setLayout(new BorderLayout());
      this.treeScroll.setPreferredSize(new Dimension(400, 300));
      this.treeScroll.setViewportView(this.folderTree);
      this.contentPanel.add(this.treeScroll, "Center");
      // FlowLayout(0) aligns the edit button to the left.
      this.buttonPanel.setLayout(new FlowLayout(0));
      this.editFoldersButton.setText(this.labels.getString("Edit_Folder_List"));
      this.editFoldersButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            FolderChooserDialog.this.onEditFolders(event);
         }
      });
      this.buttonPanel.add(this.editFoldersButton);
      this.contentPanel.add(this.buttonPanel, "North");
      this.getContentPane().add(this.contentPanel, "Center");
   }

   private void onEditFolders(ActionEvent event) {
      this.folderManager.showPreferences(this);
   }

   @Override
   protected void onShown() {
      super.onShown();
      // Focus goes to the tree so a folder can be picked with the keyboard right away.
      this.folderTree.requestFocusInWindow();
   }

   @Override
   public void onHidden() {
      super.onHidden();
      // Drops the static reference once the dialog is hidden.
      instance = null;
   }

   /**
    * A null target is rejected; otherwise every non-null message must be allowed by
    * folder.matchesFilter, and one refusal rejects the folder, while an empty array accepts any
    * non-null folder.
    */
   boolean canAcceptFolder(FolderNode folder) {
      if(folder == null) {
         return false;
      } else {
         for(int index = 0; index < this.excludedFilters.length; ++index) {
            if(this.excludedFilters[index] != null && !folder.matchesFilter(this.excludedFilters[index])) {
               return false;
            }
         }

         return true;
      }
   }

   /** The OK button: moves or copies into the chosen folder and closes the dialog. */
   public boolean doOk() { return moveOrCopySelected() && super.doOk(); }

   public boolean moveOrCopySelected() {
      // No selection returns false, so doOk skips super.doOk.
      TreePath selectionPath = this.folderTree.getSelectionPath();
      if(selectionPath == null) {
         return false;
      } else {
         IconTreeNode selectedNode = (IconTreeNode)selectionPath.getLastPathComponent();
         // Only nodes carrying a GroupFolderData can be chosen; other nodes are refused without a
         // message.
         if(selectedNode != null && selectedNode.getUserObject() instanceof GroupFolderData) {
            GroupFolderData folderData = (GroupFolderData)selectedNode.getUserObject();
            // The node's data is mapped back to the manager's FolderNode; a null result fails
            // canAcceptFolder.
            FolderNode targetFolder = this.folderManager.findFolderFor(folderData);
            if(!this.canAcceptFolder(targetFolder)) {
               Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "CantMoveCopyToSelectedFolder"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, true);
               return false;
            } else {
               // copyMode is passed on to moveMessages; the dialog is then marked accepted and
               // onHidden clears instance before true is returned to doOk.
               this.folderManager.moveMessages(this.excludedFilters, this.sourceFolder, targetFolder, this.copyMode);
               this.setAccepted(true);
               this.onHidden();
               return true;
            }
         } else {
            return false;
         }
      }
   }
}
