/*
 * A Swing action that switches the given chat window to its next tab each time it fires.
 */
package app.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FrameActionHandler extends AbstractAction {
    final ChatWindow frame;
    private Object payload;

    FrameActionHandler(ChatWindow frame, Object payload) {
        super();
        this.frame = frame;
        this.payload = payload;
    }

    public void actionPerformed(ActionEvent event) {
        frame.selectNextTab();
    }
}
