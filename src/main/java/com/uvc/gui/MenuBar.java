package com.uvc.gui;

import javax.swing.JMenuBar;

/**
 * The menu bar of a window.
 */
public class MenuBar extends JMenuBar {
}
