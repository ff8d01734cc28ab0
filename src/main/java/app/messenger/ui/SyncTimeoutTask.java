package app.messenger.ui;

/**
 * Runs 120 s after the last flag change was sent for IMAP messages: the changes whose echo from
 * the server never came are given up.
 */
class SyncTimeoutTask implements Runnable {
	final EmailSyncManager owner;

	SyncTimeoutTask(EmailSyncManager owner) {
		this.owner = owner;
	}

	public void run() {
		synchronized (owner.deferredMessages) {
			owner.deferredMessages.clear();
		}
	}
}
