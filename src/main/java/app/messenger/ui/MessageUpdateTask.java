/*
 * When the edit succeeded, marks the last operation as not undoable, copies the result's flags,
 * follow-up date and note into the controller's instance of the message, and reapplies the flags.
 * It then repaints the message's table row, the current message view and any open window for it. A
 * failed result changes nothing.
 */
package app.messenger.ui;

import shared.EditResult;
import com.uvc.services.WindowInterface;

/**
 * applies a successful edit result to the message and refreshes its views
 */
class MessageUpdateTask implements Runnable {
    final MessageController panel;
    final EditResult result;
    final MessageData message;

    MessageUpdateTask(MessageController panel, EditResult result, MessageData message) {
        this.panel = panel;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        if (result.isSuccess()) {
            panel.application.getUndoManager().setLastOperationNotUndoableEdit();
            //folders and other fields may be updated
            MessageData m = panel.resolveMessage(message);
            m.editFlags = result.getFlags();
            m.setFollowUpDate(result.getDueDate());
            m.followUpNote = result.getItem();
            panel.applyEditFlags(m, m.editFlags);
            if (panel.currentFolder.acceptsFilter(m)) {
                // The row is repainted only when the current folder accepts the message and the
                // message is found in the rows; -1 means it was not found.
                int index = MessageController.indexOf(panel.messageTable.getRows(), m);
                if (index != -1) {
                    panel.messageTable.fireTableRowsUpdated(index, index);
                }
            }
            if (m == panel.currentMessage) {
                panel.refreshCurrentMessage(true);
            }
            WindowInterface w = panel.findWindow(m);
            if (w != null) {
                ((MessageDetailPanel)w.getDetailPanel()).updateFollowUpRow(m);
            }
        }
    }

}
