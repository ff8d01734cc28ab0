/*
 * Runs in the background: counts the message's recipients that are UVC users other than the
 * signed-in one and are not known to be at online status 51, waits a random time scaled by that
 * count, then syncs the message from one day back and passes it to processMessages. When the
 * computer is not shared and the message has flag 0x1000, it also updates the message and
 * downloads its attachments. runSwingUpdate then refreshes the message's row on the UI thread.
 */
package app.messenger.ui;

import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.utils.SystemUtils;
import app.data.MessageQuery;
import com.uvc.ui.BackgroundTask;
import client.attachment.AttachmentDownloader;

import java.util.Calendar;
import java.util.Random;

/**
 * waits for a random interval that grows with the number of other recipients,
 * then syncs the message and processes it
 */
class DelayedSendTask implements BackgroundTask {
    final MessageController panel;
    final MessageData message;

    DelayedSendTask(MessageController panel, MessageData message) {
        this.panel = panel;
        this.message = message;
    }

    @Override
    public void run() {
        MessageRecipientData[] recipientsArr = message.getRecipients();
        if (recipientsArr == null) {
            // An empty array lets the loop below run without a null check.
            recipientsArr = new MessageRecipientData[0];
        }
        // Starts at 1, so count > 1 means at least one recipient matched.
        int count = 1;
        for (MessageRecipientData j : recipientsArr) {
            if (j.isUVCRecipient() && j.getUserCode() != panel.session.getUserIDCode()) {
                UserAvailabilityData a1 = panel.application.getMessengerModule().getUserAvailability(j.getUserCode(), 0, null);
                // A missing availability record counts the same as any status other than 51.
                if (a1 == null || a1.getOnlineStatus() != 51) {
                    count++;
                }
            }
        }
        if (count > 1) { //wait for some interval
            // Example: three matching recipients give count 4 and 8000, or 20000 with flag 0x1000
            // on a non-shared computer; the value is capped at 300000, and the actual wait is
            // drawn from 0 up to that value.
            int delay = 2000 * count;
            if (!panel.settings.isSharedComputer() && (message.getMessageFlags() & 0x1000) > 0) {
                delay = 5000 * count;
            }
            delay = Math.min(300000, delay);
            delay = new Random().nextInt(delay);
            // If sleep returns false, the task ends without syncing or processing the message.
            if (!SystemUtils.sleep(delay)) {
                return;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        MessageQuery.sync(panel.session.getUserIDCode(), panel.settings.getSettingValue(), panel.application, 
            new MessageData[]{message}, cal.getTime(), true, false, false, 0, null);
        panel.processMessages(new MessageData[]{message}, panel.defaultFolder);
        if (!panel.settings.isSharedComputer() && (message.getMessageFlags() & 0x1000) > 0) {
            panel.updateMessage(message, null);
            AttachmentDownloader.download(panel.application,
                    message.getFileAttachments(), panel.settings.attachmentFolder, 60);
        }
    }

    @Override
    public void runSwingUpdate() {
        panel.refreshRow(message);
    }


}
