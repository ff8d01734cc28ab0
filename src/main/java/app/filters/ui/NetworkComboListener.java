/*
 * Forwards every action event of the network combo box to NewImAccountDialog.onNetworkChanged,
 * which updates the server field.
 */
package app.filters.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NetworkComboListener implements ActionListener
{
   final NewImAccountDialog dialog;
   
   NetworkComboListener(NewImAccountDialog dialog)
   {
      super();
      
      this.dialog = dialog;
   }
   
   public void actionPerformed(ActionEvent event)
   {
      dialog.onNetworkChanged(event);
   }
}
