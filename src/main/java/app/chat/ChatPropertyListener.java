package app.chat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChatPropertyListener implements PropertyChangeListener {
    final ChatLinePanel panel;

    ChatPropertyListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    /**
     * On an "ActionEvent" change, inserts the selected emoticon of the theme. With nothing
     * selected, it opens the preferences instead (as EmoticonActionListener does).
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("ActionEvent")) {
            if (panel.emoticonMenu.getSelectedIndex() == -1) {
                panel.chatHost.showPreferences();
                return;
            }
            panel.insertText(panel.chatOptions.getEmoticon(panel.emoticonMenu.getSelectedIndex()));
        }
    }
}
