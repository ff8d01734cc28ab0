/*
 * Finds a recipient's contact and opens it, or adds the address to the address book when there is
 * none. run, meant for a background thread, looks up contacts by email only when no contact code
 * is known. runSwingUpdate then offers the contact to the module item handlers, or falls back to
 * addToAddressBook.
 */
package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ModuleItemData;
import com.uvc.module.ModuleItemInterface;
import com.uvc.ui.BackgroundTask;

class RecipientLookupTask implements BackgroundTask {
   int userCode;
   int contactCode;
   final RecipientAction action;

   RecipientLookupTask(RecipientAction action) {
      this.action = action;
      this.userCode = action.recipient.getUserCode();
      this.contactCode = action.recipient.getContactCode();
   }

   public void run() {
      if(this.contactCode == 0) {
         ContactInfoData[] contacts = this.action.context.getAddressBookModule().getContactDataFromEmail(this.action.recipient.getEmailAddress(), true);
         if(contacts != null && contacts.length > 0) {
            // The first matching contact supplies both codes.
            this.userCode = contacts[0].getUserCode();
            this.contactCode = contacts[0].getCode();
         }
      }

   }

   public void runSwingUpdate() {
      // A contact code still zero means the lookup found nothing.
      if(this.contactCode == 0) {
         this.action.addToAddressBook();
      } else {
         ModuleItemInterface[] handlers = this.action.context.getModuleItemHandlers(0);

         // stops at the first handler that opens the contact
         for(int index = 0; index < handlers.length && !handlers[index].openItem(new ModuleItemData(this.userCode, this.userCode, 0, this.contactCode, 0), null); ++index) {
         }
      }

   }
}
