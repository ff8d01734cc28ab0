package com.uvc.ui;

/**
 * Work for the thread pool: run() on a worker thread, then runSwingUpdate() on the event thread.
 */
public interface BackgroundTask extends Runnable {

	public void runSwingUpdate();
}
