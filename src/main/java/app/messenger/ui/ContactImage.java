/*
 * Pairs a message recipient with the code used to look up its picture, and carries the loaded
 * bytes, the resulting icon and the callback fired once the icon is set.
 */
package app.messenger.ui;

import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.icon.AvatarIcon;

public class ContactImage implements Runnable {
   MessageRecipientData recipient;
   int recipientCode;
   Runnable callback;
   public byte[] attachmentBlob;
   public AvatarIcon icon;

   public static ContactImage forUser(int userCode) {
      return of(new MessageRecipientData(0, new UserInfoData(0, userCode, "", "", null, null, 0, null, 0, 0)));
   }

   public static ContactImage of(MessageRecipientData recipient) {
      // UVC recipients use their user code, others their contact code; a code of 0 makes
      // AttachmentLoadTask search by email instead.
      return new ContactImage(recipient, recipient.isUVCRecipient()?recipient.getUserCode():recipient.getContactCode());
   }

   ContactImage(MessageRecipientData recipient, int recipientCode) {
      this.recipient = recipient;
      this.recipientCode = recipientCode;
   }

   @Override
   public boolean equals(Object other) {
      // Equality by recipient lets pendingBatch spot repeats.
      return other == this?true:this.recipient.equals(((ContactImage)other).recipient);
   }

   public void run() {
      if(this.callback != null) {
         this.callback.run();
      }

   }
}
