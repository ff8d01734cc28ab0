/*
 * Swing action for a message recipient. The status constructor picks an action name from the
 * recipient's kind, and actionPerformed dispatches on that name to show a user or contact menu,
 * compose an email, open contact details or add the address to the address book. Menu entries are
 * further RecipientAction instances built with a fixed name. While a menu it opened is showing,
 * the source RecipientChip is flagged popup-visible, and the popup listener clears that flag when
 * the menu hides.
 */
package app.messenger.ui;

import app.messenger.AppController;
import com.uvc.ClientSession;
import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.ContextMenu;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.utils.LocaleUtils;
import common.UserCodes;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class RecipientAction extends AbstractAction implements PopupMenuListener {
   /**
    * Names not listed in actionPerformed make it do nothing.
    */
   private String actionName = "";
   MessageRecipientData recipient;
   /**
    * Chip flagged as showing a popup; it is set when a menu opens from a chip and cleared when the
    * menu hides.
    */
   private RecipientChip popupSource = null;
   ClientSession context;
   /**
    * Set by showUserMenu; when true, the shared tooltip manager is switched off and on after the
    * menu hides.
    */
   private boolean showTooltips = false;

   /**
    * Used for menu entries; it sets no Name, icon or description, so callers put a Name
    * themselves.
    */
   public RecipientAction(MessageRecipientData recipient, String actionName, ClientSession context) {
      this.recipient = recipient;
      this.context = context;
      this.actionName = actionName;
   }

   /**
    * Kinds are tested in order: isUVCRecipient, then recipient type 10 or above, then a nonzero
    * contact code, then plain email. For example, a type 12 recipient that fails the first test
    * becomes UserComboAction with toString(true) as its tooltip. An icon is set only in the first
    * branch, and only with showStatus and known availability.
    */
   public RecipientAction(MessageRecipientData recipient, boolean showStatus, ClientSession context) {
      this.recipient = recipient;
      this.context = context;
      String description = null;
      Icon icon = null;
      if(recipient.isUVCRecipient()) {
         this.actionName = "UserComboAction";
         if(showStatus) {
            UserAvailabilityData availability = context.getMessengerModule().getUserAvailability(recipient.getUserCode(), 0, null);
            if(availability != null) {
               icon = availability.getOnlineStatusIcon();
            }
         }
      } else if(recipient.getRecipientType() >= 10) {
         this.actionName = "UserComboAction";
         description = recipient.toString(true);
      } else if(recipient.getContactCode() != 0) {
         this.actionName = "ContactComboAction";
         description = recipient.toString(true);
      } else {
         this.actionName = "EMailAction";
         description = recipient.toString(true);
      }

      // Only the first branch leaves description null, so its tooltip is the short toString().
      if(description == null) {
         description = recipient.toString();
      }

      this.putValue("SmallIcon", icon);
      this.putValue("Name", recipient.toString());
      this.putValue("ShortDescription", description);
   }

   public MessageRecipientData getRecipient() {
      return this.recipient;
   }

   public boolean isExternal() {
      return !this.recipient.isUVCRecipient();
   }

   public void actionPerformed(ActionEvent event) {
      String name = this.actionName;
      if(name == "EMailAction") {
         // A removable chip opens its own popup at its right edge instead of composing.
         if(event.getSource() instanceof RecipientChip && ((RecipientChip)event.getSource()).isRemovable()) {
            ((RecipientChip)event.getSource()).showPopupMenu((JComponent)event.getSource(), new Point(((JComponent)event.getSource()).getWidth(), 0));
         } else {
            this.sendEmail();
         }
      } else if(name == "UserComboAction") {
         this.showUserMenu(event, false);
      } else if(name == "ContactComboAction") {
         this.showContactMenu(event);
      } else if(name == "ContactAction") {
         this.showContactDetails();
      } else if(name == "SendEmailAction") {
         this.sendEmail();
      } else if(name == "AddEmailToAddressBookAction") {
         this.addToAddressBook();
      }

   }

   void sendEmail() {
      ArrayList recipients = new ArrayList();
      // Builds a type 5 recipient from the user code, contact code and toString(true), then opens
      // a compose window through AppController.
      recipients.add(new MessageRecipientData(5, this.recipient.getUserCode(), this.recipient.getContactCode(), this.recipient.toString(true)));
      ((AppController)this.context.getMessengerModule()).openMessage(recipients, null, "", false);
   }

   void showContactMenu(ActionEvent event) {
      ContextMenu menu = new ContextMenu();
      RecipientAction sendAction = new RecipientAction(this.recipient, "SendEmailAction", this.context);
      sendAction.putValue("Name", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send_Message..."));
      menu.add(new MenuItem(sendAction));
      RecipientAction contactAction = new RecipientAction(this.recipient, "ContactAction", this.context);
      contactAction.putValue("Name", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contact_Details") + "...");
      menu.add(new MenuItem(contactAction));
      // Only chip sources get the listener, so the chip's popup flag is reset only for them.
      if(event.getSource() instanceof RecipientChip) {
         this.popupSource = (RecipientChip)event.getSource();
         this.popupSource.setPopupVisible(true);
         menu.addPopupMenuListener(this);
      }

      menu.applyComponentOrientation(LocaleUtils.getOrientation());
      // The popup appears at the top right corner of the source, which must be a JComponent.
      DialogUtils.showPopup(menu, (JComponent)event.getSource(), new Point(((JComponent)event.getSource()).getWidth(), 0));
   }

   void showUserMenu(ActionEvent event, boolean showTooltips) {
      this.showTooltips = showTooltips;
      int userCode = this.recipient.getUserCode();
      // For recipients of type 10 or above, the contact code is used as the user code.
      if(this.recipient.getRecipientType() >= 10) {
         userCode = this.recipient.getContactCode();
      }

      // Zero and reserved codes do nothing; the current user's own code opens a blank message.
      if(userCode != 0 && !UserCodes.isReserved(userCode)) {
         if(userCode == this.context.getGlobalPool().getUserIDCode()) {
            ((AppController)this.context.getMessengerModule()).openMessage(null, null, null, false);
         } else {
            ContextMenu menu = new ContextMenu();
            List buddyMenuItems = this.context.getMessengerModule().getBuddyMenuItems(userCode, 0, null);
            // With no buddy menu items, a message to this recipient opens at once instead of a
            // menu.
            if(buddyMenuItems == null) {
               ArrayList recipients = new ArrayList(1);
               recipients.add(new MessageRecipientData(0, this.recipient));
               ((AppController)this.context.getMessengerModule()).openMessage(recipients, null, null, false);
               return;
            }

            Iterator items = buddyMenuItems.iterator();

            while(items.hasNext()) {
               JComponent component = (JComponent)items.next();
               menu.add(component);
            }

            if(event.getSource() instanceof RecipientChip) {
               this.popupSource = (RecipientChip)event.getSource();
               this.popupSource.setPopupVisible(true);
            }

            // Added for any source here, unlike in showContactMenu; popupSource stays null for
            // non-chip sources.
            menu.addPopupMenuListener(this);
            menu.applyComponentOrientation(LocaleUtils.getOrientation());
            DialogUtils.showPopup(menu, (JComponent)event.getSource(), new Point(((JComponent)event.getSource()).getWidth(), 0));
         }
      }
   }

   void showContactDetails() {
      BackgroundTask task = new RecipientLookupTask(this);
      // A known contact is opened right away on the calling thread; otherwise the task goes to the
      // thread pool, and its run looks the contact up by email first.
      if(this.recipient.getContactCode() != 0) {
         task.runSwingUpdate();
      } else {
         this.context.getThreadPool().invokeInBackground(task);
      }

   }

   void addToAddressBook() {
      // The recipient's name fills both name fields of the new contact entry.
      this.context.getAddressBookModule().createContactFromEmail(this.context.getGlobalPool().getUserIDCode(), new EmailInfoData(0, 0, 0, 0, this.recipient.getName(), this.recipient.getName(), this.recipient.getEmailAddress()), true);
   }

   public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
   }

   public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
      if(this.popupSource != null) {
         this.popupSource.setPopupVisible(false);
      }

      this.popupSource = null;
      if(this.showTooltips) {
         ToolTipManager.sharedInstance().setEnabled(false);
         ToolTipManager.sharedInstance().setEnabled(true);
      }

   }

   public void popupMenuCanceled(PopupMenuEvent event) {
   }
}
