/*
 * Types characters into a list or table to jump to a row. Keys typed within a second of each other
 * build one search string. Each key searches from the selected row onward, wrapping around, then
 * selects and scrolls to the first matching row. A list row matches on its element's text. A table
 * row matches through its model when that is a RowSearchableInterface, otherwise on any cell's
 * text.
 */
package com.uvc.swingext;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.JTable;

/**
 * Selects the row matching the characters typed in a list or table within a second of each
 * other; a table's model decides the match when it is a RowSearchableInterface.
 */
class RowSearch extends KeyAdapter implements SearchableFeedbackInterface {

	private final JList list;
	private final JTable table;
	private String typed = "";
	private long lastKeyTime;

	RowSearch(JList list){
		this.list = list;
		this.table = null;
	}

	RowSearch(JTable table){
		this.list = null;
		this.table = table;
	}

	/** True when text contains searchText, in which a "*" stands for any run of characters. */
	public boolean matches(String text, String searchText){
		// Pattern.quote wraps the text in \Q...\E, so each "*" becomes "\E.*\Q" and leaves the
		// quoting as ".*"; "a*b" thus finds "axxb".
		return text != null && Pattern.compile(Pattern.quote(searchText).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
	}

	public void keyTyped(KeyEvent event){
		char c = event.getKeyChar();
		if(Character.isISOControl(c) || event.isControlDown() || event.isAltDown() || event.isMetaDown()){
			return;
		}
		long now = System.currentTimeMillis();
		// A gap of more than 1000 ms starts a new search string.
		typed = now - lastKeyTime > 1000 ? String.valueOf(c) : typed + c;
		lastKeyTime = now;
		int count = list != null ? list.getModel().getSize() : table.getRowCount();
		// No selection (-1) starts at row 0; the selected row is tried first, so it stays selected
		// while it still matches.
		int start = Math.max(0, list != null ? list.getSelectedIndex() : table.getSelectedRow());
		for(int i = 0; i < count; i++){
			// With count 0 the loop never runs, so there is no modulo by zero.
			int row = (start + i) % count;
			if(rowMatches(row)){
				if(list != null){
					list.setSelectedIndex(row);
					list.ensureIndexIsVisible(row);
				}else{
					table.setRowSelectionInterval(row, row);
					table.scrollRectToVisible(table.getCellRect(row, 0, true));
				}
				event.consume();
				return;
			}
		}
	}

	private boolean rowMatches(int row){
		if(list != null){
			Object value = list.getModel().getElementAt(row);
			return value != null && matches(value.toString(), typed);
		}
		if(table.getModel() instanceof RowSearchableInterface){
			// The model is asked by model index, which differs from the view row under sorting or
			// filtering; no column is given.
			return ((RowSearchableInterface) table.getModel()).matchesSearch(table.convertRowIndexToModel(row), null, typed, this);
		}
		for(int column = 0; column < table.getColumnCount(); column++){
			Object value = table.getValueAt(row, column);
			if(value != null && matches(value.toString(), typed)){
				return true;
			}
		}
		return false;
	}
}
