package com.uvc.module;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A page that the shell shows in one of its dialogs (a preference page, a detail window, the
 * print dialog).
 */
public interface PluggablePanelInterface {

	public enum IconType {LARGE, SMALL}

	public String getTitle();

	public ImageIcon getIcon(IconType type);

	/** The page itself. */
	public JPanel getPanel();

	/** Called each time the page is shown. */
	public void componentShown();

	/** Takes the page's values; false keeps the dialog open. */
	public boolean doOk(boolean closing);

	/** After doOk: type 1 asks whether the user preferences changed, type 2 whether other settings did. */
	public boolean isModified(int type);

	/** Hands the page the item it is shown beside (item names it, data is the item itself); pages that show no item ignore it. */
	public default void setItemData(com.uvc.data.ModuleItemData item, Object data){
	}
}
