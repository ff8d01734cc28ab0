/*
 * Blinks a chat window's tab between orange and its default background every 500 ms to draw
 * attention to it. It stops once the tab is selected or removed, or after four ticks.
 */
package app.chat;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class TabBlinkTimer implements ActionListener {
    final ChatWindow frame;
    private int ticks;
    private ChatLinePanel tab;
    private Timer timer;

    TabBlinkTimer(ChatWindow frame, ChatLinePanel tab) {
        this.frame = frame;
        ticks = 0;
        timer = new Timer(500, this);
        this.tab = tab;
        // The tab is coloured right away, so the first tick turns it back to default.
        frame.tabbedPane.setBackgroundAt(frame.tabIndexOf(tab), Color.orange);
        timer.start();
    }

    public void actionPerformed(ActionEvent event) {
        // The tab index is looked up on every tick because it can change or disappear as tabs
        // move.
        if (frame.getSelectedConversation() == tab || frame.tabIndexOf(tab) == -1) {
            timer.stop();
            return;
        }
        ticks++;
        frame.tabbedPane.setBackgroundAt(frame.tabIndexOf(tab), ticks % 2 == 0 ? Color.orange : null);

        // Ticks run default, orange, default, orange, so the blinking ends after about two seconds
        // with the tab left orange.
        if (ticks == 4) {
            timer.stop();
        }
    }
}
