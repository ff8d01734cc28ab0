/*
 * Releases the panel's spell checker from the input pane. Nulling the field afterwards makes any
 * further run do nothing.
 */
package app.chat;

class DisposeTask implements Runnable {
    final ChatLinePanel panel;

    DisposeTask(ChatLinePanel panel) {
        this.panel = panel;
    }

    public void run() {
        if (panel.spellChecker != null) {
            panel.spellChecker.dispose(panel.inputPane);
            panel.spellChecker = null;
        }
    }
}
