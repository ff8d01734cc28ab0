/*
 * A chat output text pane with line wrapping that can jump to the end of the panel's output
 * document, either at once or queued on the Swing event thread through its own run method. It also
 * reports whether the panel's vertical scroll bar sits near the bottom. It filters ordinary scroll
 * requests so that only a changed, non-empty selection moves the view.
 */
package app.chat;

import com.uvc.ui.HtmlUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.SwingUtilities;

class AutoScrollTextPane extends HtmlUtils implements Runnable {
    final ChatLinePanel panel;
    private boolean scrolling = false;
    private int selectionStart;
    private int selectionEnd;

    AutoScrollTextPane(ChatLinePanel panel) {
        super();
        this.panel = panel;
        setWrapping(true);
    }

    boolean isAtBottom() {
        BoundedRangeModel model = panel.chatScroll.getVerticalScrollBar().getModel();
        // The value counts as at the bottom within 20 pixels of its largest reachable position;
        // with maximum 1000 and extent 300, any value above 680 returns true.
        if (model.getValue() > model.getMaximum() - model.getExtent() - 20) {
            return true;
        }
        return false;
    }

    void scrollToEnd() {
        try {
            scrolling = true;
            // This calls the superclass method directly, because the override below would drop the
            // request whenever nothing is selected. It asks for the view rectangle at the
            // document's length, which is the position after the last character. Any exception is
            // logged rather than thrown.
            super.scrollRectToVisible(modelToView(panel.outputDocument.getLength()));
            scrolling = false;
        } catch (Throwable e) {
            UVCLogger.logError(e, "ChatLinePanel: " + e, false);
        }
    }

    void scheduleScroll() {
        // Queues run on the event dispatch thread behind the events already waiting, instead of
        // scrolling on the calling thread.
        SwingUtilities.invokeLater(this);
    }

    public void run() {
        scrollToEnd();
    }

    // only scrolls when a non-empty selection has changed
    @Override
    public void scrollRectToVisible(Rectangle rectangle) {
        if (getSelectionStart() == getSelectionEnd()) {
            return;
        }

        // The last scrolled bounds are kept in selectionStart and selectionEnd, which start at 0.
        // A first selection 5..9 scrolls, a repeat of 5..9 is ignored, and 5..12 scrolls again.
        if (getSelectionStart() != selectionStart || getSelectionEnd() != selectionEnd) {
            selectionStart = getSelectionStart();
            selectionEnd = getSelectionEnd();
            super.scrollRectToVisible(rectangle);
        }
    }
}
