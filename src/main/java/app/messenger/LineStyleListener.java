/*
 * Passes the new value of each change of the tree's "JTree.lineStyle" client property to the held
 * FadingTreeUI; other property changes do nothing.
 */
package app.messenger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * FadingTreeUI inner: follows the tree's "JTree.lineStyle" client property.
 */
class LineStyleListener implements PropertyChangeListener {

	final FadingTreeUI ui;

	LineStyleListener(FadingTreeUI ui) {
		this.ui = ui;
	}

	public void propertyChange(PropertyChangeEvent event) {
		if("JTree.lineStyle".equals(event.getPropertyName())) {
			ui.setLineStyle(event.getNewValue());
		}
	}
}
