package com.uvc.ui;

/**
 * An item whose text can be edited in place: the editor starts from getPreferredValue() and hands the result to setEditedValue().
 */
public interface EditableItem {

	public Object getPreferredValue();

	public void setEditedValue(Object value);
}
