/*
 * Polls in the background until the owner's pending response is set, then shows it in a
 * ResponseDialog during the Swing update.
 */
package app.messenger;

import app.messenger.dialogs.ResponseDialog;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

/**
 * Waits for a server response.
 */
class ServerResponseWaiter implements BackgroundTask
{
    /** Enclosing window */
    final AppController owner;

    ServerResponseWaiter(final AppController parent)
    {
        owner = parent;
    }

    //-------------------------------------------------------------------
    // Implementation of the BackgroundTask interface.

    /**
     * Runs the task.
     */

    public void run()
    {
        int timeout = 0;

        // The counter is incremented before each check, so a warning appears on the 101st empty
        // check, after 100 sleeps of 100 ms, about ten seconds.
        while (owner.pendingResponse == null) {
            if (++timeout > 100) {
                // The server is taking too long to respond.
                DialogUtils.showMessage(owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Failed_to_receive_response_from_server"),
                                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
                return;
            }
            // A false result from the sleep ends the wait without a message.
            if (!SystemUtils.sleep(100L)) {
                return;
            }
        }
    }

    public void runSwingUpdate()
    {
        final ResponseDialog panel = new ResponseDialog(owner.mainPanel, false, owner.pendingResponse);
        // The dialog is placed on the glass pane parent that the desktop extensions provide for
        // the owner.
        panel.show(owner.host.getDesktopExtensions().getGlassPaneParent(owner), false);
    }
}
