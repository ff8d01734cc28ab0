package app.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Abstract action connected with chat tabs
 *
 * <p>
 * Title: Client
 * </p>
 *
 */
class ChatTabAction extends AbstractAction {
    final ChatWindow window;

    ChatTabAction(ChatWindow window) {
        super();
        this.window = window;
    }

    /**
     * Close the conversation of the tab given by the event id
     *
     * @param e
     *            event of this action
     */
    public void actionPerformed(ActionEvent e) {
        // The event id carries the index of the tab whose close button was pressed, not an AWT
        // event type.
        ChatLinePanel linePanel = (ChatLinePanel) window.tabbedPane.getComponentAt(e
                .getID());
        linePanel.closeChat();
    }

}
