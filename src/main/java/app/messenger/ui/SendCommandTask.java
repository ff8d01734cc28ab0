/*
 * Wraps the text in a new TrustedSource whose other fields are zero and saves it through
 * MessageRuleQuery on the calling thread; the save's outcome is not checked.
 */
package app.messenger.ui;

import app.data.MessageRuleQuery;

/**
 * saves the given text as a new TaskRequest
 */
class SendCommandTask implements Runnable {
    final MessageController panel;
    final String text;

    SendCommandTask(MessageController panel, String text) {
        this.panel = panel;
        this.text = text;
    }

    @Override
    public void run() {
        TrustedSource task = new TrustedSource(0, 0, 0, 0, text, 0);
        MessageRuleQuery.saveTrustedSource(task, panel.application);
    }

    
}
