/*
 * Shows the contact list as a Swing tree that loads row avatars lazily, shows a rich tooltip panel
 * with actions for the hovered contact, and lets contacts be dragged between nodes or files be
 * dropped on a contact to send them. The tree registers itself as its own drag gesture listener
 * and drop target, and as the static icon provider of ContactTreeNode. getToolTipText records
 * hoverNode and tooltipText, which createToolTip and getToolTipLocation then read.
 * dragGestureRecognized stores dragPath; dragOver highlights the candidate node through dropNode
 * and savedColor; drop reads dragPath again and asks the controller to move or copy the contact.
 */
package app.messenger;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.BaseTree;
import com.uvc.gui.dnd.ComponentImages;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.ActionToolTip;
import app.messenger.ui.ContactImage;
import app.messenger.ui.AvatarLoader;

import app.im.ChatGroup;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.image.IconScaler;
import com.uvc.ClientSession;
import transfer.files.Attachment;
import widgets.tooltip.ToolTipPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class BuddyTree
		extends BaseTree
		implements DragGestureListener, DropTargetListener
{
	/**
	 * A JVM-local flavor, so it only carries within this process; ContactTransferable offers only
	 * this flavor.
	 */
	static final DataFlavor contactFlavor = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType, "Contact Information");
	/**
	 * Package-visible so ContactMenuListener can ask it for menu items.
	 */
	AppController controller;
	private ClientSession session;
	/**
	 * Tooltip HTML for hoverNode; null means no tooltip, and it is reused while the pointer stays
	 * on the same node.
	 */
	private String tooltipText;
	/**
	 * Computed once per hover in getToolTipLocation and reset to null whenever the hovered node
	 * changes.
	 */
	private Point tooltipLocation = null;
	// Drag and Drop
	private int dragAction = DnDConstants.ACTION_COPY_OR_MOVE;

	/**
	 * Node currently painted as the drop target; savedColor holds its colour from before the
	 * highlight so clearDropHighlight can restore it.
	 */
	private ContactTreeNode dropNode;
	private BufferedImage dragImage;
	/**
	 * Set when a drag starts and read by dragOver and drop to reject drops onto the source, its
	 * parent or its descendants.
	 */
	private TreePath dragPath;

	private AvatarLoader iconLoader = null;
	private Color savedColor;

	/**
	 * The popup contains a panel
	 */
	ToolTipPanel tooltipPopup;

	/**
	 * One helper shared by every tooltip panel, which lets TooltipRefresher swap the icon after an
	 * asynchronous load.
	 */
	ActionToolTip tooltipHelper = new ActionToolTip();

	/**
	 * The node for which we are displaying this information.
	 */
	DefaultMutableTreeNode hoverNode;
	/**
	 * menuHandler, menuActions and menuListener are built on the first rich tooltip and reused;
	 * only the handler's target contact changes per tooltip.
	 */
	ContactMenuHandler menuHandler;
	private AbstractAction[] menuActions;
	private ActionListener menuListener = null;

	public BuddyTree(AppController controller, ClientSession session) {
		this.controller = controller;
		this.session = session;

		this.iconLoader = new AvatarLoader(32, 0, true, session);
		// A static field, so the most recently constructed tree supplies icons for every
		// ContactTreeNode.
		ContactTreeNode.iconProvider = this;

		setBackingStoreEnabled(true);

		// Drag and Drop
		var source = DragSource.getDefaultDragSource();
		// The null check covers the case where no recognizer is created, in which case dragging is
		// simply unavailable.
		var recognizer = source.createDefaultDragGestureRecognizer(
				this, dragAction, this);
		if (recognizer != null) {
			recognizer.setSourceActions(
					recognizer.getSourceActions() & ~InputEvent.BUTTON3_MASK);

		}
		// The DropTarget attaches itself to this component, so no reference needs to be kept.
		new DropTarget(this, this);

		// Styling, etc
		this.setToggleClickCount(1);
		this.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		var r = new BuddyTreeCellRenderer(this);
		r.getLabel().setIconTextGap(6);
		this.setCellRenderer(r);

	}

	TreePath getDragPath() {
		return dragPath;
	}

	DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) this.getModel();
	}

	// Drag&Drop
	void setDragPath(TreePath path) {
		dragPath = path;
	}

	protected boolean allowsCustomUi(TreeUI ui) {
		return false;
	}

	/**
	 * Every UI change, including look-and-feel switches, passes through here, so the line style is
	 * set again and, outside the native look, the supplied UI is replaced by FadingTreeUI.
	 */
	public void setUI(TreeUI ui) {
		this.putClientProperty("JTree.lineStyle", "None");
		if (!LookUtils.isNativeLook()) {
			ui = new FadingTreeUI();
		}
		super.setUI(ui);

	}

	/**
	 * Check if we can edit the items
	 */
	public boolean isPathEditable(TreePath path) {
		// Editing is refused offline and for non-Contact nodes; after that, a status 6 contact
		// with a non-empty name is always editable, and otherwise only a contact whose status is
		// displayed, with status 0 or 1 and name type 0 or 1. For example, status 1 with name type
		// 2 returns false.
		var n = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (session.getGlobalPool().isWorkingOffline()
				|| n == null || !(n.getUserObject() instanceof Contact)) {
			return false;
		}

		var c = (Contact) n.getUserObject();
		// Groups with a name
		if (c.getStatus() == 6 &&
				c.getFullDisplayName().length() > 0) {
			return true;
		} else if (!c.isStatusDisplayed()) {
			return false;
		}

		switch (c.getStatus()) {
			case 0:
			case 1:
				return c.getNameType() <= 1;
		}

		return false;
	}

	/**
	 * Returns the cached icon if present, null for user id 0 (unless status 5) and for status 6.
	 * Otherwise it returns the default icon immediately; when attempt is true and the tree is
	 * scrolling or the node is off screen, it skips the load, else it starts one whose
	 * PathRepainter redraws the row once the image arrives.
	 */
	Icon getContactIcon(ContactTreeNode n, boolean attempt) {
		var c = (Contact) n.getUserObject();
		if (c.getCachedIcon() != null) {
			return c.getCachedIcon();
		}

		if (c.getUserId() == 0 && c.getStatus() != 5) {
			return null;
		}

		// Do not download groups
		if (c.getStatus() == 6) {
			return null;
		}

		// Use the default icon for now
		if (attempt && (isScrolling() || !isVisible(new TreePath(n)))) {
			return iconLoader.getDefaultIcon();
		}

		// The downloader does the loading for us!
		c.loadIcon(iconLoader, session.getGlobalPool().getUserIDCode(),
				new PathRepainter(this, n));
		return iconLoader.getDefaultIcon();
	}

	/**
	 * Null-safe, unlike calling getLastPathComponent directly.
	 */
	DefaultMutableTreeNode getNodeForPath(TreePath path) {
		if (path == null) {
			return null;
		}

		return (DefaultMutableTreeNode) path.getLastPathComponent();
	}

	@Override
	public JToolTip createToolTip() {

		// A rich panel is only built for a Contact whose status is displayed or whose status is 5;
		// anything else falls back to the plain Swing tooltip and clears tooltipPopup.
		var data = hoverNode != null && hoverNode.getUserObject() instanceof Contact
				? (Contact) hoverNode.getUserObject()
				: null;
		var showPanel = data != null
				&& (data.isStatusDisplayed() || data.getStatus() == 5);
		if (!showPanel) {
			tooltipPopup = null;
			return super.createToolTip();
		}

		// The Icon comes from the cache or the refresher

		tooltipPopup = new ToolTipPanel(this, tooltipHelper, true, session.isSandboxRestricted());
		tooltipHelper.setMaxWidth(380);

		if (menuActions == null) {
			menuHandler = new ContactMenuHandler(controller, session, null);
			menuListener = new ContactMenuListener(this);

			menuActions = new AbstractAction[] {
					ActionFactory.createAction("Resources/Messenger/LocaleInfo",
							"Send_Message", "SendMessageAction",
							menuListener),
					ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Other_Options",
							"ActionsMenuAction", menuListener)
			};

			menuActions[0].putValue(AbstractAction.SMALL_ICON,
					IconScaler.scale(new ImageIcon(getClass().getResource("/Icons/SendMessage24.png")),
							20, 20, true));
			menuActions[1].putValue(AbstractAction.SMALL_ICON,
					IconScaler.scale(new ImageIcon(getClass().getResource("/Icons/Preferences32.png")),
							20, 20, true));
		}

		// Points the shared handler at the hovered contact so the Send_Message action acts on it.
		menuHandler.setContacts(new Contact[] { data });

		// Works on a copy so that blanking entries for this contact leaves the shared menuActions
		// intact.
		AbstractAction[] actions = new AbstractAction[menuActions.length];
		System.arraycopy(menuActions, 0, actions, 0, menuActions.length);

		// Status 5 gets no actions at all; user id 0 keeps Send_Message but drops the
		// Other_Options entry.
		if (data.getStatus() == 5) {
			actions = new AbstractAction[0];
		} else if (data.getUserId() == 0) {
			actions[1] = null;
		}

		if (tooltipIconLoader == null) {
			tooltipIconLoader = new AvatarLoader(64, 10, false, session);
		}

		// The display name is HTML-encoded before being wrapped in bold, so markup in names shows
		// as text.
		tooltipHelper.setContent(tooltipPopup, actions, tooltipText,
				"<html><b>" + com.uvc.text.html.HtmlEncoder.encode(data.getFullDisplayName()),
				tooltipIconLoader.getDefaultIcon());

		// Trigger Async Avatar Load
		if (data.getUserId() != 0 || data.getStatus() == 5) {
			int f = data.getUserId();
			if (data.getStatus() == 5) {
				f = session.getGlobalPool().getUserIDCode();
			}
			var image = ContactImage.forUser(f);
			tooltipIconLoader.loadIcon(image, new TooltipRefresher(this, data, image));

		}
		return tooltipPopup;
	}

	private AvatarLoader tooltipIconLoader = null;

	/**
	 * Anchors the tooltip at the right end of the hovered row, one pixel above it, and clamps it
	 * to the visible right edge when the row comes within 5 pixels of that edge. Example: visible
	 * rect x 0 width 200, row x 20 width 180 gives 20+180+5 = 205 > 200, so x becomes 200; with
	 * width 150 it would be 20+150-1 = 169.
	 */
	public Point getToolTipLocation(MouseEvent event) {

		if (tooltipText == null) {
			return null;
		}

		if (tooltipLocation == null) {
			// Find the location of the node for display
			var point = event.getPoint();

			var path = getPathForLocation(point.x, point.y);
			var r = getVisibleRect();
			var r2 = getPathBounds(path);

			if (r2.x + r2.width + 5 > r.x + r.getWidth()) {
				tooltipLocation = new Point((int) (r.x + r.getWidth()),
						r2.y - 1);

			} else {
				tooltipLocation = new Point(r2.x + r2.width - 1, r2.y - 1);

			}
		}

		return tooltipLocation;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// No tooltips while another popup is open, for example the Other_Options menu.
		if (DialogUtils.isPopupShowing()) {
			return null;
		}
		// Find the tool tip
		var point = event.getPoint();

		TreePath path = null;
		path = getPathForLocation(point.x, point.y);

		DefaultMutableTreeNode n = null;
		if (path != null) {
			n = getNodeForPath(path);
		}

		Contact c = null;
		if (n != null) {
			Object o = n.getUserObject();
			if (o instanceof Contact) {
				c = (Contact) o;
			}
		}


		// Three cases: the same node keeps its text; if the pointer has left the node while a rich
		// panel is showing, the text is kept only while the pointer is inside the panel (placed at
		// tooltipLocation), otherwise the tooltip is cleared; in any other case a new hover
		// starts.
		if (tooltipText != null
				&& hoverNode == n) {
			// Reuse
			return tooltipText;

		} else if (tooltipPopup != null
				&& tooltipLocation != null
				&& tooltipPopup.isShowing()) {
			var r = tooltipPopup.getBounds();
			r.setLocation(tooltipLocation);
			if (r.contains(point)) {
				return tooltipText;
			}

			tooltipText = null;
			tooltipLocation = null;

			return null;
		}

		hoverNode = n;
		tooltipLocation = null;
		tooltipText = c == null ? null : c.getTooltipHtml();
		return tooltipText;

	}

	/**
	 * A non-positive row height makes the tree UI size each row from its renderer, so rows with
	 * avatars can be taller than plain rows.
	 */
	public int getRowHeight() {
		return 0;
	}

	/**
	 * Starts dragging the selected contact.
	 */
	public void dragGestureRecognized(DragGestureEvent event) {
		// Have a drag
		var c = controller.getSelectedContact();
		if (c == null) {
			return;
		} else if (!c.isStatusDisplayed()) {
			return;
		}

		var status = c.getStatus();
		// Contacts with status 2 or 3 cannot be dragged.
		if (status == 2
				|| status == 3) {
			return;
		}

		var dragOrigin = event.getDragOrigin();
		var path = getPathForLocation(dragOrigin.x, dragOrigin.y);
		// The row at the origin is the dragged one: the image, the offset and the drop read it.
		if (path == null) {
			// No valid drag
			return;
		}
		setDragPath(path);

		// The drag image
		var rect = getPathBounds(dragPath);
		// We really only need the JLabel
		var r = getCellRenderer();
		// The row is rendered unselected and sized to its bounds so the snapshot looks like the
		// row itself.
		var cr = (JLabel) r.getTreeCellRendererComponent(this,
				dragPath.getLastPathComponent(), false,
				isExpanded(dragPath),
				getModel().isLeaf(
						dragPath.getLastPathComponent()),
				0, false);
		cr.setSize((int) rect.getWidth(), (int) rect.getHeight());

		// Take a snapshot as a buffered image. We want it translucent
		dragImage = ComponentImages.snapshot(cr,
				UIManager.getColor("Tree.selectionBackground"), 0.5f);
		var t = new ContactTransferable(this, session, c);

		// Example: origin (50,30) on a row at (20,24) gives offset (30,6), so the image stays
		// under the pointer at the point where it was grabbed.
		t.startDrag(event, this, dragImage,
				// Drag Origin is actually the mouse here
				dragOrigin,
				// Offset of the mouse within the drag image
				new Point(dragOrigin.x - rect.x, dragOrigin.y - rect.y),
				session.getDesktopExtensions().getGlassPaneParent(this));
	}

	// Drag and Drop

	public void dragOver(DropTargetDragEvent event) {
		// Check Flavor first
		if (!(session.getDragObject() instanceof ContactTransferable)
				&& !event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// Only contact drags tracked by the session, or file lists, get past this point.
			event.rejectDrag();
			return;
		}

		ContactTransferable act = null;
		if (session.getDragObject() instanceof ContactTransferable) {
			act = (ContactTransferable) session.getDragObject();
		}
		// Then Location
		var p = event.getLocation();
		// The closest path is used, so a pointer below the last row or between rows still targets
		// a row.
		var path = getClosestPathForLocation(p.x, p.y);
		DefaultMutableTreeNode dragDropNode = null;
		Contact bc = null;

		if (path != null) {
			dragDropNode = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			if (dragDropNode != null
					&& dragDropNode.getUserObject() instanceof Contact) {
				bc = (Contact) dragDropNode.getUserObject();
				if (bc.isStatusDisplayed()) {

					// Move one up, since we have a contact
					dragDropNode = (DefaultMutableTreeNode) dragDropNode
							.getParent();
					path = path.getParentPath();

				} else {
					bc = null;
				}
			}
		}

		// Check Valid Drop
		var action = event.getDropAction();

		ContactTreeNode cdn = null;
		// ACTION_COPY_OR_MOVE masks the action, so only copy or move can pass, and only when
		// getDropError finds no problem with the target.
		if (act != null && (action & dragAction) > 0
				&& getDropError(path, dragPath, dragDropNode) == null) {
			cdn = (ContactTreeNode) dragDropNode;

			event.acceptDrag(action);
			if (action == DnDConstants.ACTION_COPY) {
				act.setDragCursor(DragSource.DefaultCopyDrop);
			} else {
				act.setDragCursor(DragSource.DefaultMoveDrop);
			}

		} else if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				&& bc != null) {
			// We allow drop if we have dragged a file
			event.acceptDrag(action);
		} else {
			event.rejectDrag();
			if (act != null) {
				act.setDragCursor(DragSource.DefaultCopyNoDrop);
			}
		}

		// Highlight the node, and refresh
		if (dropNode != cdn) {
			clearDropHighlight();
			if (cdn != null) {
				dropNode = cdn; // Turn on the highlighting
				setDropPath(path);

				getTreeModel().nodeChanged(dropNode);
				savedColor = dropNode.getNodeColor();
				dropNode.setNodeColor(Color.blue);
				getTreeModel().nodeChanged(dropNode.getParent());
			}
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		DialogUtils.configureGraphics(g, false);

		super.paintComponent(g);
	}

	/**
	 * Called from dragExit, drop and ContactTransferable.dragDropEnd, so the highlight is removed
	 * however the drag ends.
	 */
	final void clearDropHighlight() {
		setDropPath(null);

		if (dropNode != null) {
			getTreeModel().nodeChanged(dropNode);

			// The colour is only restored, and the parent refreshed, when it was actually changed.
			if (dropNode.getNodeColor() != savedColor) {
				dropNode.setNodeColor(savedColor);
				getTreeModel().nodeChanged(dropNode.getParent());
			}
		}
		dropNode = null;
	}

	public void dragEnter(DropTargetDragEvent event) {
		dragOver(event);
	}

	public void dropActionChanged(DropTargetDragEvent event) {
		dragOver(event);
	}

	public void dragExit(DropTargetEvent event) {
		clearDropHighlight();
	}

	public void drop(DropTargetDropEvent event) {
		// Clear the highlights
		clearDropHighlight();
		Transferable t = event.getTransferable();
		// Only allow contacts and files
		if (!(session.getDragObject() instanceof ContactTransferable)
				&& !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			UVCLogger.log("Drop Rejected... Invalid flavor");
			DialogUtils.rejectDrop(event);
			return;
		}

		// The moved contact is the selected one, the same one dragGestureRecognized put in the
		// transferable.
		var c = controller.getSelectedContact();
		Contact bc = null;

		var p = event.getLocation();
		var path = getClosestPathForLocation(p.x, p.y);
		DefaultMutableTreeNode dragDropNode = null;
		if (path != null) {
			dragDropNode = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			if (dragDropNode != null
					&& dragDropNode.getUserObject() instanceof Contact) {
				bc = (Contact) dragDropNode.getUserObject();
				if (bc.isStatusDisplayed()) {
					// Move one up, since we have a contact
					dragDropNode = (DefaultMutableTreeNode) dragDropNode
							.getParent();
				} else {
					bc = null;
				}
			}
		}

		// Files dropped on a contact are sent to that contact
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && bc != null) {
			try {
				t = event.getTransferable();
				// The drop must be accepted before getTransferData may be read; any failure
				// afterwards, including an I/O error, is logged and the drop is rejected.
				event.acceptDrop(event.getDropAction());
				@SuppressWarnings("unchecked")
				var files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				List<Attachment> attachments = new ArrayList<>(files.size());
				for (var f : files) {
					// Each file becomes one attachment using the current attachment preference,
					// and all of them go in one message to the single contact.
					attachments.add(new Attachment(f.getName(), f.getAbsolutePath(),
							controller.preferences.attachmentOption));
				}
				var recipient = new MessageRecipientData(0, bc.toUserInfoData());
				controller.getMessenger().send(Arrays.asList(recipient), null, null, attachments, true);
			} catch (Throwable e2) {
				// Drop failed
				UVCLogger.logError(e2, e2.toString(), false);
				DialogUtils.rejectDrop(event);

				return;
			}
			event.getDropTargetContext().dropComplete(true);
			return;
		}

		// This is a contact Transferable
		if (getDropError(path, dragPath, dragDropNode) != null) {
			DialogUtils.rejectDrop(event);
			return;
		}

		// Do the move
		var dropCdn = (ContactTreeNode) dragDropNode;
		var dragCdn = (ContactTreeNode) getNodeForPath(dragPath);
		// The old parent is captured before the move so it can be reloaded after the node has left
		// it.
		var dragParentCdn = (ContactTreeNode) dragCdn.getParent();

		// A contact with the same user id and name already under the target makes the drop fail.
		var alt = controller.findConflict(dropCdn,
				c.getUserId(), c.getFullDisplayName());
		if (alt != null) {
			DialogUtils.rejectDrop(event);
			return;
		}

		var copy = event.getDropAction() == DnDConstants.ACTION_COPY;
		boolean clone = false;
		// A target in a different icon set than the root is a cloning drop, which must also be
		// free of conflicts in the target's parent.
		if (((Contact) dropCdn.getUserObject()).getIconSet()
				!= controller.rootContact.getIconSet()) {
			if (controller.findConflict((ContactTreeNode) dropCdn.getParent(),
					c.getUserId(), c.getFullDisplayName()) != null) {
				DialogUtils.rejectDrop(event);
				return;
			}

			clone = true;
		}

		try {
			controller.moveContact(dragCdn, dropCdn, clone, copy);

			// The drop is only accepted after moveContact succeeds; if it throws, the drop is
			// rejected instead.
			event.acceptDrop(event.getDropAction());

		} catch (Throwable e2) {
			UVCLogger.logError(e2, e2.toString(), false);
			DialogUtils.rejectDrop(event);
			return;
		}

		event.getDropTargetContext().dropComplete(true);
		// Soft Refresh
		if (clone) {
			controller.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);

		} else {
			getTreeModel().reload(dragParentCdn);
			getTreeModel().reload(dropCdn);
			expandPath(new TreePath(dropCdn.getPath()));

		}
	}

	/**
	 * 
	 * @param path
	 * @param dragPath2
	 * @param dragDropNode
	 * @return error msg, if any
	 */
	private String getDropError(TreePath path, TreePath dragPath2,
			DefaultMutableTreeNode dragDropNode) {

		// Checks run in order: a missing path, the source itself, a descendant of the source, and
		// the source's current parent. Then the target must be a Contact in the root's icon set,
		// or in another ChatGroup when the root is a ChatGroup too (returned as valid early,
		// skipping the status check). Finally only status 6 nodes accept children. Callers only
		// test the result for null.
		if (path == null) {
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");
		}

		if (path.equals(dragPath2)) {
			return "Destination cannot be same as source";
		} else if (dragPath2.isDescendant(path)) {
			return "Destination node cannot be a descendant.";

		} else if (dragPath2.getParentPath().equals(path)) {
			return "Destination node cannot be a parent.";
		}

		if (dragDropNode == null) {
			dragDropNode = (DefaultMutableTreeNode) path
					.getLastPathComponent();
		}

		if (dragDropNode == null) {
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");

		} else if (!(dragDropNode.getUserObject() instanceof Contact)) {
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_drop_location.");
		}

		var c = (Contact) dragDropNode.getUserObject();

		if (c.getIconSet() instanceof ChatGroup) {
			if (!(controller.rootContact.getIconSet() instanceof ChatGroup)) {
				return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_belongs_to_a_different_profile");
			} else if (c.getIconSet() != controller.rootContact.getIconSet()) {
				// handle below as a cloning process
				return null;

			}
		} else if (c.getIconSet() != controller.rootContact.getIconSet()) {
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_belongs_to_a_different_profile");

		}

		if (c.getStatus() != 6) {
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_node_does_not_allow_children");
		}

		return null;
	}
}
