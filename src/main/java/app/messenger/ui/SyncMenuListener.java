/*
 * Rebuilds the send-and-receive menu each time it is about to open, so its per-account entries
 * match the controller's current accounts. It adds fixed entries for sending and receiving
 * everything and for showing the results window, then a separator, then one entry per account.
 */
package app.messenger.ui;

import com.uvc.mail.EmailAccount;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class SyncMenuListener implements PopupMenuListener
  {
    final MessengerMenuBuilder owner;


    SyncMenuListener(MessengerMenuBuilder _owner)
    {
      this.owner = _owner;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
    {
      // Clears the previous entries first; without this, each opening would append duplicates.
      owner.sendReceiveMenu.removeAll();

      MenuItem sendReceiveAll=new MenuItem(ActionFactory.createMenuAction("Resources/Messenger/LocaleInfo","Send_and_Receive_All",
          "Send_and_Receive_All","SyncMessagesAction",owner.controller));
      owner.sendReceiveMenu.add(sendReceiveAll);

      MenuItem receiveAll=new MenuItem(ActionFactory.createMenuAction("Resources/Messenger/LocaleInfo","Receive_All",
          "ReceiveAllAction",owner.controller));
      owner.sendReceiveMenu.add(receiveAll);

      MenuItem sendAll=new MenuItem(ActionFactory.createMenuAction("Resources/Messenger/LocaleInfo","Send_All",
          "SendAllAction",owner.controller));
      owner.sendReceiveMenu.add(sendAll);

      // Unlike the other entries, this one reports to the sync window listener rather than to the
      // controller.
      MenuItem showResults=new MenuItem(ActionFactory.createMenuAction("Resources/Messenger/LocaleInfo","Show_Send_and_Receive_Results_Window",
          "ShowSyncMessageWindowAction ",owner.syncWindowListener));
      owner.sendReceiveMenu.add(showResults);

      owner.sendReceiveMenu.add(new MenuSeparator());

      EmailAccount[] accounts = owner.controller.getAccounts();
      for(int i=0;i<accounts.length;i++)
      {
        // Each account entry is labelled with the account's toString, and its action command has
        // the account id appended; for example, id 7 gives SyncAccountAction7.
        MenuItem accountItem=new MenuItem(ActionFactory.createMenuAction(null,accounts[i].toString(),
          "SyncAccountAction"+accounts[i].accountId,owner.controller));
        owner.sendReceiveMenu.add(accountItem);
      }
    }

    public void popupMenuCanceled(PopupMenuEvent evt)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
    {
    }
  }
