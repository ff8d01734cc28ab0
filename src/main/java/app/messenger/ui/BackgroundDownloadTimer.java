/*
 * Prefetches message bodies for the current folder on a repeating pool timer. Each tick counts up;
 * while the connection status is 0, every 3rd tick (every 60th once backed off) it fetches up to
 * 100 headers and downloads their bodies, showing a busy status meanwhile.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.services.StatusBarInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Purpose: Timer used to pre-download message bodies that are not yet in the cache.
 * When it finds some that are not downloaded it prefetches up to 100 of them.
 */
class BackgroundDownloadTimer implements Runnable {
	/**
	 * Set once a header fetch returns no ids; with the 62 s period this stretches fetches from
	 * about 3 minutes apart to about 62 minutes apart.
	 */
	private boolean backedOff;
	/**
	 * Counted before the connection check, so ticks missed while disconnected still count toward
	 * the next fetch.
	 */
	private int idleTicks;
	final MessageController owner;
	private ScheduledFuture task;

	BackgroundDownloadTimer(MessageController parent) {
		this.owner = parent;
		idleTicks = 0;
		backedOff = false;
		// First run after 420000 ms (7 minutes), then every 62000 ms.
		task = owner.application.getThreadPool().scheduleTimer(this, 7 * 60000, 62 * 1000, true, true);
	}

	void cancelTimer() {
		task.cancel(false);
	}

    public void run() {
		++idleTicks;
		if (owner.connection.getStatus() != 0) {
            return;
        }
		int downloadTicks = (backedOff ? 60 : 3);
		if (idleTicks >= downloadTicks) {
			idleTicks = 0;
			ArrayList ids = new ArrayList();
			HashMap pairs = new HashMap();
			if (MessageQuery.fetchHeaders(
                    owner.connection.getUserIDCode(), owner.folderStore.getCurrentFolder(), owner.application, null, null, false, true, true, 100, ids, pairs)) {
				if (ids.isEmpty()) {
					backedOff = true;
					return;
				}

				UVCLogger.log("BackgroundDownloading " + ids.size() + " messages.");
                            owner.application.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 7, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SynchronizingMessageBody"), StatusBarInterface.Status.BUSY, null);
				MessageQuery.fetchBodies(owner.connection.getUserIDCode(), owner.connection, null, false, null, null, ids, pairs);
                            owner.application.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, 7, "", StatusBarInterface.Status.CONNECTED, null);
			}

		}
    }
}
