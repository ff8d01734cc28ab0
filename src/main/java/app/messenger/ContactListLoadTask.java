package app.messenger;

import com.uvc.CompletionCallback;
import com.uvc.data.UserGroupData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import app.data.ContactListQuery;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import app.im.SortEntry;
import security.cipher.MessageCipher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Builds one node per account row in the background, with category children. On the UI thread it
 * then replaces the tree and the id maps. groups, mappings and entries start null and are read
 * only after the wait in run.
 */
class ContactListLoadTask implements BackgroundTask {
   UserGroupMappingData[] mappings;
   UserGroupData[] groups;
   final ArrayList contacts;
   ArrayList entries;
   CompletionCallback waiter;
   final AppController panel;

   ContactListLoadTask(AppController panel, ArrayList contacts) {
      this.panel = panel;
      this.contacts = contacts;
      this.entries = null;
      this.mappings = null;
      this.waiter = new CompletionCallback();
   }

   public void run() {
      // Started before the query so it runs alongside it.
      this.panel.application.getThreadPool().invokeInBackground(new ConnectTask(this));
      // Holds the last non-zero presence of a native group row seen so far. IM clients created
      // before that row get 0.
      short defaultPresence = 0;
      // Set once any external account passes the enable checks. It gates the settings loader
      // below.
      int accountsStarted = 0;
      boolean accountsEnabled = !this.panel.settings.imAccountsDisabled;
      ContactListQuery query = new ContactListQuery(5, 0, 0, 0, this.panel.application);
      ResultSetInterface resultSet = query.execute();
      if(resultSet != null) {
         while(resultSet.moveNext()) {
            try {
               // Columns are code, name, presence, account type, credentials and server. Type 0 is
               // a native group and any other type is an external IM account.
               int code = resultSet.getLong(0);
               String name = resultSet.getString(1);
               short presence = resultSet.getShort(2);
               short accountType = resultSet.getShort(3);
               String credentials = resultSet.getString(4);
               String server = resultSet.getString(5);
               if(accountType != 0) {
                  // Credentials starting with "V01" are decrypted with the user code. Others are
                  // used as stored.
                  if(credentials.startsWith("V01")) {
                     credentials = MessageCipher.decrypt(credentials, this.panel.userCode, 0, 2);
                  }

                  if(accountsEnabled && !this.panel.client.isWorkingOffline() && !this.panel.application.isSandboxRestricted()) {
                     accountsStarted = 1;
                     AbstractIMClient client = (AbstractIMClient)this.panel.accountMap.get(name);
                     // A client is rebuilt on a forced reload or when a known one is disconnected.
                     // If the name has no client and no reload is forced, none is made and no node
                     // is added.
                     if(this.panel.forceReload || client != null && !client.isConnected()) {
                        if(client != null) {
                           client.reset();
                        }

                        client = AbstractIMClient.createClient(this.getClass(), accountType);
                        // Type 2 clients with a max length under 320 are rejected with a warning
                        // and get no node.
                        if(client != null && accountType == 2 && client.getMaxLength() < 320) {
                           DialogUtils.showMessage(this.panel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AIMPluginVersionWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
                           client = null;
                        }

                        if(client != null) {
                           int port = 0;
                           // Splits a server like "host:5190" into host and port. A missing or
                           // unparsable port stays 0.
                           if(server != null && server.length() > 0) {
                              String[] parts = StringUtils.split(server, ':');
                              server = parts[0];
                              if(parts.length > 1) {
                                 port = NumberUtils.parseInt(parts[1], 0);
                              }
                           }

                           client.initialize(this.panel.frame, server, port, name, credentials, defaultPresence, "", this.panel, this.panel.eventSink, this.panel.application);
                           client.loadIcons(this.panel.iconProps, this.panel.defaultIcons, this.panel.iconStyle, this.panel.iconObserver);
                           // Stored under the account name so the next load can reuse or reset it.
                           this.panel.accountMap.put(name, client);
                        }
                     }

                     if(client != null) {
                        Contact contact = new Contact(0, name, name, "", 51, client);
                        ContactTreeNode node = new ContactTreeNode(contact, AppController.accountColor);
                        this.contacts.add(node);
                     }
                  }
               } else {
                  ChatGroup group = new ChatGroup(this.panel.client, this.panel.userCode, code, name, this.panel.settings, presence, "", this.panel, this.panel.eventSink);
                  String profile = "";
                  int index;
                  if((index = name.indexOf("@home.uvc")) != -1) {
                     profile = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Home_Profile");
                     name = name.substring(0, index);
                  } else if((index = name.indexOf("@work.uvc")) != -1) {
                     profile = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Work_Profile");
                     name = name.substring(0, index);
                  } else if((index = name.indexOf(".uvc")) != -1) {
                     name = name.substring(0, index);
                     int at = name.lastIndexOf(64);
                     if(at != -1) {
                        profile = name.substring(at + 1) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Profile");
                        name = name.substring(0, at);
                     }
                  }

                  if(profile.length() > 0) {
                     group.setDisplayName(name + " - " + profile);
                  } else {
                     group.setDisplayName(name);
                  }

                  // The first native group seen becomes the default, and only if none is set yet.
                  if(this.panel.defaultGroup == null) {
                     this.panel.defaultGroup = group;
                  }

                  group.loadIcons(this.panel.iconProps, this.panel.defaultIcons, this.panel.iconStyle, this.panel.iconObserver);
                  Contact contact = new Contact(code, this.panel.settings.accountKind, name, profile, presence, group);
                  ContactTreeNode node = new ContactTreeNode(contact, AppController.accountColor);
                  this.contacts.add(node);
                  if(presence != 0) {
                     defaultPresence = presence;
                  }
               }
            } catch (Throwable t) {
               // A failed row is logged and skipped, and the remaining rows are still read.
               UVCLogger.logException(t, null, true);
            }
         }

         resultSet.close();
      }

      this.panel.pendingNodes.clear();
      if(accountsStarted != 0) {
         // The settings loader runs only if an external account was started.
         this.panel.application.getThreadPool().invokeInBackground(new ContactSettingsLoader(this));
      }

      // Waits at most 45 seconds. After a timeout the fields may still be null, and null groups
      // select the Online/Offline layout below.
      this.waiter.waitFor(45000);
      if(this.entries == null) {
         this.entries = new ArrayList();
      }

      Iterator iterator = this.contacts.iterator();

      while(iterator.hasNext()) {
         ContactTreeNode node = (ContactTreeNode)iterator.next();
         Contact contact = (Contact)node.getUserObject();
         // Only nodes with a non-zero source id get children here.
         if(contact.getSourceId() != 0) {
            if(this.groups != null) {
               boolean hasGroups = false;

               // One category per group whose profile code matches. A default category is always
               // added last, with a different label when other categories exist.
               for(int i = 0; i < this.groups.length; ++i) {
                  if(this.groups[i].getUVProfileCode() == contact.getSourceId()) {
                     Contact category = new Contact(Integer.toString(this.groups[i].getCode()), this.groups[i].toString(), 6, 0, this.groups[i].getIndexOffset(), null);
                     category.setIconSet(contact.getIconSet());
                     node.add(new ContactTreeNode(category, AppController.categoryColor));
                     hasGroups = true;
                  }
               }

               String defaultName = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DefaultContactCategory");
               if(hasGroups) {
                  defaultName = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DefaultContactCategory2");
               }

               Contact defaultCategory = new Contact("", defaultName, 6, 0, 0, contact.getIconSet());
               node.add(new ContactTreeNode(defaultCategory, AppController.categoryColor));
            } else {
               // Without group data the node gets Online (kind 0) and Offline (kind 1) children.
               ContactTreeNode onlineNode = new ContactTreeNode(new Contact(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Online"), 0, contact.getIconSet()), null);
               ContactTreeNode offlineNode = new ContactTreeNode(new Contact(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Offline"), 1, contact.getIconSet()), null);
               node.add(onlineNode);
               node.add(offlineNode);
            }

            // Every such node gets a waiting-approval child (kind 2). runSwingUpdate removes it
            // from chat groups when nothing is waiting.
            Contact waiting = new Contact(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Waiting_approval"), 2, contact.getIconSet());
            node.add(new ContactTreeNode(waiting, Color.gray));
         }
      }

      // Cleared only after a full load, so the next load reuses connected clients.
      this.panel.forceReload = false;
   }

   public void runSwingUpdate() {
      try {
         // The tree is rebuilt from contacts. The body sits in a try so the timer restart and
         // cursor resets below always run.
         this.panel.refreshView(0, 0, false);
         this.panel.rootNode.removeAllChildren();
         this.panel.optionsPanel.applyStatusItem.setSelected(this.panel.properties.getInt(null, "ApplyToAll", 1) == 1);
         this.panel.optionsPanel.showPicturesItem.setSelected(Contact.useDefaultIcons);
         Iterator iterator = this.contacts.iterator();

         while(iterator.hasNext()) {
            ContactTreeNode node = (ContactTreeNode)iterator.next();
            Contact contact = (Contact)node.getUserObject();
            // Non-chat accounts are added as built.
            if(!(contact.getIconSet() instanceof ChatGroup)) {
               this.panel.rootNode.add(node);
               continue;
            }

            // Offline chat groups are marked with status 51 and red.
            if(this.panel.client.isWorkingOffline()) {
               contact.getIconSet().setStatus(51, "");
               node.setNodeColor(Color.red);
               contact.updateStatus(51, -1);
            }

            ((ChatGroup)contact.getIconSet()).populate(node, this.entries);
            if(!this.panel.client.isWorkingOffline()) {
               ((ChatGroup)contact.getIconSet()).requestStatus(0);
            }

            int waitingCount = 0;
            // When online, status 3 entries awaiting approval open a popup unless suppressed, and
            // status 2 entries are counted. Offline the count stays 0, so the waiting node is
            // removed.
            if(!this.panel.client.isWorkingOffline()) {
               Iterator entryIterator = this.entries.iterator();

               while(entryIterator.hasNext()) {
                  SortEntry entry = (SortEntry)entryIterator.next();
                  if(entry.getItem().getStatus() == 3 && entry.getItem().getApprovalState() == 1 && entry.getItem().getIconSet() == contact.getIconSet() && !this.panel.settings.suppressApprovalPopups) {
                     AppController.createMessageForContact(this.panel, entry.getItem()).setVisible(true);
                     continue;
                  }

                  if(entry.getItem().getStatus() == 2 && entry.getItem().getIconSet() == contact.getIconSet()) {
                     ++waitingCount;
                  }
               }
            }

            if(waitingCount == 0) {
               node.remove(this.panel.findChildNode(node, 2, null));
            }

            this.panel.rootNode.add(node);
         }

         this.panel.treeModel.reload(this.panel.rootNode);
         // The published data and both maps are replaced together under one lock.
         synchronized(this.panel.contactsById) {
            this.panel.mappingData = this.mappings;
            this.panel.groupData = this.groups;
            this.panel.contactsById.clear();
            this.panel.pendingChats.clear();
            Iterator entryIterator = this.entries.iterator();

            while(entryIterator.hasNext()) {
               SortEntry entry = (SortEntry)entryIterator.next();
               boolean known = true;
               // An entry without an icon set gets the chat group for its index. A group created
               // here marks the entry as unknown.
               if(entry.getItem().getIconSet() == null) {
                  ChatGroup group = (ChatGroup)this.panel.accountMap.get(Integer.toString(entry.getIndex()));
                  if(group == null) {
                     group = new ChatGroup(this.panel.client, this.panel.userCode, entry.getIndex(), "", this.panel.settings, 0, "", this.panel, this.panel.eventSink);
                     this.panel.accountMap.put(Integer.toString(entry.getIndex()), group);
                     known = false;
                  }

                  entry.getItem().setIconSet(group);
               }

               // Status 3 entries go into pendingChats once each and never into contactsById.
               if(entry.getItem().getStatus() == 3) {
                  if(!this.panel.pendingChats.contains(entry.getItem())) {
                     this.panel.pendingChats.add(entry.getItem());
                  }
                  continue;
               }

               // An entry of a newly created group does not replace an existing id. Otherwise
               // later entries overwrite earlier ones.
               if(!known && this.panel.contactsById.get(entry.getItem().getUserId()) != null) {
                  continue;
               }

               this.panel.contactsById.put(entry.getItem().getUserId(), entry.getItem());
            }
         }

         iterator = this.contacts.iterator();

         // Nodes are updated only after the maps are filled.
         while(iterator.hasNext()) {
            ContactTreeNode node = (ContactTreeNode)iterator.next();
            if(((Contact)node.getUserObject()).getIconSet() instanceof ChatGroup) {
               this.panel.updateContactNode(node);
            }
         }

         // Disconnected external clients are cleared, and connected ones get auto-reconnect.
         for(AbstractIMClient client : (Collection<AbstractIMClient>)(Collection)this.panel.accountMap.values()) {
            if(!(client instanceof ChatGroup)) {
               if(!client.isConnected()) {
                  client.clearState();
               } else {
                  client.setAutoReconnect(true);
               }
            }
         }

         this.panel.tree.setSelectionRow(0);
      } catch (Throwable t) {
         UVCLogger.logException(t, null, true);
      }

      // Runs even when the rebuild failed.
      this.panel.refreshTimer.restart();
      this.panel.updateMenus();
      this.panel.setCursor(null);
      this.panel.frame.setCursor(null);
   }
}
