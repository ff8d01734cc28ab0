/*
 * Turns a period code into a start date, syncs local messages from that date with progress, then
 * fetches new emails through the proxy from the same date and refreshes the view. A failed sync
 * shows a warning dialog instead. The code "AllIMAP" queues a copy of the current folder's rows
 * that have extended flag 8, using the first such message's account and folder, and stops there.
 * runSwingUpdate finishes the progress and clears the frame's cursor.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.ui.progress.SyncProgress;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * syncs the local messages for the chosen period,
 * then syncs the email service
 */
class MailboxSyncTask implements BackgroundTask {
    final MessageController panel;
    final String period;
    final SyncProgress progress;

    MailboxSyncTask(MessageController panel, String period, SyncProgress progress) {
        this.panel = panel;
        this.period = period;
        this.progress = progress;
    }

    @Override
    public void run() {
        Calendar cal = Calendar.getInstance();
        // "1", "2", "3" and "4" go back one, three and six months and one year; any other code
        // leaves cal at the current time. period must not be null.
        if (period.equals("1")) {
            cal.add(Calendar.MONTH, -1);
        } else if (period.equals("2")) {
            cal.add(Calendar.MONTH, -3);
        } else if (period.equals("3")) {
            cal.add(Calendar.MONTH, -6);
        } else if (period.equals("4")) {
            cal.add(Calendar.YEAR, -1);
        } else if (period.equals("5")) {
            // Months count from 0 in GregorianCalendar, so month 1 is the second month of 1980.
            cal = new GregorianCalendar(1980, 1, 1);
        } else if (period.equals("AllIMAP")) {
            // With no rows having flag 8, "AllIMAP" falls through to the normal sync with cal
            // still at the current time.
            ArrayList rows = panel.currentFolder.getItems();
            ArrayList batch = new ArrayList();
            for (MessageRowStyle v : (ArrayList<MessageRowStyle>)rows) {
                if ((v.message.extendedFlags & 8) > 0) {
                    batch.add(v.message);
                }
            }
            if (!batch.isEmpty()) {
                // Every message in the batch is copied using the first message's account and
                // folder.
                EmailAccount account = panel.getAccount((MessageData)batch.get(0));
                if (account == null) {
                    UVCLogger.log(UVCLogger.WARNING, "Email Account not found for message: " + batch.get(0));
                    return;
                }
                MessageData[] results = panel.emailService.queueMessageCopy(account, 
                        ((MessageData)batch.get(0)).getFolder(), (MessageData[])batch.toArray(new MessageData[batch.size()]));
                // The view is refreshed only if the copy returned messages; either way the full
                // sync below is skipped.
                if (results.length > 0) {
                    panel.refreshView();
                }
                return;
            }
        }
        if (!MessageQuery.sync(panel.session.getUserIDCode(), panel.settings.getSettingValue(), panel.application, 
            null, cal.getTime(), false, true, true, (period.equals("5") ? 500 : 0), progress)) {
            DialogUtils.showMessage(Dialogs.getFrameForComponent(panel), 
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Recordset_Command_Failed"),
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 
            2);
        } else if (progress.getMode() != 2) {
            progress.getProgressBar().setValue(50);
            progress.getProgressBar().setMaximum(100);
            panel.emailService.handleNewEmailsUsingUVCProxy(cal.getTime(), 
                    (period.equals("5") ? 500 : 0), progress);
        }
        // Reached after a failed sync as well as a successful one.
        panel.refreshView();
    }

    @Override
    public void runSwingUpdate() {
        progress.finish();
        Dialogs.getFrameForComponent(panel).setCursor(null);
    }

}
