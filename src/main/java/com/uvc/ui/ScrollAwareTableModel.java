package com.uvc.ui;

/**
 * A table model that scrolls its table itself (BaseTable.scrollCustom) when hasCustomScrolling() is true.
 */
public interface ScrollAwareTableModel {

	public boolean hasCustomScrolling();
}
