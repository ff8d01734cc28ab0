package app.chat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChatPropertyListener implements PropertyChangeListener {
    final ChatLinePanel panel;

    ChatPropertyListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    /**
     * On an "ActionEvent" change, attaches the panel to the selected option. With nothing
     * selected, it clears the host instead.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("ActionEvent")) {
            if (panel.emoticonMenu.getSelectedIndex() == -1) {
                panel.chatHost.clear();
                return;
            }
            panel.attachTo(panel.chatOptions.getItem(panel.emoticonMenu.getSelectedIndex()));
        }
    }
}
