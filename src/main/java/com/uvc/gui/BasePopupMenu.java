package com.uvc.gui;

import javax.swing.JPopupMenu;

/**
 * The base of the module's popup menus.
 */
public class BasePopupMenu extends JPopupMenu {
}
