/*
 * Tree node for one mail folder that wraps its GroupFolderData, keeps five message counters and a
 * softly held list of message rows. It decides which messages belong to it and which may be moved
 * into it. addItem and removeItem keep the counters in step with the list, touching only the
 * unread counter when no list is held, while setCounts overwrites them directly. resolveChildren
 * turns the FilterRule's link text into FolderNodes. Static icons per folder type are loaded
 * together on the first iconFor call.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

import rules.FilterRule;

public final class FolderNode extends IconTreeNode implements Comparable {
   private GroupFolderData folderData;
   /**
    * Holds linkedFolders, the text resolveChildren parses; null means no links.
    */
   FilterRule folderLinks;
   private int total;
   private int unread;
   private int flagged;
   private int draft;
   private int draftUnread;
   /**
    * Set through setSortOrder; compareTo does not read it and orders by folder data instead.
    */
   int sortOrder;
   private long lastUpdated = 0L;
   /**
    * Null or a SoftReference to the row list, so the list may be cleared under memory pressure and
    * getItems then returns null.
    */
   private Object items = null;
   /**
    * Cleared by setItems and set by fireLoaded; setItems also clears stale.
    */
   boolean loaded = false;
   boolean stale = false;
   /** Set once the recipients of the listed messages were read (all of them, or changes only). */
   boolean recipientsFetched = false;
   boolean deltaFetched = false;
   /** Set once the recipients were read for a display, not only for marking read. */
   boolean updated = false;
   /** The code of the message to select when the folder is listed again; 0 for none. */
   int code = 0;
   /**
    * All fourteen icons are loaded together; a null moveIcon tells iconFor that loading has not
    * happened yet.
    */
   static ImageIcon moveIcon;
   static ImageIcon inboxIcon;
   static ImageIcon outboxIcon;
   static ImageIcon sentIcon;
   static ImageIcon draftsIcon;
   static ImageIcon templatesIcon;
   static ImageIcon trashIcon;
   static ImageIcon folderIcon20;
   static ImageIcon inboxIcon20;
   static ImageIcon outboxIcon20;
   static ImageIcon sentIcon20;
   static ImageIcon draftsIcon20;
   static ImageIcon templatesIcon20;
   static ImageIcon trashIcon20;

   public FolderNode(GroupFolderData folderData) {
      this.folderData = folderData;
      this.total = 0;
      this.unread = 0;
      this.flagged = 0;
      this.draft = 0;
      this.draftUnread = 0;
      this.sortOrder = 0;
   }

   public boolean acceptsFilter(MessageData message) {
      // The message must belong to this folder's owner; messages of kind 5 fit only the folder
      // with code 0 and type 5.
      if(this.getFolderData().getUserCode() != message.getFolderUserCode()) {
         return false;
      } else if(message.getFolderKind() == 5) {
         if(this.getFolderData().getFolderCode() == 0 && this.getFolderData().getType() == 5) {
            return true;
         }

         return false;
      } else if(this.getFolderData().getFolderCode() == message.getFolderCode() && (this.getFolderData().getFolderCode() != 0 || this.getFolderData().getType() == message.getFolderKind())) {
         return true;
      } else {
         return false;
      }
   }

   /** Marks the list as loaded, after a loader filled it. */
   void fireLoaded() {
      this.loaded = true;
   }

   public ArrayList getItems() {
      // Returns null when no list was set or the soft reference was cleared, so callers must treat
      // null as no list held.
      return this.items instanceof SoftReference?(ArrayList)((SoftReference)this.items).get():(ArrayList)this.items;
   }

   public long getLastUpdated() {
      return this.lastUpdated;
   }

   public void touch() {
      this.lastUpdated = System.currentTimeMillis();
   }

   /**
    * Any new list, even null, resets stale and loaded; only a non-null list updates lastUpdated.
    */
   public void setItems(ArrayList newItems) {
      this.stale = false;
      this.loaded = false;
      if(newItems == null) {
         this.items = newItems;
      } else {
         this.items = new SoftReference(newItems);
         this.touch();
      }

   }

   public boolean addItem(MessageRowStyle row) {
      ArrayList list = this.getItems();
      if(list == null) {
         // With no list held, only the unread counter moves, for unread messages that are not
         // isFlagged, and false is returned.
         if(row.message.isUnread() && !row.message.isFlagged()) {
            ++this.unread;
         }

         return false;
      } else {
         list.add(row);
         ++this.total;
         // With a list held, flagged counts pending messages with statusFlags 0, draft counts
         // isFlagged ones and draftUnread those also unread; an unread isFlagged message raises
         // total, unread, draft and draftUnread by one each.
         if(row.message.isPending() && row.message.statusFlags == 0) {
            ++this.flagged;
         }

         if(row.message.isUnread()) {
            ++this.unread;
         }

         if(row.message.isFlagged()) {
            ++this.draft;
            if(row.message.isUnread()) {
               ++this.draftUnread;
            }
         }

         // True when the row is pending or unread.
         return row.message.isPending() || row.message.isUnread();
      }
   }

   boolean removeItem(MessageRowStyle row) {
      ArrayList list = this.getItems();
      if(list == null) {
         // Mirrors addItem, with each decrement guarded so a counter never drops below zero.
         if(this.unread > 0 && row.message.isUnread() && !row.message.isFlagged()) {
            --this.unread;
         }

         return false;
      } else {
         // Removal finds the row by equals.
         list.remove(row);
         if(this.total > 0) {
            --this.total;
         }

         if(this.flagged > 0 && row.message.isPending() && row.message.statusFlags == 0) {
            --this.flagged;
         }

         if(this.unread > 0 && row.message.isUnread()) {
            --this.unread;
         }

         if(this.draft > 0 && row.message.isFlagged()) {
            --this.draft;
         }

         if(this.draftUnread > 0 && row.message.isFlagged() && row.message.isUnread()) {
            --this.draftUnread;
         }

         return row.message.isPending() || row.message.isUnread();
      }
   }

   FolderNode[] resolveChildren(ArrayList folders) {
      if(this.folderLinks == null) {
         return new FolderNode[0];
      } else {
         // entries are comma separated, each as userCode_type_folderCode
         String[] links = StringUtils.split(this.folderLinks.linkedFolders, ',');
         // One slot per link, so the array may hold nulls: a link with fewer than three parts, or
         // with no matching folder, leaves its slot null, as the second slot does for 7_0_0,bad.
         FolderNode[] resolved = new FolderNode[links.length];
         nextLink:
         for(int index = 0; index < resolved.length; ++index) {
            String[] parts = StringUtils.split(links[index], '_');
            if(parts.length >= 3) {
               // Unparsable numbers become 0.
               int linkUserCode = NumberUtils.parseInt(parts[0], 0);
               int linkType = NumberUtils.parseInt(parts[1], 0);
               int linkFolderCode = NumberUtils.parseInt(parts[2], 0);
               Iterator iterator = folders.iterator();

               FolderNode candidate;
               // Takes the first folder whose user code, folder code and type all match; when the
               // iterator runs out, the labeled continue moves on to the next link.
               do {
                  if(!iterator.hasNext()) {
                     continue nextLink;
                  }

                  candidate = (FolderNode)iterator.next();
               } while(candidate.getFolderData().getUserCode() != linkUserCode || candidate.getFolderData().getFolderCode() != linkFolderCode || candidate.getFolderData().getType() != linkType);

               resolved[index] = candidate;
            }
         }

         return resolved;
      }
   }

   static void loadIcons(Class resourceClass) {
      moveIcon = new ImageIcon(resourceClass.getResource("/Icons/MoveToFolder16.png"));
      inboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Inbox16.png"));
      outboxIcon = new ImageIcon(resourceClass.getResource("/Icons/Outbox16.png"));
      sentIcon = new ImageIcon(resourceClass.getResource("/Icons/SentItems16.png"));
      draftsIcon = new ImageIcon(resourceClass.getResource("/Icons/Drafts16.png"));
      templatesIcon = new ImageIcon(resourceClass.getResource("/Icons/Templates16.png"));
      trashIcon = new ImageIcon(resourceClass.getResource("/Icons/Garbage16.png"));
      folderIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Folder20.png"));
      inboxIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Inbox20.png"));
      outboxIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Outbox20.png"));
      sentIcon20 = new ImageIcon(resourceClass.getResource("/Icons/SentItems20.png"));
      draftsIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Drafts20.png"));
      templatesIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Templates20.png"));
      trashIcon20 = new ImageIcon(resourceClass.getResource("/Icons/Garbage20.png"));
   }

   public static ImageIcon iconFor(Class resourceClass, int type, boolean large) {
      // The first call loads every icon through resourceClass; later calls ignore it.
      if(moveIcon == null) {
         loadIcons(resourceClass);
      }

      // Types 0 to 5 each have their own icon; any other type gets folderIcon20 when large and
      // moveIcon when small, so type 9 small gives moveIcon.
      if(large) {
         if(type == 0) {
            return inboxIcon20;
         } else if(type == 1) {
            return outboxIcon20;
         } else if(type == 2) {
            return sentIcon20;
         } else if(type == 3) {
            return draftsIcon20;
         } else if(type == 4) {
            return templatesIcon20;
         } else {
            return type == 5?trashIcon20:folderIcon20;
         }
      } else if(type == 0) {
         return inboxIcon;
      } else if(type == 1) {
         return outboxIcon;
      } else if(type == 2) {
         return sentIcon;
      } else if(type == 3) {
         return draftsIcon;
      } else if(type == 4) {
         return templatesIcon;
      } else {
         return type == 5?trashIcon:moveIcon;
      }
   }

   boolean matchesFilter(MessageData message) {
      // Says whether the message may be moved or copied into this folder; FolderChooserDialog
      // rejects a target if any message fails. It always refuses messages of another owner, IMAP
      // inbox messages aimed at the folder with code 0 and type 0, and any folder with bit 64 set
      // in its flags.
      if(this.folderData.getUserCode() != message.getFolderUserCode()) {
         return false;
      } else if(message.getFolder().isIMAPInboxFolder() && this.folderData.getFolderCode() == 0 && this.folderData.getType() == 0) {
         return false;
      } else if((this.folderData.getBitflags() & 64) > 0) {
         return false;
      } else if(message.getFolderCode() != 0 && message.getFolderKind() != 5 && message.getFolderCode() == this.folderData.getFolderCode()) {
         return false;
      } else if(message.getFolderKind() == 1) {
         return this.folderData.getType() == 5;
      } else if(this.folderData.getFolderCode() == 0) {
         if(this.folderData.getType() != 1 && this.folderData.getType() != 1000) {
            // Type 0 takes messages from another sender, and types 2, 3 and 4 take the owner's own
            // messages whose statusFlags masked with 768 equal 0, 512 and 768, so flags 0x300 fit
            // only type 4; each case also needs a nonzero folder code or kind 5.
            if(this.folderData.getType() == 0) {
               return (message.getFolderCode() != 0 || message.getFolderKind() == 5) && message.getSrcUserIDCode() != this.folderData.getUserCode();
            } else if(this.folderData.getType() == 2) {
               return (message.getFolderCode() != 0 || message.getFolderKind() == 5) && message.getSrcUserIDCode() == this.folderData.getUserCode() && (message.statusFlags & 768) == 0;
            } else if(this.folderData.getType() == 3) {
               return (message.getFolderCode() != 0 || message.getFolderKind() == 5) && message.getSrcUserIDCode() == this.folderData.getUserCode() && (message.statusFlags & 768) == 512;
            } else if(this.folderData.getType() == 4) {
               return (message.getFolderCode() != 0 || message.getFolderKind() == 5) && message.getSrcUserIDCode() == this.folderData.getUserCode() && (message.statusFlags & 768) == 768;
            } else {
               // Type 5 takes any message not already of kind 5; every other type accepts.
               return this.folderData.getType() == 5?message.getFolderKind() != 5:true;
            }
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   // -1 leaves the corresponding counter unchanged
   void setCounts(int total, int unread, int flagged, int draft, int draftUnread) {
      if(total != -1) {
         this.total = total;
      }

      if(unread != -1) {
         this.unread = unread;
      }

      if(flagged != -1) {
         this.flagged = flagged;
      }

      if(draft != -1) {
         this.draft = draft;
      }

      if(draftUnread != -1) {
         this.draftUnread = draftUnread;
      }

   }

   public int getTotal() {
      return this.total;
   }

   public int getUnread() {
      return this.unread;
   }

   public int getFlagged() {
      return this.flagged;
   }

   int getDraft() {
      return this.draft;
   }

   public int getDraftUnread() {
      return this.draftUnread;
   }

   int getNonDraftUnread() {
      // Clamped at 0: unread 3 with draftUnread 5 gives 0, which can occur after removeItem lowers
      // only unread while no list is held.
      return this.unread - this.draftUnread < 0?0:this.unread - this.draftUnread;
   }

   public GroupFolderData getFolderData() {
      return this.folderData;
   }

   void setSortOrder(int sortOrder) {
      this.sortOrder = sortOrder;
   }

   @Override
   public Icon getIcon() {
      return this.folderData.getIcon();
   }

   /**
    * Ignores tree and selection; the label is the folder data's text.
    */
   public String getTreeLabel(JTree tree, boolean selected) {
      return this.folderData.toString();
   }

   @Override
   public String toString() {
      return this.folderData.toString();
   }

   public int compareTo(Object other) {
      // A non-FolderNode argument compares as equal; otherwise the order follows
      // GroupFolderData.compareTo.
      return !(other instanceof FolderNode)?0:this.folderData.compareTo(((FolderNode)other).folderData);
   }

   @Override
   public Object getUserObject() {
      // Returns the node itself, so code reading the user object receives the FolderNode rather
      // than its GroupFolderData.
      return this;
   }
}
