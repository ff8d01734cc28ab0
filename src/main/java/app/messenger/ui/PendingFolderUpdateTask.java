/*
 * Takes up to batchSize messages from the controller's shared pending list while holding that
 * list's lock, then clears the list. Outside the lock, it fetches recipients folder by folder in
 * the background, and runSwingUpdate repaints the grid.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;

/**
 * passes the pending messages to the message table, grouped by folder,
 * does nothing if there are no pending messages
 */
class PendingFolderUpdateTask implements BackgroundTask {
    final MessageController panel;
    ArrayList batch;

    PendingFolderUpdateTask(MessageController panel) {
        this.panel = panel;
        batch = new ArrayList(Math.min(panel.pendingMessages.size(), panel.batchSize));
    }

    @Override
    public void run() {
        synchronized (panel.pendingMessages) {
            // With more pending than batchSize, only the last batchSize are taken, and clear()
            // discards the rest. For example, 120 pending with batchSize 50 takes items 70 to 119.
            if (panel.pendingMessages.size() > panel.batchSize) {
                batch.addAll(panel.pendingMessages.subList(panel.pendingMessages.size() - panel.batchSize, panel.pendingMessages.size()));
            } else {
                batch.addAll(panel.pendingMessages);
            }
            panel.pendingMessages.clear();
        }
        while (batch.size() > 0) {
            //process folder by folder
            GroupFolderData f = ((MessageData)batch.get(0)).getFolder();
            ArrayList b = new ArrayList(batch.size());
            for(MessageData m : (ArrayList<MessageData>)batch) {
                // Folders are grouped by object identity, not equality. Each pass removes one
                // whole group, so the loop ends.
                if (m.getFolder() == f) {
                    b.add(m);
                }
            }
            batch.removeAll(b);
            panel.messageTable.fetchRecipients(f, b);
        }
    }

    @Override
    public void runSwingUpdate() {
        panel.messageGrid.repaint();
    }

}
