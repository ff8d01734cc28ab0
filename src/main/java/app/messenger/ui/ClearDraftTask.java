/*
 * Sends the controller's pending text as one command to the realtime server through the messenger
 * module, then sets pendingText to null so the same text is not sent again.
 */
package app.messenger.ui;

import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.MessengerModuleInterface.MessageType;

/**
 * sends the pending text to the realtime server and clears it
 */
class ClearDraftTask implements Runnable {
    final MessageController panel;

    ClearDraftTask(MessageController panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.application.getMessengerModule().sendMessageCmd(309370,
                150, MessageType.REALTIMESERVER,
                MessageStatus.DEFAULT, "", panel.pendingText, null, 0, true);
        panel.pendingText = null;
    }
    
    
}
