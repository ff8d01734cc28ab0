package app.messenger;

import com.uvc.ui.BackgroundTask;

import app.im.ChatGroup;
import app.im.MessageRecord;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

class ContactLoadTask implements BackgroundTask {
   private ArrayList pending;
   final AppController panel;

   ContactLoadTask(AppController panel) {
      this.panel = panel;
   }

   /**
    * Loads pending messages in the background. runSwingUpdate then writes them into the matching
    * chat-group contacts.
    */
   public void run() {
      this.pending = ChatGroup.loadPendingMessages(this.panel.application, 0);
   }

   public void runSwingUpdate() {
      Enumeration nodes = this.panel.rootNode.preorderEnumeration();

      // The tree walk stops once every pending record has been placed.
      while(nodes.hasMoreElements() && this.pending.size() > 0) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
         if(node.getUserObject() instanceof Contact) {
            Contact contact = (Contact)node.getUserObject();
            if(contact.getIconSet() instanceof ChatGroup && contact.isStatusDisplayed() && !contact.isDetailsLoaded()) {
               // Stepping i back after a removal keeps the record shifted into slot i from being
               // skipped. Each record goes only to the first matching contact.
               for(int i = 0; i < this.pending.size(); ++i) {
                  MessageRecord record = (MessageRecord)this.pending.get(i);
                  if(record.getFolderId() == contact.getUserId()) {
                     record.writeRecord(contact, this.panel.settings.displayOptions);
                     this.pending.remove(i);
                     --i;
                  }
               }

               // Sorted even when no record matched.
               contact.sortEntries();
            }
         }
      }

   }
}
