/*
 * Refills the detach button's popup menu through the header panel each time the menu button fires,
 * using the popup that comes as the event source.
 */
package app.chat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

class DetachMenuListener implements ActionListener {
    final WindowHeaderPanel headerPanel;
    final ChatWindow frame;

    DetachMenuListener(WindowHeaderPanel header, ChatWindow frame) {
        headerPanel = header;
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent event) {
        headerPanel.populateMenu((JPopupMenu) event.getSource());
    }
}
