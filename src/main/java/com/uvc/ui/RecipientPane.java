package com.uvc.ui;

import javax.swing.SwingUtilities;

/**
 * Runs a background task: run() on its own thread, then runSwingUpdate() on the event thread.
 */
public class RecipientPane {

	/** Starts the task at once; daemon makes its thread a daemon thread. */
	public RecipientPane(boolean daemon, BackgroundTask task){
		Thread thread = new Thread(() -> {
			try{
				task.run();
			}finally{
				SwingUtilities.invokeLater(task::runSwingUpdate);
			}
		}, "RecipientPane");
		thread.setDaemon(daemon);
		thread.start();
	}
}
