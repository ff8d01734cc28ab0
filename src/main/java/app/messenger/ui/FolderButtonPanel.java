/*
 * Shows a vertical strip of icon buttons for the current user's folders that are picked for the
 * mini panel, with unread counts as badges. Folder buttons and the buttonFolders list are kept in
 * the same order, so a button's position among the panel's components is its index into the list;
 * folderFor, selectFolder, setUnreadCount and removeFolderButton all rely on this. Clicking a
 * button selects its folder in the folder tree, and a popup trigger fills the controller's folder
 * menu for it. Dragging messages over a button can drop them into that folder, with hoverButton
 * tracking the button under the drag.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.data.UserInfoData;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.dnd.DragTransferBase;
import com.uvc.ui.icon.BadgeIcon;
import com.uvc.ui.icon.BadgeIconStyle;
import com.uvc.ui.image.ColorTintFilter;
import com.uvc.ui.image.IconScaler;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

public class FolderButtonPanel extends CustomPanel implements DropTargetListener,
		ActionListener, MouseListener {
	private MessageController controller;
	private ClientSession serviceHost;
	private FolderTree folderTree;
	/**
	 * Folder for each folder button, by position; the hidden button added last by rebuildButtons
	 * has no entry.
	 */
	private ArrayList buttonFolders = new ArrayList();
	/**
	 * Button under a drag or the last popup; drop reads it as its target, and clearHover resets
	 * its rollover and nulls it.
	 */
	AbstractButton hoverButton;

	FolderButtonPanel(MessageController messageController, FolderTree tree,
			ClientSession session) {
		super(true);
		// Axis 1 is BoxLayout.Y_AXIS, stacking the buttons from top to bottom.
		setLayout(new BoxLayout(this, 1));
		controller = messageController;
		folderTree = tree;
		serviceHost = session;
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// Until rebuildButtons runs, the panel holds a single plain folder button with no entry in
		// buttonFolders.
		AbstractButton button = SwingPluggableExtensions.createButton((Action) null);
		ImageIcon icon = new ImageIcon(getClass().getResource("/Icons/Folder20.png"));
		button.setIcon(new BadgeIcon(icon,30,30,12,BadgeIconStyle.STANDARD,-1,0));
		add(button);
		addMouseListener(this);
	}
	/**
	 * Selecting the last component through the shared ButtonGroup deselects every other button, so
	 * after a rebuild no visible button appears selected.
	 */
	void selectLastButton() {
		Component[] components = getComponents();
		if (components[components.length - 1] instanceof AbstractButton) {
			((AbstractButton) components[components.length - 1]).setSelected(true);
		}
	}
	void selectFolder(FolderNode folder) {
		int index = buttonFolders.indexOf(folder);
		// A folder with no button, or an index past the components, falls back to the last button.
		if (index == -1 || index >= getComponentCount()) {
			selectLastButton();
		} else {
			((AbstractButton) getComponent(index)).setSelected(true);
		}
	}
	void setUnreadCount(FolderNode folder, int count) {
		int index = buttonFolders.indexOf(folder);
		if (index == -1) {
			return;
		}
		AbstractButton button = (AbstractButton) getComponent(index);
		BadgeIcon icon = (BadgeIcon) button.getIcon();
		// 150 unread shows 99+, 7 shows 7, and 0 or less passes null to clear the badge.
		if (count >= 100) {
			icon.setBadgeText("99+");
		} else {
			icon.setBadgeText(count > 0 ? Integer.toString(count) : null);
		}
		button.repaint();
	}
	void removeFolderButton(AbstractButton button) {
		// The folder has to be looked up before removal, since folderFor finds it by the button's
		// position. Removing both the button and the entry keeps positions and list indexes
		// aligned.
		FolderNode folder = folderFor(button);
		remove(button);
		buttonFolders.remove(folder);
		revalidate();
		getParent().repaint();
	}
	void rebuildButtons(ArrayList folders,UserInfoData user) {
		// Components and the folder list are both replaced so that their order starts aligned
		// again. A fresh ButtonGroup makes the new buttons mutually exclusive.
		removeAll();
		ButtonGroup group = new ButtonGroup();
		buttonFolders = new ArrayList();
		Iterator iterator = folders.iterator();
		while (iterator.hasNext()) {
			FolderNode folder = (FolderNode) iterator.next();
			// A folder gets a button only if it is marked visible on the mini panel, belongs to
			// the given user, and has bit 64 of its flags clear.
			if (folder.getFolderData().isVisibleOnMiniFolderPanel() && folder.getFolderData().getUserCode() == user.getUserCode() && (folder.getFolderData().getBitflags() & 64) <= 0) {
				AbstractButton button = SwingPluggableExtensions.createButton((Action) null);
				ImageIcon icon;
				// Folders with links get the search-folder icon, IMAP inboxes the type-0 icon, and
				// folders with a nonzero code the plain folder icon tinted with any folder colour.
				// All others get the icon for their type.
				if (folder.folderLinks != null) {
					icon = new ImageIcon(getClass().getResource("/Icons/SearchFolder20.png"));
				} else if (folder.getFolderData().isIMAPInboxFolder()) {
					icon = FolderNode.iconFor(getClass(),0,true);
				} else if (folder.getFolderData().getFolderCode() != 0) {
					icon = new ImageIcon(getClass().getResource("/Icons/Folder20.png"));
					if (folder.getFolderData().getColor() != null) {
						// tint the folder icon with the folder colour
						BufferedImage image = new ColorTintFilter(folder.getFolderData().getColor(),0.75f).filter(IconScaler.toBufferedImage(icon), null);
						icon = new ImageIcon(image);
					}
				} else {
					icon = FolderNode.iconFor(getClass(),folder.getFolderData().getType(),true);
				}
				BadgeIcon badgeIcon = new BadgeIcon(icon,30,30,12,BadgeIconStyle.STANDARD,-1,0);
				badgeIcon.setBadgeColors(new Color(178, 188, 204), Color.white);
				badgeIcon.setBadgeSize(14);
				// Same badge rule as setUnreadCount, except that zero leaves the badge text unset.
				if (folder.getUnread() >= 100) {
					badgeIcon.setBadgeText("99+");
				} else if (folder.getUnread() > 0) {
					badgeIcon.setBadgeText(Integer.toString(folder.getUnread()));
				}
				button.setIcon(badgeIcon);
				button.setToolTipText(folder.toString());
				// Each button reports its mouse, action and drag-and-drop events to this panel.
				button.addMouseListener(this);
				button.addActionListener(this);
				DropTarget dropTarget = new DropTarget(button,this);
				add(button);
				group.add(button);
				buttonFolders.add(folder);
			}
		}
		// hidden button that takes the selection when no folder button is selected
		AbstractButton hiddenButton = SwingPluggableExtensions.createButton((Action) null);
		hiddenButton.setVisible(false);
		add(hiddenButton);
		group.add(hiddenButton);
		// Layout and repaint are requested only when the panel is on screen.
		if (isShowing()) {
			revalidate();
			getParent().repaint();
		}
	}
	void showContextMenu(MouseEvent event) {
		// Called from both press and release because platforms differ on which of the two is the
		// popup trigger.
		if (!event.isPopupTrigger()) {
			return;
		}
		controller.popupFolder = null;
		event.getPoint();
		FolderNode folder = null;
		// A popup on the panel background leaves folder null, which disables the folder-specific
		// items below.
		if (event.getSource() instanceof AbstractButton) {
			hoverButton = (AbstractButton) event.getSource();
			Component[] components = getComponents();
			for (int i = 0; i < components.length; i++) {
				if (components[i] == hoverButton) {
					folder = (FolderNode) buttonFolders.get(i);
					break;
				}
			}
		}
		// The controller keeps the folder so that the menu's commands know their target.
		controller.popupFolder = folder;
		controller.getMenus().hideFromPanelItem.setVisible(true);
		// Hiding needs a nonzero folder code. The new-folder items need the controller's user code
		// to equal the global pool's user ID code. Editing needs a nonzero code or type 1000.
		controller.getMenus().hideFromPanelItem.setEnabled(folder != null && folder.getFolderData().getFolderCode() != 0);
		controller.getMenus().emptyTrashItem.setVisible(folder != null && controller.isFolderActionAvailable(folder));
		controller.getMenus().newFolderItem.setEnabled(controller.getUser().getUserCode() == serviceHost.getGlobalPool().getUserIDCode());
		controller.getMenus().newSearchFolderItem.setEnabled(controller.getUser().getUserCode() == serviceHost.getGlobalPool().getUserIDCode());
		controller.getMenus().deleteFolderItem.setEnabled(folder != null);
		controller.getMenus().editFolderItem.setEnabled(folder != null && (folder.getFolderData().getFolderCode() != 0 || folder.getFolderData().getType() == 1000));
		controller.getMenus().showFolderPopup(event);
	}
	public void mousePressed(MouseEvent event) {
		showContextMenu(event);
	}
	public void mouseReleased(MouseEvent event) {
		showContextMenu(event);
	}
	public void mouseClicked(MouseEvent event) {
	}
	public void mouseEntered(MouseEvent event) {
	}
	public void mouseExited(MouseEvent event) {
	}
	public void actionPerformed(ActionEvent event) {
		FolderNode folder = folderFor((AbstractButton) event.getSource());
		if (folder == null) {
			return;
		}
		folderTree.selectNode(folder);
	}
	/**
	 * Finds the button's position among the components and returns the folder at that index, or
	 * null when the button is not a child.
	 */
	private FolderNode folderFor(AbstractButton button) {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] == button) {
				return (FolderNode)buttonFolders.get(i);
			}
		}
		return null;
	}
	public void dragEnter(DropTargetDragEvent event) {
		dragOver(event);
	}
	public void dragOver(DropTargetDragEvent event) {
		// Only message drags and folder drags go further; anything else is rejected at once.
		if (!(serviceHost.getDragObject() instanceof FileDragTransferable) && !(serviceHost.getDragObject() instanceof FolderDragObject)) {
			event.rejectDrag();
			return;
		}
		// Drop action 1 is DnDConstants.ACTION_COPY; any other action is shown with the move
		// cursor.
		int copy = event.getDropAction() == 1 ? 1 : 0;
		DragTransferBase dragObject = (DragTransferBase) serviceHost.getDragObject();
		AbstractButton button = (AbstractButton) ((DropTarget) event.getSource()).getComponent();
		FolderNode folder = folderFor(button);
		boolean accepted = true;
		// A message drag is accepted only if every non-null message passes the target folder's
		// filter. With three messages where the second fails, the drag is refused. Folder drags
		// are refused here.
		if (dragObject instanceof FileDragTransferable) {
			FileDragTransferable transferable = (FileDragTransferable)dragObject;
			for (int i = 0; i < transferable.messages.length; i++) {
				if (transferable.messages[i] != null && !folder.matchesFilter(transferable.messages[i])) {
					accepted = false;
					break;
				}
			}
		} else {
			accepted = false;
		}
		if (!accepted) {
			button = null;
		}
		// Rollover follows the accepted target: the old hover is cleared and the new button
		// highlighted. When the drag is refused, hover ends up null.
		if (button != hoverButton) {
			clearHover();
			hoverButton = button;
			if (button != null) {
				button.getModel().setRollover(true);
				button.repaint();
			}
		}
		if (button == null) {
			dragObject.setDragCursor(DragSource.DefaultCopyNoDrop);
			event.rejectDrag();
		} else {
			event.acceptDrag(event.getDropAction());
			if (copy != 0) {
				dragObject.setDragCursor(DragSource.DefaultCopyDrop);
			} else {
				dragObject.setDragCursor(DragSource.DefaultMoveDrop);
			}
		}
	}
	public void dragExit(DropTargetEvent event) {
		clearHover();
	}
	public void dropActionChanged(DropTargetDragEvent event) {
	}
	public void drop(DropTargetDropEvent event) {
		// clearHover nulls hoverButton, so the target chosen by dragOver is saved first.
		AbstractButton targetButton = hoverButton;
		try {
			clearHover();
			// Only local drops that carry the message flavor, onto a button that dragOver
			// accepted, are handled.
			if (!event.isLocalTransfer()) {
				DialogUtils.rejectDrop(event);
				return;
			}
			Transferable transferable = event.getTransferable();
			if (targetButton == null || !transferable.isDataFlavorSupported(MessageController.MESSAGE_FLAVOR)) {
				DialogUtils.rejectDrop(event);
				return;
			}
			if (serviceHost.getDragObject() instanceof FileDragTransferable) {
				FolderNode folder = folderFor(targetButton);
				FileDragTransferable dragObject = (FileDragTransferable) serviceHost.getDragObject();
				// Messages move from the controller's current folder to the target, and are copied
				// when the drop action is 1.
				controller.moveMessages(dragObject.messages, controller.getCurrentFolder(), folder, event.getDropAction() == 1);
			}
			event.acceptDrop(event.getDropAction());
			event.getDropTargetContext().dropComplete(true);
		} catch (Throwable e) {
			UVCLogger.log(e,e.toString(),false);
			DialogUtils.rejectDrop(event);
		}
	}
	private void clearHover() {
		if (hoverButton != null) {
			hoverButton.getModel().setRollover(false);
			hoverButton.repaint();
			hoverButton = null;
		}
	}
}
