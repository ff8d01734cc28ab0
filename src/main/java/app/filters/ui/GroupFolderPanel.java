/*
 * Folder picker: a single-selection tree of one account's IMAP folders with a spinner overlay,
 * used to choose the account's primary folder in mode 0 and its secondary folder otherwise. The
 * constructor shows a loading placeholder, and loadFolders later replaces the model with the
 * folder tree and reselects the stored folder. applySelection writes the chosen folder's relative
 * path back to the account. Both hasValidSelection and applySelection treat a disabled tree or a
 * panel without loaded folders as needing no choice.
 */
package app.filters.ui;

import app.messenger.ui.FolderNode;
import app.messenger.ui.FolderTreeBuilder;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.FolderTree;
import com.uvc.ui.SpinnerStyles;
import com.uvc.ui.Spinners;
import com.uvc.ui.tree.IconTreeCellRenderer;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.gui.icons.IconLoader;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class GroupFolderPanel extends CustomPanel
{
   private JScrollPane scrollPane;
   private JTree folderTree;
   private JComponent overlay;
   
   /**
    * Becomes true on the first loadFolders call with a non-null array and is never reset, so a
    * later null load keeps it true.
    */
   private boolean hasFolders = false;
   private int mode;

   public GroupFolderPanel(int mode)
   {
      super();
      
      // initLayout must run first, because it creates the scroll pane and tree that the rest of
      // the constructor configures.
      initLayout();
      
      this.mode = mode;
      // The root is hidden, so until loadFolders replaces the model only the loading text shows.
      IconTreeNode root = new IconTreeNode("Users");
      root.add(new IconTreeNode(
               LocaleUtils.getString("Resources/LocaleInfo", 
                     "Loading_page._Please_wait...")));
      folderTree.setModel(new DefaultTreeModel(root));
      folderTree.setCellRenderer(new IconTreeCellRenderer());
      ((FolderTree)folderTree).setAutoExpand(true);
      folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

      // Create a scroll panel and a spin.
      scrollPane.setLayout(new OverlayLayout());
      overlay = Spinners.create(SpinnerStyles.SPINNER, false);
      overlay.setBounds(0, 0, 40, 40);
      overlay.setVisible(false);
      // Adding the spinner at index 0 puts it first in the scroll pane's z-order, so Swing paints
      // it above the viewport.
      scrollPane.add(overlay, "overlay", 0);
   }

   void setOverlayVisible(boolean visible)
   {
      overlay.setVisible(visible);
   }
   
   public void setTreeEnabled(boolean value)
   {
      folderTree.setEnabled(value);
   }
   
   public void loadFolders(int indexbase, EmailAccount account, GroupFolderData[] folders, char separator)
   {
      // The spinner is hidden on every load, including a null-folders load that shows an empty
      // tree.
      setOverlayVisible(false);
      IconTreeNode root = new IconTreeNode("Users");
      
      if (folders == null)
      {
         folderTree.setModel(new DefaultTreeModel(root));
         return;
      }
      
      hasFolders = true;
      // With separator 0, building is handed to FolderTreeBuilder with the account and the IMAP
      // icon. Otherwise the tree is built here under a node labelled with the account URL.
      if (separator == 0)
      {
         FolderTreeBuilder.buildTree(indexbase, folders, root, new EmailAccount[] { account },
                  new ImageIcon(getClass().getResource("/Icons/IMAP16.png")));
      }
      else
      {
         IconTreeNode accountNode =
            new IconTreeNode(account.getUrl(), new ImageIcon(getClass().getResource(
                  "/Icons/IMAP16.png")), null, null);
         root.add(accountNode);
         HashMap nodes = new HashMap();
      
         for (int ii = 0; ii < folders.length; ++ii)
         {
            // Inbox folders get the inbox icon, all others the full-access icon.
            if (folders[ii].isIMAPInboxFolder())
               folders[ii].setIcon(FolderNode.iconFor(getClass(), 0, false));
            else
               folders[ii].setIcon(IconLoader.load("FullAccess"));
            // The relative path is split on the separator, and each part becomes one level below
            // the account node.
            String[] names = StringUtils.split(folders[ii].getRelativePath(), separator);
      
            String name = ""; 
            IconTreeNode parent = accountNode;
      
            for (int kk = 0; kk < names.length; ++kk)
            {
               // The map key is the path up to this part plus a trailing separator, so "A/B/C"
               // with '/' gives "A/", "A/B/" and "A/B/C/". Shared prefixes reuse one node, while
               // equal names under different parents, such as "A/X" and "B/X", stay separate.
               name += names[kk] + separator;
               
               IconTreeNode node = (IconTreeNode)nodes.get(name);
               
               if (node == null)
               {
                  node = new IconTreeNode(names[kk], IconLoader.load("FullAccess"), null, null);
                  parent.add(node);
                  nodes.put(name, node);
               }
      
               // Only the last part gets the folder data, so a node created just as a path step is
               // not a valid choice unless a folder with exactly that path also exists.
               if (kk == names.length - 1)
                  node.setUserObject(folders[ii]);
               parent = node;
            }
         }
      }
      
      folderTree.setModel(new DefaultTreeModel(root));
      ((FolderTree)folderTree).expandAll();
      
      // Restore selected folder
      if (folderTree.isEnabled())
      {
         // Restoring happens only for an enabled tree. Mode 0 restores the primary folder and any
         // other mode the secondary one, and a null or empty stored path leaves nothing selected.
         String selected = (mode == 0) ? account.primaryFolder : account.secondaryFolder;
         if (selected == null || selected.length() == 0)
            return;
         
         for (Enumeration en = root.depthFirstEnumeration(); en.hasMoreElements();)
         {
            IconTreeNode n = (IconTreeNode)en.nextElement();
            // The first node in depth-first order whose folder path matches, ignoring case, is
            // selected and scrolled into view. With no match the selection stays empty.
            if (n.getUserObject() instanceof GroupFolderData &&
                selected.equalsIgnoreCase(((GroupFolderData)n.getUserObject()).getRelativePath()))
            {
               TreePath p = new TreePath(((DefaultTreeModel)folderTree.getModel()).getPathToRoot(n));
               folderTree.setSelectionPath(p);
               folderTree.scrollPathToVisible(p);
               break;
            }
         }
      }
   }

   boolean hasValidSelection()
   {
      // With a disabled tree or no folders loaded, any state counts as valid. Otherwise a selected
      // node holding GroupFolderData is required.
      if (!folderTree.isEnabled() || (!hasFolders))
         return true;
      
      TreePath selPath = folderTree.getSelectionPath();
      if (selPath == null)
         return false;
      
      IconTreeNode selNode = (IconTreeNode)selPath.getLastPathComponent();
      if ( !(selNode.getUserObject() instanceof GroupFolderData) )
         return false;
      
      return true;
   }
   
   void applySelection(EmailAccount account)
   {
      // A disabled tree clears the stored choice: mode 0 resets the primary index and folder, mode
      // 1 only the secondary folder, and other modes change nothing.
      if (!folderTree.isEnabled())
      {
         if (mode == 0)
         { 
            account.primaryIndex = 0;
            account.primaryFolder = null;
         }
         else if (mode == 1) 
            account.secondaryFolder = null;
         return;
      }
      
      // Without folders, a selection or a folder node, the account is left as it was.
      if (!hasFolders)
         return;
      
      TreePath selPath = folderTree.getSelectionPath();
      if (selPath == null)
         return;

      IconTreeNode selNode = (IconTreeNode)selPath.getLastPathComponent();
      if ( !(selNode.getUserObject() instanceof GroupFolderData) )
         return;
      
      GroupFolderData selFolderData = (GroupFolderData)selNode.getUserObject();

      // Set the selected folder. 
      if (mode == 0)
         account.primaryFolder = selFolderData.getRelativePath();
      else
         account.secondaryFolder = selFolderData.getRelativePath();
   }
   
   // Builds the panel's layout.
   private void initLayout()
   {
      scrollPane = new JScrollPane();
      folderTree = new FolderTree();

      setLayout(new BorderLayout());

      scrollPane.setPreferredSize(new Dimension(100, 50));
      // Hiding the root makes its children appear as the top level.
      folderTree.setRootVisible(false);
      scrollPane.setViewportView(folderTree);

      add(scrollPane, BorderLayout.CENTER);
   }
}
