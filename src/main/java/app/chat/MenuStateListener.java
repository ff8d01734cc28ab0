/*
 * Refreshes which File and Actions menu items are enabled each time either menu opens, based on
 * the selected conversation's current service. The Edit menu has no such listener, and cancel and
 * deselect events do nothing.
 */
package app.chat;

import app.im.ChatGroup;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Used to listen to menu state changes, to adapt chat menu contents
 *
 * <p>
 * Title: Client
 * </p>
 *
 */
class MenuStateListener implements MenuListener {
    final ChatWindow window;

    MenuStateListener(ChatWindow window) {
        this.window = window;
    }

    public void menuCanceled(MenuEvent e) {
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuSelected(MenuEvent e) {
        if (e.getSource() == window.fileMenu) {
            window.sendFileMenuItem.setEnabled(window.getSelectedConversation().getCurrentService().supportsPresence());
        } else if (e.getSource() == window.actionsMenu) {
            window.inviteMenuItem
            .setEnabled(
                    (window.getSelectedConversation().getCurrentService().isReady()));
            // Broadcast needs both application support and a current service that is a ChatGroup.
            window.broadcastMenuItem.setEnabled(window.app.isBroadcastSupported() && window.getSelectedConversation().getCurrentService() instanceof ChatGroup);
        }
    }
}
