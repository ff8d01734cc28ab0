package app.filters.ui;

import com.uvc.gui.font.LoadResult;

/**
 * Applies an accepted chooser result to the owning preference panel and
 * updates its preview.
 *
 */
class LoadResultTask implements Runnable {
	final LoadResult resultSource;

	final boolean fromStart;

	final ChatPreferencePanel owner;

	LoadResultTask(ChatPreferencePanel owner, LoadResult resultSource, boolean fromStart) {
		this.owner = owner;
		this.resultSource = resultSource;
		this.fromStart = fromStart;
	}

	public void run() {
		// A rejected result leaves both fonts and the preview unchanged.
		if (resultSource.isAccepted()) {

			// fromStart selects the body font; otherwise the message font is set.
			if (fromStart)
				owner.bodyFont = resultSource.getResult();
			else
				owner.messageFont = resultSource.getResult();

			owner.updatePreview();
		}
	}

}
