/*
 * Forwards mouse presses and releases on the history table's scroll pane to the dialog, which
 * shows the tag popup menu when the event is a popup trigger.
 */
package app.messenger.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupListener extends MouseAdapter
{
    final MessageHistoryDialog owner;

    PopupListener(MessageHistoryDialog owner)
        { this.owner = owner; }

    public void mousePressed(MouseEvent mouseevt)
        { owner.onPressPopup(mouseevt); }
    public void mouseReleased(MouseEvent mouseevt)
        { owner.onReleasePopup(mouseevt); }
}
