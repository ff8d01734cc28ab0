package app.messenger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactActionListener implements ActionListener {
   final GroupPanel panel;

   ContactActionListener(GroupPanel panel) {
      this.panel = panel;
   }

   /**
    * Only these four action commands are handled and any other is ignored. The visibility toggles
    * pass only a flag, and the other two pass the event on.
    */
   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if(command == "BeVisibleAction")
         this.panel.controller.setOnlineVisible(true);
      else if(command == "BeInvisibleAction")
         this.panel.controller.setOnlineVisible(false);
      else if(command == "EditAccessRightsAction")
         this.panel.controller.editAccessRights(event);
      else if(command == "SendAddressBookAction")
         this.panel.controller.sendAddressBook(event);
   }
}
