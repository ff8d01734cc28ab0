/*
 * Forwards check-box item events to MessengerOptionsPanel.onIdleToggled, which enables the idle
 * spinner only while the box is checked.
 */
package app.filters.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class IdleCheckListener implements ItemListener
{
   final MessengerOptionsPanel panel;

   IdleCheckListener(MessengerOptionsPanel panel)
   {
      this.panel = panel;
   }


   @Override
   public void itemStateChanged(ItemEvent event)
   {
      this.panel.onIdleToggled(event);
   }
}
