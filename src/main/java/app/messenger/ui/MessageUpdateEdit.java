/*
 * Saves a message's flag value as an activity record in the background, then applies it to the
 * view as an undoable edit. The constructor optionally sets the wait cursor, and run performs the
 * save. runSwingUpdate clears the cursor and, only after a successful save, records the undo
 * entry, refreshes the message and updates its flags. undo and redo schedule fresh instances that
 * do not record undo.
 */
package app.messenger.ui;

import activity.ActivityOrigin;
import common.activity.ActivityLogger;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Updates the flag status of a message on the server and refreshes it in the view. Undoable.
 */
class MessageUpdateEdit extends AbstractUndoableEdit implements BackgroundTask {

    private MessageData message;
    private int flagValue;
    private ActivityOrigin flagSource;
    private boolean recordUndo;
    private boolean showBusy;
    /**
     * Written by the background save and read by runSwingUpdate.
     */
    private boolean succeeded = false;
    final MessageController owner;

    MessageUpdateEdit(final MessageController owner, MessageData message, int flagValue, ActivityOrigin flagSource, boolean recordUndo, boolean showBusy) {
        this.owner = owner;
        this.message = message;
        this.flagValue = flagValue;
        this.flagSource = flagSource;
        this.recordUndo = recordUndo;
        this.showBusy = showBusy;

        if (this.showBusy) {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public void run() {
        setFlag();
    }

    private boolean setFlag() {
        // Any nonzero return from saveActivity counts as success.
        this.succeeded = ActivityLogger.saveActivity(owner.globalPool, 1, 0, 100,
            message.getDBCode(), flagValue,
            message.followUpNote, message.getFollowUpDate(), this.flagSource,
            message.getFolderUserCode()) != 0;

        return this.succeeded;
    }

    public void runSwingUpdate() {
        if (this.showBusy) {
            owner.setCursor(null);
        }

        if (!this.succeeded) {
            return;
        }

        // Only successful saves become undoable.
        if (recordUndo) {
            owner.application.getUndoManager().addEdit(this);
        }
        // relay the new message flag
        owner.refreshMessage(message, false, false);
        //update the local copy with the correct flag
        owner.updateMessageFlags(message, flagValue);
    }

    @Override
    public void undo() {
        super.undo();
        // Any positive flag becomes 0, and 0 or below becomes 1, saved with a new ActivityOrigin.
        // Example: flag 2 undoes to 0.
        owner.application.getThreadPool().invokeInBackground(new MessageUpdateEdit(owner, message, (flagValue > 0 ? 0 : 1), new ActivityOrigin(), false, showBusy));
    }

    @Override
    public void redo() {
        super.redo();
        // Saves the original flag again. recordUndo=false keeps the redo from adding a new undo entry.
        owner.application.getThreadPool().invokeInBackground(new MessageUpdateEdit(owner, message, flagValue, flagSource, false, showBusy));
    }

    @Override
    public String getPresentationName() {
        String presentationName = "";

        presentationName = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Update") + " \"" + this.message.toString() + "\"";

        // shorten the name if necessary
        if (presentationName.length() > 50) { // truncate to 50 characters
            // Example: a 58-character name becomes its first 50 characters plus "...".
            presentationName = presentationName.substring(0, 50) + "...";
        }
        return presentationName;
    }
}
