package com.uvc.ui;

import com.uvc.services.UserProperties;
import com.uvc.ui.table.ColumnSpec;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A sortable table header that keeps its sort column and column widths in the user properties.
 */
public class ColumnHeader extends SortableTableHeader {

	private UserProperties properties;
	private String section;

	public ColumnHeader(ColumnSpec[] columns){
		super(columns);
	}

	/**
	 * Lays the columns out again from the specs (so a changed visible flag counts), then takes the
	 * saved widths and sort column from the section of the properties; saveState writes them back there.
	 */
	public void loadState(UserProperties properties, String section){
		this.properties = properties;
		this.section = section;
		if(getTable() != null){
			getTable().setColumnModel(BaseTable.createColumnModel(specs));
			TableColumnModel model = getTable().getColumnModel();
			for(int i = 0; i < model.getColumnCount(); i++){
				TableColumn column = model.getColumn(i);
				int width = properties.getInt(section, "Width" + column.getModelIndex(), -1);
				if(width > 0){
					column.setPreferredWidth(width);
				}
			}
		}
		setSortColumn(properties.getInt(section, "SortColumn", -1), properties.getInt(section, "SortAscending", 1) == 1);
	}

	public void saveState(){
		if(properties == null){
			return;
		}
		if(getTable() != null){
			TableColumnModel model = getTable().getColumnModel();
			for(int i = 0; i < model.getColumnCount(); i++){
				TableColumn column = model.getColumn(i);
				properties.setInt(section, "Width" + column.getModelIndex(), column.getWidth());
			}
		}
		properties.setInt(section, "SortColumn", getSortColumn());
		properties.setInt(section, "SortAscending", isAscending() ? 1 : 0);
	}

	public int getSortedColumn(){
		return getSortColumn();
	}

	/** Sorts by the column in the given order (the other name of setSortColumn). */
	public void setColumnVisible(int column, boolean ascending){
		setSortColumn(column, ascending);
	}
}
