/*
 * Hands out avatar icons for message recipients, either from a recent cache or by running an
 * AttachmentLoadTask on the session's thread pool. scheduleIconLoad answers a cache hit at once
 * and posts the callback through SwingUtilities.invokeLater. Otherwise it starts a load
 * immediately or after a delay. With batching on, delayed requests collect in pendingBatch and one
 * task is rescheduled for the whole batch. The task calls back into assignIcon and updates the
 * cache lists and pendingBatch, which it shares with this class under the locks on recentIcons and
 * pendingBatch.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.ui.icon.AvatarIcon;
import com.uvc.ui.image.IconScaler;
import com.uvc.utils.LookUtils;

import java.awt.Image;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class AvatarLoader {
   private Image icon = null;
   private AvatarIcon iconHolder = null;
   private int iconSize = 48;
   ClientSession session;
   /**
    * The most recently scheduled delayed load; scheduling a new one cancels this one first.
    */
   private ScheduledFuture pendingLoad;
   /**
    * 0 disables the recent cache: both cache lists are then null and every cache access is
    * skipped.
    */
   int cacheSize;
   final LinkedList recentRecipients;
   final LinkedList recentIcons;
   final ArrayList pendingBatch = new ArrayList(20);
   boolean batching;
   /**
    * When the first image of the current batch was queued; a batch older than 1000 ms is run at
    * once.
    */
   private long batchStart = 0L;

   public AvatarLoader(int iconSize, int cacheSize, boolean batching, ClientSession session) {
      this.iconSize = iconSize;
      this.cacheSize = cacheSize;
      this.batching = batching;
      this.session = session;
      this.icon = (new ImageIcon(this.getClass().getResource("/Icons/ArtisticMan32.png"))).getImage();
      // Small sizes shrink the default image to iconSize - 6 square, so 24 gives 18 by 18; larger
      // sizes keep the image as loaded, while the icon is iconSize + 2 in every case.
      if(iconSize <= 32) {
         this.icon = IconScaler.scale(this.icon, iconSize - 6, iconSize - 6, true);
      }

      this.iconHolder = new AvatarIcon(this.icon, iconSize + 2, AvatarIcon.DEFAULT_STYLE, true);
      this.recentRecipients = cacheSize != 0?new LinkedList():null;
      this.recentIcons = cacheSize != 0?new LinkedList():null;
   }

   public void clearCache() {
      if(this.cacheSize != 0) {
         // recentIcons is the lock for both parallel cache lists, here and in AttachmentLoadTask.
         synchronized(this.recentIcons) {
            this.recentRecipients.clear();
            this.recentIcons.clear();
         }
      }
   }

   /**
    * Cancels the load that is scheduled and drops the batch waiting for it.
    */
   public void cancelAll() {
      synchronized(this.pendingBatch) {
         if(this.pendingLoad != null) {
            // cancel(false) does not interrupt a task that has already started.
            this.pendingLoad.cancel(false);
            this.pendingLoad = null;
         }

         this.pendingBatch.clear();
      }
   }

   /**
    * True only for the shared default icon, so a caller can tell the default from a loaded
    * picture.
    */
   public boolean ownsIcon(AvatarIcon candidate) {
      return candidate == this.iconHolder;
   }

   public AvatarIcon getDefaultIcon() {
      // The style is set on every call so the one shared icon follows the current look.
      this.iconHolder.setStyle(LookUtils.isPlainLook()?null:AvatarIcon.DEFAULT_STYLE);
      return this.iconHolder;
   }

   public void loadIcon(ContactImage image, Runnable callback) {
      this.scheduleIconLoad(image, 0L, callback);
   }

   public void scheduleIconLoad(ContactImage image, long delay, Runnable callback) {
      // The callback travels on the image and runs either through ContactImage.run on a cache hit
      // or in the task's runSwingUpdate.
      image.callback = callback;
      // A cache miss breaks out of this block to the load code below; a hit returns inside it.
      cacheLookup: {
         if(this.cacheSize != 0) {
            synchronized(this.recentIcons) {
               // A hit moves to the front of both lists, leaving the least recently used entry at
               // the end, where AttachmentLoadTask evicts.
               int index = this.recentRecipients.indexOf(image.recipient);
               if(index == -1) {
                  break cacheLookup;
               }

               AvatarIcon cachedIcon = (AvatarIcon)this.recentIcons.get(index);
               // move the cache hit to the front
               if(index != 0) {
                  this.recentRecipients.remove(index);
                  this.recentIcons.remove(index);
                  this.recentRecipients.add(0, image.recipient);
                  this.recentIcons.add(0, cachedIcon);
               }

               image.icon = cachedIcon;
               if(callback != null) {
                  // The icon is set at once, and the callback, if any, runs later on the event
                  // thread; no load is started.
                  SwingUtilities.invokeLater(image);
               }
            }

            return;
         }
      }

      // Disconnected without local caching, nothing is loaded and the callback is not run.
      if(this.session.getGlobalPool().isDisconnected() && !this.session.getGlobalPool().isLocalCachingEnabled()) {
         return;
      }

      // UVC recipients use type 15 with the session's own user code, others use type 0 with the
      // recipient's user code; both go to BlobQuery.
      int recipientType = image.recipient.isUVCRecipient()?15:0;
      int userCode = image.recipient.isUVCRecipient()?this.session.getGlobalPool().getUserIDCode():image.recipient.getUserCode();
      if(delay != 0L && this.batching) {
         synchronized(this.pendingBatch) {
            // A repeat of a recipient already pending is ignored, since equals compares
            // recipients.
            if(this.pendingBatch.contains(image)) {
               return;
            } else {
               if(this.pendingBatch.isEmpty()) {
                  this.batchStart = System.currentTimeMillis();
               }

               this.pendingBatch.add(image);
               // Each new image cancels the scheduled task and schedules a new one holding a copy
               // of the whole batch, so the delay restarts; the type and user code of the image
               // just added serve the whole batch.
               if(this.pendingLoad != null) {
                  this.pendingLoad.cancel(false);
               }

               AttachmentLoadTask task = new AttachmentLoadTask(this, (ContactImage[])this.pendingBatch.toArray(new ContactImage[this.pendingBatch.size()]), recipientType, userCode);
               // a batch older than a second is loaded at once instead of being postponed again
               if(this.pendingBatch.size() > 1 && System.currentTimeMillis() - this.batchStart > 1000L) {
                  // The batch stays in pendingBatch until runSwingUpdate removes the loaded
                  // entries, and the clock restarts for images added meanwhile.
                  this.batchStart = System.currentTimeMillis();
                  this.session.getThreadPool().invokeInBackground(task);
               } else {
                  this.pendingLoad = this.session.getThreadPool().schedule(task, delay);
               }

               return;
            }
         }
      }

      if(delay != 0L) {
         // Without batching, a newer delayed request replaces an older one that has not started,
         // so of two quick delayed calls only the second loads.
         if(this.pendingLoad != null) {
            this.pendingLoad.cancel(false);
         }

         this.pendingLoad = this.session.getThreadPool().schedule(new AttachmentLoadTask(this, new ContactImage[]{image}, recipientType, userCode), delay);
      } else {
         // Without a delay the load starts at once and any scheduled load is left alone.
         this.session.getThreadPool().invokeInBackground(new AttachmentLoadTask(this, new ContactImage[]{image}, recipientType, userCode));
      }

   }

   public AvatarIcon assignIcon(ContactImage image) {
      // Without picture bytes the shared default icon is used; otherwise the bytes are decoded,
      // scaled to iconSize square and wrapped in a new icon two pixels larger.
      if(image.attachmentBlob == null) {
         image.icon = this.getDefaultIcon();
      } else {
         Image scaled = (new ImageIcon(image.attachmentBlob)).getImage();
         scaled = IconScaler.scale(scaled, this.iconSize, this.iconSize, true);
         image.icon = new AvatarIcon(scaled, this.iconSize + 2, LookUtils.isPlainLook()?null:AvatarIcon.DEFAULT_STYLE, false);
      }

      return image.icon;
   }
}
