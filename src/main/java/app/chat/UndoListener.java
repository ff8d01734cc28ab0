/*
 * Feeds every undoable edit to the panel's undo manager and refreshes the host's undo and redo
 * items after each change.
 */
package app.chat;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

class UndoListener implements UndoableEditListener {
    final ChatLinePanel panel;

    public UndoListener(ChatLinePanel panel) {
        this.panel = panel;
        // die discards every edit held so far, so undo history starts empty for this listener.
        panel.undoManager.die();
        panel.chatHost.updateUndoRedoItems();
    }

    public void undoableEditHappened(UndoableEditEvent event) {
        event.getEdit();
        panel.undoManager.addEdit(event.getEdit());
        panel.chatHost.updateUndoRedoItems();
    }
}
