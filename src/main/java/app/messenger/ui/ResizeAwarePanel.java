package app.messenger.ui;

import com.uvc.gui.BasePanel;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Purpose: Wrap this package's main panel so that the layout is updated
 * when the panel width crosses the wide mode threshold.
 */
class ResizeAwarePanel extends BasePanel implements ComponentListener {
	final MessageController owner;

	ResizeAwarePanel(MessageController owner) {
		this.owner = owner;
		addComponentListener(this);
	}


	/**
	 *  Panel was just resized.  Update the layout when the width mode
	 *  no longer matches the panel width.
	 *
	 *@param  ce  component event
	 */
	public void componentResized(ComponentEvent ce) {
		if (owner.folderStore != null) {
			// Relayout happens only when "width above 600" disagrees with wide mode 2; for example
			// width 700 while the mode is not 2. It is skipped while resizeLock is nonzero or
			// before folderStore exists.
			if (owner.resizeLock == 0 && ((getWidth() > 600) ^ (owner.getWidthMode() == 2))) {
                MessageController.updateLayout(owner, 0, false);
            }
		}
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}
}
