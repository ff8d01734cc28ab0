package com.uvc.swingext;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Builds a strip of joined buttons, such as the filter buttons above the message list.
 */
public interface ButtonStripHandlerInterface {

	/** A new strip to add the buttons to, or null to add them to the caller's own panel. */
	public JComponent createContainer();

	/**
	 * A button of the strip; first and last mark its outer ends. A toggle button stays pressed,
	 * and the grouped ones of a strip are pressed one at a time.
	 */
	public AbstractButton createButton(String bundle, String key, Icon icon, boolean first, boolean last, ActionListener listener, boolean toggle, boolean grouped);
}
