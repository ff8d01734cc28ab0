package app.messenger;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TreeMouseMotionListener extends MouseMotionAdapter {
   final AppController panel;

   TreeMouseMotionListener(AppController panel) {
      this.panel = panel;
   }

   /**
    * Only plain moves go to the controller. Drags keep the adapter's empty default.
    */
   @Override
   public void mouseMoved(MouseEvent event) {
      this.panel.treeMouseMoved(event);
   }
}
