/*
 * Handles the toolbar emoticon button. A chosen emoticon is inserted into the selected
 * conversation, while no selection (index -1) opens the messenger preferences instead.
 */
package app.chat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmoticonActionListener implements ActionListener {
    final ChatWindow window;

    EmoticonActionListener(ChatWindow window) {
        this.window = window;
    }

    /**
     * Handle emoticons
     *
     * @param e
     *            event of this action
     */
    public void actionPerformed(ActionEvent e) {
        if (window.emoticonsMenuItem.getSelectedIndex() == -1) {
            window.showPreferences();
        } else {
            // Inserts the theme's emoticon at the selected index.
            window.getSelectedConversation().insertText(
                    window.emoticonTheme.getEmoticon(
                            window.emoticonsMenuItem.getSelectedIndex()));
        }
    }
}
