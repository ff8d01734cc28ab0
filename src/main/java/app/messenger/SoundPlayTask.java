/*
 * Runnable that plays one sound URL through SoundPlayer; NotificationManager.playSound queues it
 * on the thread pool.
 */
package app.messenger;

import audio.player.SoundPlayer;

import java.net.URL;

class SoundPlayTask implements Runnable {
    final URL soundUrl;
    final NotificationManager owner;

    SoundPlayTask(NotificationManager owner, URL soundUrl) {
        this.owner = owner;
        this.soundUrl = soundUrl;
    }

    public void run() {
        SoundPlayer.play(this.soundUrl);
    }
}
