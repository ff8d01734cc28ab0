package com.uvc.ui;

import javax.swing.JToolBar;

/**
 * The separator between groups of tool bar items.
 */
public class ToolBarSpacer extends JToolBar.Separator {
}
