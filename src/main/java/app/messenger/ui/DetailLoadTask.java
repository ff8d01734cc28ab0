/*
 * Loads what the detail panel needs for one selected history row off the Swing thread, then shows
 * it in runSwingUpdate. For a message row, it fills in missing recipients and content, or reloads
 * and opens the message. For a chatline row, it queries the chatline's text and builds a recipient
 * string. The fields detailText and recipients carry the chatline results from run() to
 * runSwingUpdate().
 */
package app.messenger.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.UVCLogger;

class DetailLoadTask implements BackgroundTask
{
    final MessageHistoryDialog owner;
    final Object item;
    /**
     * Set in run() for chatline rows only. detailText stays null when the detail query returns no
     * row or reading it fails.
     */
    String detailText, recipients;

    DetailLoadTask(MessageHistoryDialog owner, Object item)
    {
        this.owner = owner;
        this.item = item;
    }

    public void run()
    {
        if (item instanceof MessageHistoryRow) {
            MessageHistoryRow row = (MessageHistoryRow)item;

            // Rows with no extra flags have their recipients and content loaded on demand; flagged
            // rows are reloaded or opened through the main frame instead.
            if (row.extraFlags == 0) {
                if (row.message.recipients == null)
                    row.message.loadRecipients();

                if (row.message.isContentMissing(0, false))
                    row.message.persistMessage(0, false, true);

            } else if (row.includeInList && row.message.recipients == null) {
                //reload the message before opening it
                MessageData msg = MessageData.loadMessage(owner.mainFrame, row.message.getDBCode(), row.message.getFolderUserCode());

                // When the reload finds nothing, the old message object is kept with an empty body
                // and its recipients loaded, so the panel still has something to show.
                if (msg==null) {
                    //message not found: clear the body and load recipients
                    row.message.setMessageString("", false);
                    row.message.loadRecipients();
                } else {
                    // The reloaded message replaces the row's copy, so later selections of this
                    // row reuse it.
                    row.message = msg;
                    owner.mainFrame.openMessage(row.message, 0, false);
                }
            } else
                owner.mainFrame.openMessage(row.message, 0, false);
        } else {
            //get Chatline details
            ChatlineRow row = (ChatlineRow)item;
            RemoteProcedureInterface procedure;
            procedure = owner.globalPool.getRemoteProcedure
                ("GV_SelectChatlineHistoryDetail_320", 1, null);
            procedure.setParamValue(0, row.chatlineId);
            procedure.executeQuery(true);
            detailText = null;

            // Only the first result row is read.
            if (procedure.moveNext()) {
                try {
                    detailText = procedure.getString(0);
                } catch (Throwable e) {
                    UVCLogger.logException(e, "GV_SelectChatlineHistoryDetail_320: "+e, false); //$NON-NLS-1$
                }
            }

            //reuse the procedure for the recipients query
            procedure.resetRemoteProcedure("GV_SelectRecipients_300", 3, null); //$NON-NLS-1$
            procedure.setParamValue(0, (short)25);
            procedure.setParamValue(1, row.chatlineId);
            procedure.setParamValue(2, owner.globalPool.getUserIDCode());
            procedure.executeQuery(true);

            // The list starts with the current user's display name, and each recipient is appended
            // after a semicolon. A user code of 0 adds the address from column 2, any other code
            // adds the matching name from userList, and a code not found in userList adds nothing.
            // A display name N, one external address a and one listed user L give "N;a;L".
            recipients = owner.userSession.userDisplayName;
            while (procedure.moveNext()) {
                try {
                    int userCode = procedure.getLong(0);
                    String UVAddress = procedure.getString(2);

                    if (userCode==0)
                        recipients += ';'+UVAddress;
                    else
                    for (int i=0; i<owner.userList.length; i++) {
                        if (owner.userList[i].getUserCode() == userCode) {
                            recipients += ';'+owner.userList[i].getPreferredDisplayName();
                            break;
                        }
                    }
                } catch (Throwable e) {
                    UVCLogger.logException(e, "GV_SelectRecipients_300: "+e, false); //$NON-NLS-1$
                }
            }

            procedure.close();
        }
    }

    public void runSwingUpdate()
    {
        if (item instanceof MessageHistoryRow) {
            MessageHistoryRow row = (MessageHistoryRow)item;
            owner.messagePanel.showMessage(row.message);

            // A body that is not cached yet is kept as a cached one.
            if (!row.message.isBodyCached())
                row.message.setMessageString
                    (row.message.getMessageString(0), true);
        } else {
            // Chatline rows show the text and recipients gathered in run() together with the row's
            // send date.
            owner.messagePanel.showHistoryMessage(detailText, recipients,
                                    ((ChatlineRow)item).sentDate, owner.userList);
        }

        // A null cursor clears the wait cursor set before this task was queued, so the panel shows
        // its parent's cursor again.
        owner.setCursor(null);
    }
}
