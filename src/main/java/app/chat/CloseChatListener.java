package app.chat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseChatListener implements ActionListener {
    final ChatLinePanel panel;

    CloseChatListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        // Closes the line itself only when the host's tryClose returns false.
        if (!panel.chatHost.isConversationShowing(panel)) {
            panel.closeLine(true);
        }
    }
}
