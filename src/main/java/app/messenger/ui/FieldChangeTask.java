/*
 * When the selection values are dirty, compares them index by index with the original strings and,
 * at the first non-null value that differs, schedules a single refresh of the messages with the
 * new values and 150; null entries count as unchanged.
 */
package app.messenger.ui;

import shared.SelectionValues;

/**
 * schedules a refresh when any of the values differs from the original
 */
class FieldChangeTask implements Runnable {
    final MessageController panel;
    final SelectionValues values;
    final String[] original;
    final MessageData[] messages;

    FieldChangeTask(MessageController panel, SelectionValues values, String[] original, MessageData[] messages) {
        this.panel = panel;
        this.values = values;
        this.original = original;
        this.messages = messages;
    }

    @Override
    public void run() {
        if (!values.isDirty()) {
            return;
        }
        String copy[] = values.getValues();
        for (int i = 0; i < copy.length; i++) {
            // original needs at least as many entries as the current values, or this index goes
            // out of range.
            if (copy[i] != null && !copy[i].equals(original[i])) {
                panel.scheduleRefresh(messages, copy, 150);
                return;
            }
        }
    }

    
}
