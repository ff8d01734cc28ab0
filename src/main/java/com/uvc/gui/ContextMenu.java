package com.uvc.gui;

import javax.swing.JPopupMenu;

/**
 * A popup menu; it also serves as a floating tool bar of menu items.
 */
public class ContextMenu extends JPopupMenu {
}
