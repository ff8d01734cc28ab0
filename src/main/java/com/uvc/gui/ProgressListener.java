package com.uvc.gui;

/**
 * Told of the progress of a long operation.
 */
public interface ProgressListener {

	public void onProgress(int mode, int progress);
}
