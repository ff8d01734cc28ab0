/*
 * The header strip of a chat window, with a detach menu button and a stay-on-top pin button, and
 * the handler for their commands. populateMenu rebuilds the detach popup each time it opens. It
 * enables detaching only when the window has more than one tab, and lists other visible windows of
 * the group to attach to. actionPerformed either toggles stay-on-top or moves the selected
 * conversation into a new window or into a chosen existing one.
 */
package app.chat;

import com.uvc.ui.AttachMenu;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.LoadCallback;
import com.uvc.ui.MenuItem;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.plaf.UIResource;

class WindowHeaderPanel extends CustomPanel implements ActionListener, UIResource {
    final ChatWindow frame;
    AbstractButton pinButton;
    AbstractButton detachButton;

    WindowHeaderPanel(ChatWindow frame) {
        super();
        this.frame = frame;
        // Components are centered with 2-pixel gaps.
        setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));

        pinButton = SwingPluggableExtensions.createButton(LoadCallback.loadAction("Resources/LocaleInfo", null, "Always_on_Top", "StayOnTopActionButton", this));
        // The hideActionText property makes the button show only its icon, without the action's
        // name.
        pinButton.putClientProperty("hideActionText", Boolean.TRUE);
        pinButton.setIcon(new ImageIcon(getClass().getResource("/Icons/pin_view.gif")));

        // the listener fills the button's popup menu each time it opens
        detachButton = SwingPluggableExtensions.createMenuButton(null, true, new DetachMenuListener(this, frame));
        detachButton.setToolTipText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Detach_Window"));
        detachButton.setActionCommand("DetachWindowAction");
        detachButton.addActionListener(this);
        detachButton.setIcon(new ImageIcon(getClass().getResource("/Icons/DetachWindow.gif")));

        add(detachButton);
        add(pinButton);
    }

    void setPinned(boolean pinned) {
        pinButton.setSelected(pinned);
        // The selection state and the icon are set together: pin.gif when pinned and pin_view.gif
        // otherwise.
        if (pinned) {
            pinButton.setIcon(new ImageIcon(getClass().getResource("/Icons/pin.gif")));
        } else {
            pinButton.setIcon(new ImageIcon(getClass().getResource("/Icons/pin_view.gif")));
        }
    }

    public void populateMenu(JPopupMenu menu) {
        // The menu is emptied first, so items do not pile up each time it opens.
        menu.removeAll();

        MenuItem detachItem = new MenuItem(LoadCallback.loadAction("Resources/MainPackage/LocaleInfo", "Detach_Window", "DetachWindowAction", this));
        menu.add(detachItem);
        // Enabled only with at least two tabs, the same condition actionPerformed checks before
        // detaching.
        detachItem.setEnabled(frame.tabbedPane.getTabCount() > 1);

        AttachMenu attachMenu = new AttachMenu("Resources/MainPackage/LocaleInfo", "Attach_to", "AttachWindowAction", false);
        menu.add(attachMenu);

        // the command carries the 1-based position of the target window in the group list
        int i = 0;
        // i counts every window in the group list, including skipped ones, so the number in the
        // command matches the list position. For a list [A, this window, C], C gets
        // "AttachWindowAction3".
        for (ChatWindow window : (List<ChatWindow>) frame.windowManager.getGroupList().getAll()) {
            i++;
            if (window != frame && window.isVisible()) {
                MenuItem attachItem = new MenuItem(window.getTitle());
                attachItem.setActionCommand("AttachWindowAction" + i);
                attachItem.addActionListener(this);
                attachMenu.add(attachItem);
            }
        }

        if (attachMenu.getMenuComponentCount() == 0) {
            attachMenu.setEnabled(false);
        }
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();

        // The exact "StayOnTopAction" command copies the state of the window menu's stay-on-top
        // item onto the pin button. Any other command with that prefix applies the pin button's
        // own state to the window.
        if (actionCommand == "StayOnTopAction") {
            setPinned(frame.windowMenuHandler.getStayOnTopMenuItem().isSelected());
        } else if (actionCommand.startsWith("StayOnTopAction")) {
            DialogUtils.setAlwaysOnTop(frame, pinButton.isSelected());
            setPinned(pinButton.isSelected());
        } else if (actionCommand == "DetachWindowAction") {
            if (frame.tabbedPane.getTabCount() <= 1) {
                return;
            }
            ChatLinePanel conversation = frame.getSelectedConversation();
            // The conversation is removed from this window before a new target window is created
            // for it, and the title is then refreshed for the remaining tabs.
            frame.disposeConversation(conversation);
            conversation.setChatWindow(frame.windowManager.createTarget(conversation));
            frame.updateTitle();
        } else if (actionCommand.startsWith("AttachWindowAction")) {
            // A missing or non-numeric suffix parses to 0 and is ignored. "AttachWindowAction3"
            // gives 3, which becomes list index 2 after the decrement.
            int index = NumberUtils.parseInt(actionCommand.substring("AttachWindowAction".length()), 0);
            if (index == 0) {
                return;
            }

            index--;
            List list = frame.windowManager.getGroupList().getAll();
            // The group list is read again here and can be shorter than when the menu was built,
            // so an index past its end is ignored.
            if (list.size() <= index) {
                return;
            }

            ChatLinePanel conversation = frame.getSelectedConversation();
            ChatWindow target = (ChatWindow) list.get(index);

            // The conversation is removed here before the target adds it, and only then is it
            // pointed at its new window.
            frame.disposeConversation(conversation);
            target.addConversation(conversation, true);
            conversation.setChatWindow(target);
            frame.updateTitle();
        }
    }
}
