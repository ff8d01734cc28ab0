package com.uvc.swingext;

/**
 * A table model whose rows can be searched by the text typed into a table.
 */
public interface RowSearchableInterface {

	/** True when the row matches searchText in the column, compared by component. */
	public boolean matchesSearch(int row, Object column, String searchText, SearchableFeedbackInterface component);
}
