package com.uvc.gui;

import java.awt.Color;

/**
 * The panel that holds a tree and paints the area around it in the tree's background.
 */
public interface TreeHost {

	public void setTreeBackground(boolean defaultColors, Color background);
}
