/*
 * Shows mail folders as a single-selection tree where the user can drag folders and drop folders
 * or messages. dragGestureRecognized starts a FolderDragObject for the selected folder. dragOver
 * reads the application's current drag object, picks a target node, highlights it and accepts or
 * rejects the drag. drop then takes the remembered dropNode, checks folder moves again with
 * canDrop and hands the work to the MessageController's moveMessages or moveFolder. dropNode and
 * savedNodeColor hold the highlight state that clearDropHighlight resets, and each user's expanded
 * and collapsed nodes are saved to and restored from preference keys.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.gui.BaseTree;
import com.uvc.mail.EmailAccount;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.Contact;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** tree of mail folders, with drag and drop of folders and messages */
class FolderTree
extends BaseTree
implements DragGestureListener, DropTargetListener, MouseListener {


  /**
   * Source of folder nodes, email accounts, the current user and folder, the folder menu, and the
   * move operations that drops delegate to.
   */
  private MessageController panel;
  private com.uvc.gui.TreeHost owner;
  private ClientSession application;

  /**
   * Node shown as the drop target, non-null only while a highlight is set; drop uses it as the
   * chosen target.
   */
  private com.uvc.gui.tree.StyledTreeNode dropNode = null;
  /**
   * Text color dropNode had when it became the target, put back by clearDropHighlight.
   */
  private Color savedNodeColor;
  /**
   * Model installed by setRootNode; selectNode and dragOver's root fallback read it, not the model
   * set in the constructor.
   */
  private DefaultTreeModel treeModel;

  /**
   * Only moves are offered to the drag gesture recognizer.
   */
  private int dragActions = DnDConstants.ACTION_MOVE;
  /**
   * Assigned by FolderTreeDropAdapter; in dragOver, folder drag events coming from this target are
   * aimed at the tree root.
   */
  DropTarget dropTarget;

  /**
   * Path under the pointer at the last popup trigger, or null when the click missed every row.
   */
  TreePath dropPath = null;

  /**
   * Starts with an empty StyledTreeNode root until setRootNode replaces the model.
   */
  FolderTree(
                    MessageController panel,
                    com.uvc.gui.TreeHost owner,
                    ClientSession application) {
    this.panel = panel;
    this.owner = owner;
    this.application = application;

    setModel(new DefaultTreeModel(new com.uvc.gui.tree.StyledTreeNode()));

    setCellRenderer(new FolderTreeCellRenderer());

    setRootVisible(false);
    setHighlightRows(true);
    setShowsRootHandles(true);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setHost(owner);

    addMouseListener(this);

    // The tree is its own gesture listener, so dragGestureRecognized runs when a drag starts on
    // it.
    DragGestureRecognizer dragRecognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, dragActions, this);

    // The recognizer can be null, so clearing a bit of its source actions is guarded.
    if (dragRecognizer != null)
      dragRecognizer.setSourceActions(dragRecognizer.getSourceActions() & ~4);
    setDragEnabled(true);

    // The DropTarget registers itself on this component, so no reference has to be kept for the
    // tree to receive drops.
    new DropTarget(this, this);

    applyTreeFont();

    applyColors();
  } // end of constructor

  com.uvc.gui.BasePanel createDropListener() {
    return new FolderTreeDropAdapter(this);
  } // end of createDropListener

  void setRootNode(com.uvc.gui.tree.StyledTreeNode rootNode) {
    treeModel = new DefaultTreeModel(rootNode);
    setModel(treeModel);
  }

  /**
   * Selects the node through its path from treeModel's root; a null path leaves the selection
   * unchanged.
   */
  void selectNode(com.uvc.gui.tree.StyledTreeNode node) {
    TreeNode[] nodePath = treeModel.getPathToRoot(node);

    if (nodePath == null)
      return;

    setSelectionPath(new TreePath(nodePath));
  } // end of selectNode

  /**
   * With no host nothing is applied; otherwise the second entry of DialogUtils.getTreeColors()
   * becomes both the host's tree background and this tree's background.
   */
  private void applyColors() {
    if (owner == null)
      return;

    boolean defaultColorSet = true;

    setCustomBackground(defaultColorSet);
    owner.setTreeBackground(defaultColorSet, com.uvc.gui.DialogUtils.getTreeColors()[1]);
    setBackground(com.uvc.gui.DialogUtils.getTreeColors()[1]);
  } // end of applyColors

  /**
   * A look and feel change resets font and colors, so both are applied again after the superclass
   * update.
   */
  public void updateUI() {
    super.updateUI();
    applyTreeFont();
    applyColors();
  } // end of updateUI

  /**
   * Acts only under the synthetic look and feel. It takes Tree.font, or plain Dialog 12 when that
   * is missing, and scales it to 95 percent, so 12 becomes 11.4 points.
   */
  private void applyTreeFont() {
    if (!LookUtils.isSyntheticLooknFeelActive())
      return;

    Font treeFont = UIManager.getFont("Tree.font");

    if (treeFont == null)
      treeFont = new Font("Dialog", Font.PLAIN, 12);

    treeFont = treeFont.deriveFont(Font.PLAIN, treeFont.getSize() * (float) 0.95);
    setFont(treeFont);
  } // end of applyTreeFont

  /**
   * Row height is the font size plus ten twelfths of it in integer math: size 12 gives 12 + 10 =
   * 22 and size 11 gives 11 + 9 = 20. With no font it is 22.
   */
  public int getRowHeight() {
    if (getFont() == null)
      return 22;

    int fontSize = getFont().getSize();
    return fontSize + fontSize * 10 / 12;
  } // end of getRowHeight

  /**
   * Restores three things for userCode: expanded folder nodes, the search selector's expansion and
   * which IMAP account nodes stay collapsed. If no expanded-folder list is stored, it returns
   * before touching the other two, even when their keys exist.
   */
  void restoreExpandedState(
                            PreferenceProperties prefs,
                            int userCode,
                            com.uvc.gui.tree.StyledTreeNode rootNode,
                            com.uvc.gui.tree.StyledTreeNode emailSelector,
                            com.uvc.gui.tree.StyledTreeNode[] usersIMAPEmailAccountNodes) {
    String expandedNodes = prefs.get(null, "InboxFolderTreeExpandedNodes-" + userCode);

    if (expandedNodes == null)
      return;

    expandSavedNodes(expandedNodes, userCode);

    // The search selector is expanded only for the logged-in user, and also when its key is
    // missing, since the default is 1.
    if (userCode == application.getGlobalPool().getUserIDCode() &&
        emailSelector != null &&
        prefs.getInt(null,
                            "InboxSearchFolderTreeExpanded-" + userCode, 1) > 0) {
      TreeNode[] nodePath = emailSelector.getPath();
      TreePath treePath = new TreePath(nodePath);
      expandPath(treePath);
    } // end of if

    // Account nodes are expanded unless their account id is in the saved collapsed list;
    // unparsable ids count as 0.
    String[] collapsedIDs = StringUtils.split(prefs.get(null,
      "InboxUserTreeIMAPCollapsedNodes-" + userCode), ',');

    for (int i = 0; i < usersIMAPEmailAccountNodes.length; i++) {
      // Accounts are found by the node's display string, and nodes without a matching account are
      // skipped.
      EmailAccount emailAccount = MessageController.findEmailAccount(panel.getEmailAccounts(),
        usersIMAPEmailAccountNodes[i].getUserObject().toString());

      if (emailAccount == null)
        continue;

      boolean preserveOnCollapsed = false;

      for (int k = 0; k < collapsedIDs.length; k++) {
        if (emailAccount.id == NumberUtils.parseInt(collapsedIDs[k], 0)) {
          preserveOnCollapsed = true;
          break;
        }
      } // end of for k

      if (preserveOnCollapsed)
        continue;

      TreeNode[] nodePath = usersIMAPEmailAccountNodes[i].getPath();
      TreePath treePath = new TreePath(nodePath);
      expandPath(treePath);
    } // end of for i
  } // end of restoreExpandedState

  /**
   * Writes the keys that restoreExpandedState reads. Both lists start with the placeholder -1, so
   * they are never empty. For example, two expanded folders give "-1,12_3,15_3", and
   * expandSavedNodes skips the first entry.
   */
  void saveExpandedState(
                         PreferenceProperties prefs,
                         int userCode,
                         com.uvc.gui.tree.StyledTreeNode emailSelector,
                         com.uvc.gui.tree.StyledTreeNode[] usersIMAPEmailAccountNodes) {
    StringBuilder expandedNodes = new StringBuilder();
    expandedNodes.append("-1");
    ArrayList<FolderNode> nodes = panel.getFolderNodes();

    // Records only this user's folder nodes that have a path and are expanded, each as
    // folderCode_type.
    for (FolderNode node : nodes) {
      if (node.getFolderData().getUserCode() != userCode)
        continue;
      TreeNode[] nodePath = node.getPath();

      if ((nodePath == null) || (!isExpanded(new TreePath(nodePath))))
        continue;

      expandedNodes.append(',');
      expandedNodes.append(node.getFolderData().getFolderCode());
      expandedNodes.append('_');
      expandedNodes.append(node.getFolderData().getType());
    } // end of for

    prefs.set(null, "InboxFolderTreeExpandedNodes-" + userCode,
                  expandedNodes.toString());

    // The search selector state is written as "1" or "0", and only for the logged-in user.
    if (userCode == application.getGlobalPool().getUserIDCode() &&
        emailSelector != null) {
      TreeNode[] nodePath = emailSelector.getPath();
      prefs.set(null, "InboxSearchFolderTreeExpanded-" + userCode,
                    (nodePath != null && isExpanded(new TreePath(nodePath))) ?
                            "1" : "0");
    } // end of if

    StringBuilder collapsedNodes = new StringBuilder();
    collapsedNodes.append("-1");

    // This list records the opposite of the folder list: account nodes that are collapsed, stored
    // by account id.
    for (int i = 0; i < usersIMAPEmailAccountNodes.length; i++) {
      TreeNode[] nodePath = usersIMAPEmailAccountNodes[i].getPath();

      if ((nodePath == null) || isExpanded(new TreePath(nodePath)))
        continue;

      EmailAccount emailAccount = MessageController.findEmailAccount(panel.getEmailAccounts(),
        usersIMAPEmailAccountNodes[i].getUserObject().toString());

      if (emailAccount == null)
        continue;
      collapsedNodes.append(',');
      collapsedNodes.append(emailAccount.id);
    } // end of for i

    prefs.set(null, "InboxUserTreeIMAPCollapsedNodes-" + userCode,
                  collapsedNodes.toString());
  } // end of saveExpandedState

  /**
   * Splits the folderCode_type list and starts at index 1 to skip the -1 placeholder. Entries with
   * fewer than two parts are ignored, and unparsable numbers become 0. Every folder node of
   * userCode that matches both code and type is expanded, so duplicates all open.
   */
  private void expandSavedNodes(String nodesList, int userCode) {
    if (nodesList == null)
      return;

    String[] IDs = StringUtils.split(nodesList, ',');

    for (int i = 1; i < IDs.length; i++) {
      String[] subIDs = StringUtils.split(IDs[i], '_');

      if (subIDs.length < 2)
        continue;

      int replyFolderCode = NumberUtils.parseInt(subIDs[0], 0);
      int type = NumberUtils.parseInt(subIDs[1], 0);
      ArrayList<FolderNode> nodes = panel.getFolderNodes();

      for (FolderNode node : nodes) {
        if (node.getFolderData().getUserCode() != userCode)
          continue;

        if (node.getFolderData().getFolderCode() != replyFolderCode)
          continue;

        if (node.getFolderData().getType() != type)
          continue;

        TreeNode[] nodePath = node.getPath();
        TreePath treePath = new TreePath(nodePath);
        expandPath(treePath);
      } // end of for nodes
    } // end of for i
  } // end of expandSavedNodes

  /**
   * The popup check runs on both press and release because platforms differ in which event is the
   * popup trigger.
   */
  public void mousePressed(MouseEvent event) {
    super.mousePressed(event);
    showPopupMenu(event);
  }

  public void mouseReleased(MouseEvent event) {
    super.mouseReleased(event);
    showPopupMenu(event);
  }

  /**
   * Stores the right-clicked folder in panel.popupFolder. It stores null when the click is not on
   * a folder or the folder belongs to another user, then sets up the folder menu items and shows
   * the menu.
   */
  void showPopupMenu(MouseEvent event) {
    if (!event.isPopupTrigger())
      return;

    panel.popupFolder = null;
    com.uvc.gui.tree.StyledTreeNode rightClickNode = null;
    FolderNode folderNode = null;
    Point p = event.getPoint();
    dropPath = getPathForLocation(p.x, p.y);

    if (dropPath != null)
      rightClickNode = (com.uvc.gui.tree.StyledTreeNode) dropPath.getLastPathComponent();

    if (rightClickNode instanceof FolderNode)
      folderNode = (FolderNode) rightClickNode;

    if (folderNode != null &&
        folderNode.getFolderData().getUserCode() !=
        application.getGlobalPool().getUserIDCode()) {
      folderNode = null;
    }

    panel.popupFolder = folderNode;

    panel.getFolderMenu().hideFromPanelItem.setVisible(false);
    panel.getFolderMenu().emptyTrashItem.setVisible(folderNode != null && panel.isFolderActionAvailable(folderNode));
    // New folders and search folders can be created only while the current user is the logged-in
    // user.
    panel.getFolderMenu().newFolderItem.setEnabled(panel.getCurrentUser().
                                        getUserCode() ==
                                        application.getGlobalPool().
                                        getUserIDCode());
    panel.getFolderMenu().newSearchFolderItem.setEnabled(panel.getCurrentUser().getUserCode() ==
                                application.getGlobalPool().getUserIDCode());
    panel.getFolderMenu().deleteFolderItem.setEnabled(folderNode != null);
    // Editing needs a folder with a nonzero folder code, or a folder of type 1000.
    panel.getFolderMenu().editFolderItem.setEnabled(folderNode != null &&
                                 (folderNode.getFolderData().getFolderCode() != 0 ||
                                  folderNode.getFolderData().getType() == 1000));

    panel.getFolderMenu().showFolderPopup(event);
  } // end of showPopupMenu

  // BEGIN DRAG-AND-DROP INTERFACE METHODS

  /** DragGestureListener method to start a drag operation */
  public void dragGestureRecognized(DragGestureEvent event) {
    // The drag uses the selected path, not the node under the pointer; the pointer only has to be
    // over some row. Non-folder nodes and folders with folder code 0 never start a drag.
    TreePath selectedPath = getSelectionPath();

    if (selectedPath == null)
      return;

    com.uvc.gui.tree.StyledTreeNode selectedNode = (com.uvc.gui.tree.StyledTreeNode)
                           selectedPath.getLastPathComponent();

    if (selectedNode == null)
      return;

    FolderNode folderNode = null;

    if (selectedNode instanceof FolderNode) {
      folderNode = (FolderNode) selectedNode;

      if (folderNode.getFolderData().getFolderCode() == 0)
        return;

      Point region = event.getDragOrigin();
      TreePath selectedPath2 = getPathForLocation(region.x, region.y);

      if (selectedPath2 == null)
        return;

      Rectangle pathBounds = getPathBounds(selectedPath);

      // The renderer draws the node unselected, sized to the node's bounds, and the drag image is
      // built from it with the selection background color and a factor of 0.5.
      JComponent nodeRenderer = (JComponent) getCellRenderer().
                           getTreeCellRendererComponent(this,
                 selectedPath.getLastPathComponent(),
                 false,
                 isExpanded(selectedPath), getModel().
                 isLeaf(selectedPath.getLastPathComponent()),
                 0,
                 false);

      nodeRenderer.setSize((int) pathBounds.getWidth(),
                                     (int) pathBounds.getHeight());

      BufferedImage dragImage = com.uvc.gui.dnd.ComponentImages.createImage(nodeRenderer,
                            UIManager.getColor("Tree.selectionBackground"),
                            (float) 0.5);

      // The offset passed is the press point minus the node's top-left corner; a press at (40, 50)
      // on bounds starting at (20, 44) gives (20, 6).
      new FolderDragObject(this, application,
             folderNode, selectedPath).
      startDrag(event, this, dragImage,
                            region,
                            new Point(region.x - pathBounds.x,
                                      region.y - pathBounds.y),
                            application.getDesktopExtensions().
                            getGlassPaneParent(this));
    } // end of if
  } // end of dragGestureRecognized

  /** DropTargetListener method to start a drop operation */
  public void dragEnter(DropTargetDragEvent dropEvent) {
    // Entering runs the same target check as moving over the tree.
    dragOver(dropEvent);
  }

  public void dragExit(DropTargetEvent dropEvent) {
    clearDropHighlight();
  }

  /**
   * Considers only drags the application started, message drags (FileDragTransferable) or folder
   * drags, and rejects all others. A folder drag over empty space or through the adapter's target
   * is aimed at the root. Over a folder, every message must pass the folder's filter and a folder
   * must pass canDrop. Over a non-folder node, only folder drags are checked. The cursor then
   * shows copy or move, following the drop action.
   */
  public void dragOver(DropTargetDragEvent event) {
    boolean copyDrag = event.getDropAction() == DnDConstants.ACTION_COPY;

    // check if event came from outside application
    if (!(application.getDragObject() instanceof FileDragTransferable) &&
        !(application.getDragObject() instanceof FolderDragObject)) {
      event.rejectDrag();

      return;
    } // end of if

    com.uvc.gui.dnd.DragTransferBase xferable = (com.uvc.gui.dnd.DragTransferBase) application.
                                 getDragObject();

    Point dragLocation = event.getLocation();
    TreePath destinationPath = getPathForLocation(dragLocation.x,
      dragLocation.y);
    com.uvc.gui.tree.StyledTreeNode targetNode = null;

    if ((xferable instanceof FolderDragObject) &&
        (event.getSource() == dropTarget || destinationPath == null)) {
      destinationPath = new TreePath(treeModel.getRoot());

      FolderDragObject folderDragObject = (FolderDragObject) xferable;

      // user is dragging outside of tree, lets assume root
      if (canDrop(folderDragObject, null, destinationPath)) {
        targetNode = (com.uvc.gui.tree.StyledTreeNode) destinationPath.getLastPathComponent();
      }
    } else if (destinationPath != null) {
          targetNode = (com.uvc.gui.tree.StyledTreeNode) destinationPath.getLastPathComponent();

      if (targetNode instanceof FolderNode) {
        FolderNode existingFolderNode = (FolderNode) targetNode;

        if (xferable instanceof FileDragTransferable) {
          FileDragTransferable messageDragObject = (FileDragTransferable) xferable;

          // One message failing matchesFilter rejects the whole drop; null entries are ignored.
          for (int i = 0; i < messageDragObject.messages.length; i++) {
            if (messageDragObject.messages[i] == null)
              continue;

                                if (!existingFolderNode.matchesFilter(messageDragObject.messages[i])) {
              targetNode = null;
              break;
            }
          } // end of for i
        } else if (xferable instanceof FolderDragObject) {
          FolderDragObject folderDragObject = (FolderDragObject) xferable;

          if (!canDrop(folderDragObject, existingFolderNode,
                                       destinationPath))
            targetNode = null;

        } else
          targetNode = null;
      } else if ((targetNode != null) && (xferable instanceof FolderDragObject)) {
        FolderDragObject folderDragObject = (FolderDragObject) xferable;

        if (!canDrop(folderDragObject, null, destinationPath))
          targetNode = null;
      } else {
        targetNode = null;
      } // end of else
    } // end of else

    // The highlight is redone only when the target changes, so repeated events over the same node
    // do not keep firing nodeChanged.
    if (targetNode != dropNode) {
      // target node has changed
      clearDropHighlight();
      dropNode = targetNode;

      if (dropNode != null) {
        setDropHighlightPath(destinationPath);
        // The node's current text color is kept so clearDropHighlight can restore it.
        savedNodeColor = dropNode.getTextColor();
        ((DefaultTreeModel) getModel()).nodeChanged(dropNode);
      } // end of if
    } // end of if

    // target node is null
    if (targetNode == null) {
      xferable.setDragCursor(DragSource.DefaultCopyNoDrop);
      event.rejectDrag();

      return;
    } // end of if

    event.acceptDrag(event.getDropAction());
    xferable.setDragCursor((copyDrag) ? DragSource.DefaultCopyDrop :
                                                          DragSource.DefaultMoveDrop);
  } // end of dragOver

  /**
   * Decides whether the dragged folder may go under the target. With no folder target, the
   * destination must be either a Contact that owns a non-IMAP folder with a nonzero parent code,
   * or a node whose first child is a folder not of type 1000 with the same IMAP flag. A folder
   * target must not be of type 1, 4 or 1000, must belong to the same user, must not be the folder
   * or its descendant, and must not already be its parent. It must also match the IMAP flag and,
   * for IMAP folders, the URL.
   */
  private boolean canDrop(FolderDragObject folderDragObject,
            FolderNode existingFolderNode, TreePath destinationPath) {
    // an IMAP inbox folder can't be moved
    if (folderDragObject.node.getFolderData().isIMAPFolder() &&
                      folderDragObject.node.getFolderData().isIMAPInboxFolder())
      return false;

    if (existingFolderNode == null) {
      if (destinationPath == null)
        return false; // nowhere to move


      com.uvc.gui.tree.StyledTreeNode selNode = (com.uvc.gui.tree.StyledTreeNode) destinationPath.
                               getLastPathComponent();

      if (selNode != null && selNode.getUserObject() instanceof Contact)
        return folderDragObject.node.getFolderData().getParentCode() != 0 &&
                                ((Contact) selNode.getUserObject()).
                                getUserId() ==
                                folderDragObject.node.getFolderData().getUserCode() &&
                                !folderDragObject.node.getFolderData().isIMAPFolder();
      else if (!selNode.isLeaf() &&
                               selNode.getFirstChild() instanceof FolderNode) {
        FolderNode firstNode = (FolderNode) selNode.getFirstChild();

        if (firstNode.getFolderData().getType() == 1000)
          return false;

        return folderDragObject.node.getFolderData().getParentCode() != 0 &&
                                folderDragObject.node.getFolderData().isIMAPFolder() ==
                                firstNode.getFolderData().isIMAPFolder();
      } else
        return false;
    } else if (existingFolderNode.getFolderData().getType() != 1 &&
               existingFolderNode.getFolderData().getType() != 4 &&
               existingFolderNode.getFolderData().getType() != 1000 &&
               existingFolderNode.getFolderData().getUserCode() ==
                   folderDragObject.node.getFolderData().getUserCode()) {
      // if dropping on itself or one of its descendants
      if (folderDragObject.path.isDescendant(destinationPath) ||
                      existingFolderNode == folderDragObject.node) {
        return false;
      } // end of if

      // if original parent is same as new parent
      TreePath parentPath = folderDragObject.path.getParentPath();

      // Dropping onto the folder's current parent would not move it.
      if (parentPath.equals(destinationPath))
        return false;

      // check if both are IMAP accounts
      if (folderDragObject.node.getFolderData().isIMAPFolder() !=
                      existingFolderNode.getFolderData().isIMAPFolder())
        return false;

      if (existingFolderNode.getFolderData().isIMAPFolder() &&
          !folderDragObject.node.getFolderData().getURL().equals(existingFolderNode.getFolderData().getURL())
                      )
        return false;

      return true;
    } else
      return false;
  } // end of canDrop

  // clear drop-over indicator
  final void clearDropHighlight() {
    // Does nothing when no node is highlighted. Otherwise it removes the highlight path, restores
    // the saved text color and notifies the model before forgetting dropNode.
    if (dropNode == null)
      return;

    setDropHighlightPath((TreePath) null);
    dropNode.setTextColor(savedNodeColor);
    ((DefaultTreeModel) getModel()).nodeChanged(dropNode);
    dropNode = null;
  }

  public void dropActionChanged(DropTargetDragEvent dropEvent) {
  }

  public void drop(DropTargetDropEvent event) {
    // dropNode is captured first because clearDropHighlight sets it to null, and it holds the
    // target chosen by the last dragOver.
    com.uvc.gui.tree.StyledTreeNode manualSelectedNode = dropNode;

    try {
      clearDropHighlight();

      // check if event came from outside application
      if (!event.isLocalTransfer()) {
        // reject outside drops
        com.uvc.gui.DialogUtils.rejectDrop(event);

        return;
      } // end of if

      Transferable transferable = event.getTransferable();

      // The drop is rejected when there is no target or the transferable lacks DRAG_FLAVOR.
      if (manualSelectedNode == null ||
                              !transferable.isDataFlavorSupported(MessageController.DRAG_FLAVOR)) {
        com.uvc.gui.DialogUtils.rejectDrop(event);

        // already cleared highlight above
        return;
      } // end of if

      // The cast to FolderNode holds because dragOver keeps a target for message drags only when
      // it is a folder. Messages are copied when the drop action is ACTION_COPY and moved
      // otherwise.
      if (application.getDragObject() instanceof FileDragTransferable) {
        FolderNode destinationFolderNode = (FolderNode) manualSelectedNode;
        FileDragTransferable messageDragObject = (FileDragTransferable)
          application.getDragObject();

        panel.moveMessages(messageDragObject.messages,
                             panel.getCurrentFolder(),
                             destinationFolderNode,
                             event.getDropAction() ==
                             DnDConstants.ACTION_COPY);
      } else { // folder
        FolderDragObject folderDragObject = (FolderDragObject)
                                                    application.getDragObject();

        TreePath destinationPath = new TreePath(manualSelectedNode.
          getPath());

        FolderNode destinationFolderNode = null;

        if (manualSelectedNode instanceof FolderNode)
          destinationFolderNode = (FolderNode) manualSelectedNode;

        // A non-folder target is passed as null, so canDrop takes its contact or first-child
        // branch, and moveFolder gets a null destination.
        if (!canDrop(folderDragObject, destinationFolderNode,
                                    destinationPath)) {
          com.uvc.gui.DialogUtils.rejectDrop(event);

          return;
        } // end of if

        panel.moveFolder(folderDragObject.node.getFolderData(),
                                  (destinationFolderNode != null) ? destinationFolderNode.getFolderData() : null);
      } // end of else

      event.acceptDrop(event.getDropAction());
      event.getDropTargetContext().dropComplete(true);
    } catch (Throwable e) {
      UVCLogger.log(e, e.toString(), false);
      com.uvc.gui.DialogUtils.rejectDrop(event);
    } // end of catch
  } // end of drop

  // END DRAG-AND-DROP INTERFACE METHODS
} // end of class FolderTree
