/*
 * On each action, passes the current message selection and the account's user code to every linked
 * module in turn, with null as the last argument.
 */
package app.messenger.ui;

import com.uvc.module.ModuleUILinkInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModuleLinkActionListener implements ActionListener
  {
    final ModuleUILinkInterface[] links;
    final MessengerMenuBuilder owner;


    ModuleLinkActionListener(MessengerMenuBuilder _owner,ModuleUILinkInterface[] _links)
    {
      this.owner = _owner;
      this.links=_links;
    }

    public void actionPerformed(ActionEvent e)
    {
      // The selection is read once, so every link receives the same array.
      MessageData[] selectedMessages=owner.controller.getSelectedMessages();
      for(int i=0;i<links.length;i++)
        links[i].moduleUILinkActionPerformed(e,owner.account.getUserIDCode(),selectedMessages,null);
    }
  }
