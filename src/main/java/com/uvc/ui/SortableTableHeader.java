package com.uvc.ui;

import com.uvc.gui.LocalizedLabel;
import com.uvc.ui.table.ColumnSpec;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A table header built from column specs. It lays out the table's columns when attached, shows
 * one label per column, and sorts by the clicked column (a second click turns the order round);
 * the sort column and order go out as the "sortColumn" property change.
 */
public class SortableTableHeader extends JTableHeader implements MouseListener, MouseMotionListener {

	protected ColumnSpec[] specs;
	/** The shown label of each column, by model index. */
	protected LocalizedLabel[] headerLabels;
	/** The menu of sort choices; rebuilt when menuDirty. */
	protected JPopupMenu sortMenu = new JPopupMenu();
	protected boolean menuDirty = true;
	protected String lookAndFeelName;
	/** The model index of the pressed column, or -1. */
	protected int pressedColumn = -1;
	/** The view index of the column under the mouse, or -1. */
	protected int rolloverColumn = -1;

	private int sortColumn = -1;
	private boolean ascending = true;
	private boolean alternateStyle;

	public SortableTableHeader(ColumnSpec[] columns){
		specs = columns;
		updateLabels();
		setDefaultRenderer(new LabelRenderer(createRenderer()));
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/** The renderer that paints each column's label. */
	protected TableCellRenderer createRenderer(){
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		renderer.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return renderer;
	}

	/** Builds the column labels from the specs. */
	public void updateLabels(){
		headerLabels = new LocalizedLabel[specs.length];
		for(int i = 0; i < specs.length; i++){
			headerLabels[i] = new LocalizedLabel();
			headerLabels[i].setText(specs[i].toString());
			headerLabels[i].setIcon(specs[i].headerIcon);
			headerLabels[i].setToolTipText(specs[i].getToolTipText());
		}
		repaint();
	}

	public void setAlternateStyle(boolean alternateStyle){
		this.alternateStyle = alternateStyle;
	}

	public boolean isAlternateStyle(){
		return alternateStyle;
	}

	/** Lays the table's columns out from the specs when the header is attached. */
	public void setTable(JTable table){
		super.setTable(table);
		if(table != null && table.getTableHeader() == this){
			table.setColumnModel(BaseTable.createColumnModel(specs));
		}
	}

	public int getSortColumn(){
		return sortColumn;
	}

	public boolean isAscending(){
		return ascending;
	}

	/** Sorts by the column (a model index, -1 for none) in the given order. */
	public void setSortColumn(int column, boolean ascending){
		int oldColumn = sortColumn;
		sortColumn = column;
		this.ascending = ascending;
		firePropertyChange("sortColumn", oldColumn, column);
		repaint();
	}

	/** One menu item per column, each sorting by its column. */
	protected List createColumnItems(ColumnSpec[] columns){
		List items = new ArrayList();
		for(int i = 0; i < columns.length; i++){
			final int column = i;
			SelectableMenuItem item = new SelectableMenuItem(columns[i].getMenuText());
			item.addActionListener(event -> setSortColumn(column, column == sortColumn ? !ascending : true));
			items.add(item);
		}
		return items;
	}

	public void applySettings(TableSettings settings){
		applyColumnSettings(settings, specs);
	}

	/** Takes the shown flags and the sort column of the settings. */
	protected void applyColumnSettings(TableSettings settings, ColumnSpec[] columns){
		if(settings.visibleColumns != null){
			for(int i = 0; i < columns.length && i < settings.visibleColumns.length; i++){
				columns[i].visible = settings.visibleColumns[i];
			}
			if(getTable() != null){
				getTable().setColumnModel(BaseTable.createColumnModel(specs));
			}
		}
		menuDirty = true;
		setSortColumn(settings.sortColumn, settings.ascending);
	}

	public void mousePressed(MouseEvent event){
		int column = columnAtPoint(event.getPoint());
		pressedColumn = getResizingColumn() != null || column < 0 ? -1 : getTable().convertColumnIndexToModel(column);
	}

	/** A click (press and release without a resize) sorts by the pressed column. */
	public void mouseReleased(MouseEvent event){
		if(pressedColumn >= 0 && getResizingColumn() == null){
			setSortColumn(pressedColumn, pressedColumn == sortColumn ? !ascending : true);
		}
		pressedColumn = -1;
		repaint();
	}

	public void mouseMoved(MouseEvent event){
		int column = columnAtPoint(event.getPoint());
		if(column != rolloverColumn){
			rolloverColumn = column;
			repaint();
		}
	}

	public void mouseExited(MouseEvent event){
		rolloverColumn = -1;
		repaint();
	}

	public void mouseClicked(MouseEvent event){
	}

	public void mouseEntered(MouseEvent event){
	}

	public void mouseDragged(MouseEvent event){
	}

	/** Paints each column with its label's text and icon through the given renderer. */
	private class LabelRenderer implements TableCellRenderer {

		private final TableCellRenderer renderer;

		LabelRenderer(TableCellRenderer renderer){
			this.renderer = renderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			int index = table != null ? table.convertColumnIndexToModel(column) : column;
			if(index >= 0 && index < headerLabels.length){
				value = headerLabels[index].getText();
				if(renderer instanceof JLabel){
					((JLabel) renderer).setIcon(headerLabels[index].getIcon());
				}
			}
			return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
