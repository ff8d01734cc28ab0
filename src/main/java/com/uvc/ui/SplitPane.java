package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * A borderless horizontal split pane with the given divider size; continuous layout when asked.
 */
public class SplitPane extends JSplitPane {

	public SplitPane(int dividerSize, boolean continuousLayout){
		super(JSplitPane.HORIZONTAL_SPLIT, continuousLayout);
		setDividerSize(dividerSize);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
