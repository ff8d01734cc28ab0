/*
 * Loads one message's body in the background, then marks the callback at the same index done,
 * ending the move's wait for it.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;

class SingleMessageTask implements Runnable {

	final int index;
	final CompletionCallback[] locks;
	final MessageOperationTask task;

	SingleMessageTask(MessageOperationTask task, int index, CompletionCallback[] locks) {
		this.task = task;
		this.index = index;
		this.locks = locks;
	}

	public void run() {
		task.request.owner.loadBody(task.request.messages[index], null);
		locks[index].setDone(true);
	}
}
