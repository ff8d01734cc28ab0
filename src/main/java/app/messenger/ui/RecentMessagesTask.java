/*
 * Background job that syncs the message just saved by a SaveMessageTask through MessageQuery,
 * passing a time one day before now.
 */
package app.messenger.ui;

import java.util.Calendar;

import app.data.MessageQuery;

class RecentMessagesTask implements Runnable {
	final SaveMessageTask task;
	
	RecentMessagesTask(SaveMessageTask s) {
		task = s;
	}
	
	public void run() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		MessageQuery.sync(task.composer.globalPool.getUserIDCode(), task.composer.userSettings.getUserCode(), task.composer.applicationInterface, new MessageData[]{task.message}, cal.getTime(), true, false, false, 0, null);
	}
}
