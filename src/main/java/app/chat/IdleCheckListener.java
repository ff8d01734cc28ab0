/*
 * A timer callback that, while the panel's transport is busy, closes a chat line after ten minutes
 * without activity, or else clears a typing status that has been showing too long.
 */
package app.chat;

import com.uvc.utils.UVCLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

class IdleCheckListener implements ActionListener {
    final ChatLinePanel panel;

    IdleCheckListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        if (!panel.transport.isBusy()) {
            return;
        }

        // Taking the smaller of the two idle times measures from the latest activity on either
        // side. Remote idle of 12 minutes and local idle of 4 minutes gives 4, so the line stays
        // open.
        long remoteIdle = Calendar.getInstance().getTimeInMillis() - panel.lastRemoteTime.getTimeInMillis();
        long localIdle = Calendar.getInstance().getTimeInMillis() - panel.lastLocalTime.getTimeInMillis();

        // close after 10 idle minutes; otherwise clear a status shown for more than 10 seconds
        if (panel.canClose() && Math.min(remoteIdle, localIdle) > 600000L) {
            panel.closeLine(false);
            UVCLogger.log("Closing chatline after being idle for 10 minutes...");
        } else if (panel.typingTimestamp != 0L && System.currentTimeMillis() - panel.typingTimestamp > 10000L) {
            panel.setStatusText((String) null, false);
            // Resetting the timestamp to 0 means the status is cleared once, not on every tick.
            panel.typingTimestamp = 0L;
        }
    }
}
