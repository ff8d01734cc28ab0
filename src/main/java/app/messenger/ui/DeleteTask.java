/*
 * Deletes the items tagged in the history dialog on a background thread, then closes the dialog on
 * the Swing thread. In message mode, tagged rows are split by their extra flags and deleted
 * through two different paths. In chatline mode, the tagged ids go to one remote procedure as a
 * comma-separated list. After a deletion, the user session is notified with update code 100 for
 * the current user.
 */
package app.messenger.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import app.data.MessageQuery;

import java.util.ArrayList;

class DeleteTask implements BackgroundTask
{
    final MessageHistoryDialog owner;
    /**
     * Tagged messages with nonzero extra flags; runSwingUpdate checks this list to decide whether
     * the main message list needs a refresh.
     */
    ArrayList remainingItems;

    DeleteTask(MessageHistoryDialog owner)
        { this.owner = owner; remainingItems = new ArrayList(); }

    /**
     * Runs after run(). The refresh happens only when main-frame deletions took place, and the
     * dialog is closed either way.
     */
    public void runSwingUpdate()
    {
        if (!remainingItems.isEmpty())
            owner.mainFrame.refreshMessages();

        owner.closeDialog(false);
    }

    public void run()
    {
        if (owner.historyType == 0) {
            //split tagged messages by their flags
            ArrayList personalToDelete = new ArrayList();

            for (int i=0; i<owner.historyTable.getRowCount(); i++) {
                MessageHistoryRow row = (MessageHistoryRow)owner.tableModel.rowAt(i);

                if (row.selected) {
                    // Rows with no extra flags go through the direct message query; every other
                    // tagged row is handed to the main frame's own delete logic.
                    if (row.extraFlags==0)
                        personalToDelete.add(row.message);
                    else
                        remainingItems.add(row.message);
                }
            }

            if (!personalToDelete.isEmpty())
                MessageQuery.deleteMessages(owner.globalPool, 1,
                        (MessageData[])personalToDelete.toArray(new MessageData[personalToDelete.size()]), true);

            if (!remainingItems.isEmpty())
                owner.mainFrame.deleteMessages( owner.globalPool,
                    (MessageData[])remainingItems.toArray(new MessageData[remainingItems.size()]), false, null);

            owner.userSession.notifyUpdate
                ( 100, owner.globalPool.getUserIDCode(), false);
        } else {
            StringBuilder sidString = new StringBuilder();

            //collect the ids of the tagged chatlines
            for (int i=0; i<owner.historyTable.getRowCount(); i++) {
                ChatlineRow item = (ChatlineRow)owner.tableModel.rowAt(i);

                if (item.tagged) {
                    // The comma goes before every id but the first, so ids 12 and 15 give "12,15".
                    if (sidString.length() > 0)
                        sidString.append(',');
                    sidString.append(item.chatlineId);
                }
            }

            // When no chatline is tagged, nothing is sent and no update is announced.
            if (sidString.length() > 0) {
                RemoteProcedureInterface procedure =
                    owner.globalPool.getRemoteProcedure("GV_DeleteChatlineHistory_320", 3, null);
                procedure.setParamValue(0, (short)0);
                procedure.setParamValue(1, sidString.toString());
                // The third parameter passes the separator, matching the one used to join the ids.
                procedure.setParamValue(2, ',');
                procedure.executeSql(2);
                procedure.close();

                owner.userSession.notifyUpdate
                    ( 100, owner.globalPool.getUserIDCode(), false );
            }
        }
    }
}
