package app.messenger;

import com.uvc.gui.dialog.RequestDialog;

import app.im.ChatGroup;

class StatusUpdateTask implements Runnable {
   final RequestDialog status;
   final ContactPermissionsPanel options;
   final ChatGroup contact;
   final String address;
   final int port;
   final AppController panel;

   StatusUpdateTask(AppController panel, RequestDialog status, ContactPermissionsPanel options, ChatGroup contact, String address, int port) {
      this.panel = panel;
      this.status = status;
      this.options = options;
      this.contact = contact;
      this.address = address;
      this.port = port;
   }

   /**
    * Acts only if the dialog was accepted. The two options are independent and may both apply.
    */
   public void run() {
      if(this.status.isAccepted()) {
         if(this.options.getAddToContactList()) {
            this.panel.addRequestingUser(this.contact, this.address, true);
         }

         if(this.options.getFullAccess()) {
            this.contact.removeContact(Integer.toString(this.port), this.address);
            Contact buddy = this.panel.findContact(this.port);
            if(buddy != null) {
               // Keeps only the low 8 bits of the current status code.
               buddy.updateStatus(buddy.statusCode & 255, 3);
            }
         }
      }

   }
}
