/*
 * Makes fifteen-column search fields whose Enter key sends the "QuickFindAction" command to the
 * given listener.
 */
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Makes search fields: Enter sends the listener the "QuickFindAction" command.
 */
public final class SearchFieldFactory {

	public static JTextField create(ActionListener listener, String toolTipKey){
		JTextField field = new JTextField(15);
		field.setActionCommand("QuickFindAction");
		field.addActionListener(listener);
		if(toolTipKey != null){
			// A null key leaves the field with no tool tip.
			field.setToolTipText(LocaleUtils.getString("Resources/LocaleInfo", toolTipKey));
		}
		return field;
	}
}
