/*
 * Carries out the user's approval or denial of a request shown by RequestDisplayTask. It relies on
 * the owner fields that task set: subjectText, flags, calendar and status. run first sends the
 * reply through sendApprovalRequest. On approval, it walks the comma-separated ids in subjectText
 * and calls stored procedures for each one: contacts are copied for command 100, and calendar
 * entries are deleted and/or copied for 101 to 105. runSwingUpdate then sends the sender a saved
 * message made of a header, the displayed request text and any comments, and marks the request
 * handled.
 */
package app.messenger.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

import java.util.Date;

import javax.swing.text.Document;

/**
 * Handles a user's reply when asked to approve an appointment or a contact request.
 */
class RequestResponseTask implements BackgroundTask {

    final MessageDetailPane owner;
    final boolean denied; // True if the request is denied - False if the request is accepted.
    final String comments; // If denied with comments, then the text is saved here.

    RequestResponseTask(final MessageDetailPane owner,
                        final boolean denyRequest,
                        final String replyText)
    {
        this.owner = owner;
        denied = denyRequest;
        comments = replyText;
    }

    /**
     *  Run the query as a background task.
     */
    public void run() {
        // Reply to the message
        MessageDetailPane.sendApprovalRequest(owner.globalPool, owner.message, denied);

        if (!denied) {
            if (owner.message.getCmd() == 100) {
                int p, pi = 0;
                RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure(
                    "GV_CopyAddressBookContact_301", 5, null); // $NON-NLS$
                // Walks subjectText as comma-separated ids. For "12,34": p=0 and pi=2 give "12",
                // then pi becomes 3. Next, p=3 and pi=-1 give "34", and pi++ turns -1 into 0,
                // which ends the loop. A single id with no comma runs exactly once.
                do {
                    String item;
                    p = pi;
                    pi = owner.subjectText.indexOf(',', p);
                    if (pi == -1)
                        item = owner.subjectText.substring(p);
                    else
                        item = owner.subjectText.substring(p, pi);
                    rp.setParamValue(0, (short)1);
                    rp.setParamValue(1, owner.message.getDBCode());
                    rp.setParamValue(2, Integer.parseInt(item));
                    rp.setParamValue(3, owner.message.getFolderUserCode());
                    rp.setParamValue(4, (short)-1);
                    rp.executeSql(2);
                    pi++;
                } while (pi != 0);
                rp.close();
            } else if (owner.message.getCmd() == 101 ||
                       owner.message.getCmd() == 102 ||
                       owner.message.getCmd() == 105 ||
                       owner.message.getCmd() == 103 ||
                       owner.message.getCmd() == 104)
            {
                int p, pi = 0;
                RemoteProcedureInterface rpDel = owner.globalPool.getRemoteProcedure(
                    "GV_DeleteUndeleteCalendar_740", 4, null); // $NON-NLS$
                RemoteProcedureInterface rpCopy = owner.globalPool.getRemoteProcedure(
                    "GV_CopyCalendar_550", 11, null); // $NON-NLS$
                do {
                    String item;
                    p = pi;
                    pi = owner.subjectText.indexOf(',', p);
                    if (pi == -1)
                        item = owner.subjectText.substring(p);
                    else
                        item = owner.subjectText.substring(p, pi);
                    if (owner.message.getCmd() == 103 ||
                        owner.message.getCmd() == 104 ||
                        owner.message.getCmd() == 105)
                    {
                        // Mode 5 is used for 104 and 6 for 103 and 105. For 105 the target is
                        // owner.flags, parsed from the "ParentCode:" line, instead of the list
                        // item. The date parameter is the instance calendar, or null when none was
                        // parsed.
                        rpDel.setParamValue(0, owner.message.getCmd() == 104 ? (short)5 : (short)6);
                        if (owner.message.getCmd() == 105)
                            rpDel.setParamValue(1, owner.flags);
                        else
                            rpDel.setParamValue(1, Integer.parseInt(item));
                        rpDel.setParamValue(2, owner.message.getFolderUserCode());
                        rpDel.setParamValue(3, owner.calendar == null ? null : owner.calendar.getTime(), false);

                        rpDel.executeSql(2);
                    }
                    // For 105 each id is first deleted above and then copied here, so the order of
                    // the two blocks matters.
                    if (owner.message.getCmd() == 101 ||
                        owner.message.getCmd() == 102 ||
                        owner.message.getCmd() == 105)
                    {
                        // The first parameter is 1 only for 102. owner.status is the value from
                        // the last row read by RequestDisplayTask.run.
                        rpCopy.setParamValue(0, owner.message.getCmd() == 102 ? (short)1 : (short)0);
                        rpCopy.setParamValue(1, owner.message.getDBCode());
                        rpCopy.setParamValue(2, Integer.parseInt(item));
                        rpCopy.setParamValue(3, owner.status);
                        rpCopy.setParamValue(4, owner.message.getFolderUserCode());
                        rpCopy.setParamValue(5, 0);
                        rpCopy.setParamValue(6, (Date)null, false);
                        rpCopy.setParamValue(7, (Date)null, false);
                        rpCopy.setParamValue(8, (Date)null, false);
                        rpCopy.setParamNullValue(9, 3);
                        rpCopy.setParamValue(10, (short)0);
                        rpCopy.executeSql(2);
                    }
                    pi++;
                } while (pi != 0);
                rpCopy.close();
                rpDel.close();
            }
        }
    }

    public void runSwingUpdate() {
        String header;
        if (denied)
            header = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Denied"); // $NON-NLS$
        else
            header = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Approved"); // $NON-NLS$
        Document doc = owner.textPane.getDocument();
        String body = header + '\n';
        try {
            int len = doc.getLength();
            String content = doc.getText(0, len);
            // Cutting the document from the Accept marker removes the buttons from both the shown
            // pane and the quoted body. If the marker is missing, the whole text is quoted.
            int p = content.indexOf("<AcceptButton>"); // $NON-NLS$
            if (p != -1)
                doc.remove(p, len - p);
            body += doc.getText(0, doc.getLength());
        } catch (Throwable ignore) {
        }
        // comments is appended after the quoted request when not null, as when declining with
        // comments through CommentDeclineListener.
        if (comments != null)
            body = body + comments;
        owner.app.getMessengerModule().sendMessageCmd(owner.message.getSrcUserIDCode(), 0,
            MessengerModuleInterface.MessageType.SAVEMESSAGE, MessengerModuleInterface.MessageStatus.DEFAULT,
            header, body, null, 0, true);

        // Marks the message handled with the same denied value that was sent to the server in run.
        owner.messageManager.setRequestHandled(owner.message, denied);
        owner.textPane.setCursor(null);
    }

}
