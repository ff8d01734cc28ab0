package com.uvc.h;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label whose text sits at the given side of its icon (SwingConstants TOP, BOTTOM, LEFT, RIGHT).
 */
public class CustomLabel extends JLabel {

	public CustomLabel(int textPosition) {
		super();
		if (textPosition == SwingConstants.TOP || textPosition == SwingConstants.BOTTOM) {
			setVerticalTextPosition(textPosition);
			setHorizontalTextPosition(SwingConstants.CENTER);
		} else {
			setHorizontalTextPosition(textPosition);
		}
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.TOP);
	}
}
