package app.messenger;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window close listener.
 */
class WindowCloseListener extends WindowAdapter
{
    /** Window to listen for close events */
    final Window window;
    /** Enclosing class */
    final AppController owner;

    WindowCloseListener(final AppController parent, final Window win)
    {
        owner = parent;
        window = win;
    }

    /**
     * Stops listening to the closed window and removes it
     * from the owner's window list.
     *
     * @param e data for the window event (ignored)
     */
    @Override
    public void windowClosed(final WindowEvent e)
    {
        // Detaching itself keeps this listener from running again if the same window is reopened
        // and closed.
        window.removeWindowListener(this);
        // After this, the owner's list no longer holds the closed window.
        owner.windows.remove(window);
    }
}
