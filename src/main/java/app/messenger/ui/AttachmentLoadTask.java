/*
 * Loads avatar pictures for a batch of ContactImage entries and turns them into icons. run fills
 * each entry's attachmentBlob. External recipients without a code are first tried through the
 * address book contacts that share their email address. Then one BlobQuery fetches pictures for
 * every entry that has a recipient code. runSwingUpdate builds each icon through
 * AvatarLoader.assignIcon, fires the callbacks, caches loaded icons and drops the entries from the
 * owner's pending batch, locking recentIcons and pendingBatch as AvatarLoader does.
 */
package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BackgroundSwingTask;
import com.uvc.utils.UVCLogger;

import java.util.Arrays;

import store.query.BlobQuery;

class AttachmentLoadTask implements BackgroundSwingTask {
   ContactImage[] entries;
   int recipientType;
   int userCode;
   final AvatarLoader owner;

   AttachmentLoadTask(AvatarLoader owner, ContactImage[] entries, int recipientType, int userCode) {
      this.owner = owner;
      this.entries = entries;
      this.recipientType = recipientType;
      this.userCode = userCode;
   }

   public void run() {
      ContactImage[] batch = this.entries;
      int count = this.entries.length;

      for(int index = 0; index < count; ++index) {
         ContactImage entry = batch[index];
         MessageRecipientData recipient = entry.recipient;
         // external recipients: look the picture up through matching address book contacts
         if(!recipient.isUVCRecipient() && entry.recipientCode == 0 && recipient.getEmailAddress().length() > 0) {
            // Each contact found for the address is tried in turn, queried with its own contact
            // code and user code, until one yields a picture.
            ContactInfoData[] contacts = this.owner.session.getAddressBookModule().getContactDataFromEmail(recipient.getEmailAddress(), true);
            if(contacts != null && contacts.length > 0) {
               for(int contactIndex = 0; contactIndex < contacts.length; ++contactIndex) {
                  ContactImage contactImage = new ContactImage(recipient, contacts[contactIndex].getCode());
                  this.loadBlobs(new ContactImage[]{contactImage}, contacts[contactIndex].getUserCode());
                  // The entry takes the contact's result even when it is null, so it ends holding
                  // the first picture found or null; the break stops at the first hit.
                  entry.attachmentBlob = contactImage.attachmentBlob;
                  if(contactImage.attachmentBlob != null) {
                     break;
                  }
               }
            }
         }
      }

      // The match in loadBlobs skips entries that already hold a blob, and the query leaves out
      // entries whose recipientCode is 0, so pictures found through contacts are kept.
      this.loadBlobs(this.entries, this.userCode);
   }

   /**
    * Returns how many images received a blob; returns 0 when no image has a nonzero code or the
    * query gives no result set.
    */
   private int loadBlobs(ContactImage[] images, int ownerUserCode) {
      int found = 0;
      StringBuilder codes = new StringBuilder();

      // Builds a comma separated code list: codes 12, 0 and 34 give 12,34.
      for(int index = 0; index < images.length; ++index) {
         if(images[index].recipientCode != 0) {
            if(codes.length() > 0) {
               codes.append(',');
            }

            codes.append(images[index].recipientCode);
         }
      }

      if(codes.length() == 0) {
         return 0;
      } else {
         ResultSetInterface rows = (new BlobQuery(0, 1, this.recipientType, codes.toString(), ownerUserCode, this.owner.session)).execute();
         if(rows == null) {
            return 0;
         } else {
            while(rows.moveNext()) {
               try {
                  int column = 0;
                  rows.getLong(column++);
                  // Of the five columns read per row, only the second (the code the picture
                  // belongs to) and the fourth (the picture bytes) are kept; the others are read
                  // and discarded.
                  int blobOwnerCode = rows.getLong(column++);
                  rows.getShort(column++);
                  byte[] blob = rows.getBlob(column++);
                  rows.getShort(column++);

                  for(int index = 0; index < images.length; ++index) {
                     // A row goes to every image with a matching code that has no blob yet, so the
                     // first row for a code wins and repeated codes in the batch all receive it.
                     if(images[index].attachmentBlob == null && images[index].recipientCode != 0 && images[index].recipientCode == blobOwnerCode) {
                        images[index].attachmentBlob = blob;
                        ++found;
                     }
                  }
               } catch (Throwable e) {
                  UVCLogger.log(e, "PROCTYPE_SelectBlobAttachment: " + e, false);
               }
            }

            rows.close();
            return found;
         }
      }
   }

   /**
    * Works from the blobs that run stored: entries without one get the shared default icon from
    * assignIcon.
    */
   public void runSwingUpdate() {
      ContactImage[] batch = this.entries;
      int count = this.entries.length;

      for(int index = 0; index < count; ++index) {
         ContactImage entry = batch[index];
         this.owner.assignIcon(entry);
         if(entry.callback != null) {
            entry.callback.run();
         }
      }

      // recentRecipients and recentIcons are parallel lists guarded by the recentIcons lock; only
      // entries with a loaded picture are cached, newest first, evicting from the end, so with
      // cacheSize 2 and cache [A, B], loading C gives [C, A].
      if(this.owner.cacheSize != 0) {
         synchronized(this.owner.recentIcons) {
            batch = this.entries;
            count = this.entries.length;

            for(int index = 0; index < count; ++index) {
               ContactImage entry = batch[index];
               if(entry.attachmentBlob != null) {
                  if(this.owner.recentRecipients.size() >= this.owner.cacheSize) {
                     this.owner.recentRecipients.removeLast();
                     this.owner.recentIcons.removeLast();
                  }

                  this.owner.recentRecipients.add(0, entry.recipient);
                  this.owner.recentIcons.add(0, entry.icon);
               }
            }
         }
      }

      if(this.owner.batching) {
         synchronized(this.owner.pendingBatch) {
            // removeAll matches through ContactImage.equals, that is by recipient, so these
            // recipients stop counting as pending and can be queued again.
            this.owner.pendingBatch.removeAll(Arrays.asList(this.entries));
         }
      }

   }
}
