/*
 * An action button embedded in the detail text for a folder's progress action. Pressing it records
 * it as the owner's hoveredButton and notes the time, which lets showDetails leave the text alone
 * for that account for a while. Releasing it clears the owner's reference.
 */
package app.sendrecv;

import com.uvc.ui.ActionButton;

import java.awt.event.MouseEvent;

import javax.swing.Action;

class HoverButton extends ActionButton {
  AccountEntry account;
  final SendRecvSummaryPanel owner;
  long lastPressTime = 0;
  
  HoverButton(SendRecvSummaryPanel owner, 
              Action hoverAction, 
              AccountEntry account) {
    super(hoverAction);
    this.owner = owner;
    this.account = account;
  }
  
  boolean isRecentlyPressedFor(AccountEntry account) {
    // The same entry object must match and the last press must be under 4000 ms old, so a press at
    // 0 ms still counts at 3999 ms.
    if (this.account == account
          && System.currentTimeMillis() - lastPressTime < 4000) {
      return true;
    }
    return false;
  }
  
  @Override
  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      owner.hoveredButton = this;
      lastPressTime = System.currentTimeMillis();
    }
    else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      owner.hoveredButton = null;
    }
  }

}
