package com.uvc.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The text field that edits a cell of a table; leaving it ends the edit.
 */
public class CellTextField extends JTextField {

	public CellTextField(JTable table){
		setBorder(BorderFactory.createLineBorder(table.getGridColor()));
		addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent event){
				if(table.isEditing() && !event.isTemporary()){
					table.getCellEditor().stopCellEditing();
				}
			}
		});
	}
}
