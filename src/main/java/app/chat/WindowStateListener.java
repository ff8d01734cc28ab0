package app.chat;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards window activation, deactivation and close requests to the chat window, which keeps its
 * active flag and menu bar in step with them.
 */
class WindowStateListener extends WindowAdapter {
    final ChatWindow window;

    WindowStateListener(ChatWindow window) {
        super();
        this.window = window;
    }

    /**
     * This method is invoked when the Window is set to be the active Window
     *
     * @param e
     *            event description
     */
    @Override
    public void windowActivated(WindowEvent e) {
        window.onActivated(e);
    }

    /**
     * This method is invoked when the user attempts to close the Window from the Window's system menu
     *
     * @param e
     *            event description
     */
    @Override
    public void windowClosing(WindowEvent e) {
        window.onWindowClosing(e);
    }

    /**
     * This method is invoked when the Window is no longer the active Window
     *
     * @param e
     *            event description
     */
    @Override
    public void windowDeactivated(WindowEvent e) {
        window.onDeactivated(e);
    }
}
