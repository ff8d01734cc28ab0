package app.chat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseChatListener implements ActionListener {
    final ChatLinePanel panel;

    CloseChatListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        // The idle timer closes the line once it is no longer showing in the host.
        if (!panel.chatHost.isConversationShowing(panel)) {
            panel.closeLine(true);
        }
    }
}
