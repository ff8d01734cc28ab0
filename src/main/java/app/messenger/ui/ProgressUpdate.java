/*
 * Carries one progress report to the import dialog's widgets. It appends the message to the log
 * when there is one, sets the progress bar value and shows the number of records processed.
 */
package app.messenger.ui;

import com.uvc.utils.LocaleUtils;

class ProgressUpdate implements Runnable
{
	final String message;
	final int progress;
	final int processedCount;
	final ImportDialog owner;

	ProgressUpdate( ImportDialog dialog, final String message, final int progress, final int processedCount )
	{
		owner = dialog;
		this.message = message;
		this.progress = progress;
		this.processedCount = processedCount;
	}

	public void run()
	{
		// A null message updates only the bar and the record count.
		if ( message != null )
			owner.logArea.append(message + '\n');
		owner.progressModel.setValue(progress);
		owner.recordsLabel.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Records_processed:") + ' ' + processedCount);
	}
}
