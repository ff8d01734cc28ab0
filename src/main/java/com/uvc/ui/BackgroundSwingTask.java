package com.uvc.ui;

/**
 * A BackgroundTask under its other name: run() on a worker thread, then runSwingUpdate() on the event thread.
 */
public interface BackgroundSwingTask extends BackgroundTask {
}
