/*
 * Rebuilds the context menu for the owner's currentMessage each time the menu is about to open.
 * The fixed entries come first: move, copy, save, reply with template, forward, resend and view
 * source. Move, copy, reply and resend are enabled according to the owner's state, mostly its
 * messageActions. After them come the items supplied by each INBOX module link. When the menu
 * hides, the links are asked to release those items. Clicks on module buttons are forwarded to
 * every link, together with the user id and the message.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.ActionMenuItem;
import com.uvc.gui.BasePopupMenu;
import com.uvc.ui.MenuSeparator;
import com.uvc.module.ModuleUILinkInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This popup menu supplies the context menu for the inbox message pane of the messenger
 * application. */

class MessagePopupMenu extends BasePopupMenu
		implements ActionListener, PopupMenuListener {
	
	final MessageDetailPanel owner;
	
	/**
	 * The menu listens to itself, so popupMenuWillBecomeVisible rebuilds the items before every
	 * showing.
	 */
	MessagePopupMenu(MessageDetailPanel m){
		super();
		this.owner = m;
		addPopupMenuListener(this);
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		// Clears the items of the last showing, module items included, so that no entry is added
		// twice.
		removeAll();
	
		//Move
		ActionMenuItem m = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_to_Folder","Move_Message...","MoveAction",owner));
		ActionMenuItem m1 = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Copy_Message...","Copy_Message...", "CopyAction", owner));
		ActionMenuItem m2 = new ActionMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Save","Save","SaveAsAction", owner));
		m.setEnabled(owner.messageActions.canModify(owner.currentMessage));
		// Copy is enabled only when the message's DB code is not 0.
		m1.setEnabled(owner.currentMessage.getDBCode()!=0);
		add(m);
		add(m1);
		add(m2);		
		add(new MenuSeparator());
		// Reply with template
		ActionMenuItem tmpl = new ActionMenuItem(
			ActionFactory.createAction("Resources/Messenger/LocaleInfo","Reply_with_Template","Reply_with_Template","ReplyTemplateAction",owner)
		);
		tmpl.setEnabled(owner.messageActions.canReplyWithTemplate(owner.currentMessage));
		ActionMenuItem forward = new ActionMenuItem(
			ActionFactory.createAction("Resources/Messenger/LocaleInfo","Forward_as_Attachment","ForwardAsAttachmentAction", owner)
		);
		add(tmpl);
		add(forward);
		// Resend
		ActionMenuItem resend = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Resend","Resend","ResendAction",owner));
		resend.setEnabled(owner.messageActions.canResend(owner.currentMessage));		
		add(resend);
		add(new MenuSeparator());
		ActionMenuItem details = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Source", "ViewDetailsAction", owner), 
			true);
		add(details);
		
		addModuleItems();
	}

	public void popupMenuCanceled(PopupMenuEvent pme) {}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
		// Each INBOX module link releases the items it supplied for this menu.
		ModuleUILinkInterface[] link = owner.applicationInterface.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);
		for (int i=0;i<link.length;i++) {
			link[i].releaseModuleUILinkItems(ModuleUILinkInterface.ItemType.POPUPMENU, this);
		}
	}
	
	private void addModuleItems() {
		ModuleUILinkInterface[] link = owner.applicationInterface.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);
		// Without module links no separator is added, so the menu does not end in a separator.
		if (link.length==0) return;
		add(new MenuSeparator());
		for (int i=0;i<link.length;i++) {
			ModuleActionComponentData[] menuItems = link[i].getModuleUILinkItems(ModuleUILinkInterface.ItemType.POPUPMENU, this);
			if (menuItems!=null) {
				for (int j=0;j<menuItems.length;j++) {
					// Only button components get this menu as listener; other components are added
					// without being routed to actionPerformed here.
					if (menuItems[j].getComponent() instanceof AbstractButton) {
						((AbstractButton)menuItems[j].getComponent()).addActionListener(this);
					} 
					add((Component)menuItems[j].getComponent());
				}
			}
			// After its items are added, each link is given the user id and the current message in
			// a one-element array.
			link[i].updateModuleUILinkItems(ModuleUILinkInterface.ItemType.POPUPMENU, this,
					owner.globalPool.getUserIDCode(), new MessageData[] {owner.currentMessage});
		}
	}

	public void actionPerformed(ActionEvent e) {
		ModuleUILinkInterface[] link = owner.applicationInterface.getModuleUILinks(ApplicationInterface.ModuleType.INBOX);
		for (int i=0;i<link.length;i++) {
			// A click on any module button goes to every INBOX link, not only to the one that
			// supplied it, with null as the last argument.
			link[i].moduleUILinkActionPerformed(e, owner.globalPool.getUserIDCode(), new MessageData[] {owner.currentMessage}, null);
		}
	}

}
