package com.uvc.ui;

import com.uvc.ui.table.ColumnSpec;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table whose columns come from column specs and which marks the row under the mouse (rollover).
 */
public class BaseTable extends JTable {

	private boolean rolloverEnabled = true;
	private int rolloverRow = -1;

	public BaseTable(){
		MouseAdapter rollover = new MouseAdapter(){
			public void mouseMoved(MouseEvent event){
				setRolloverRow(rowAtPoint(event.getPoint()));
			}

			public void mouseExited(MouseEvent event){
				setRolloverRow(-1);
			}
		};
		addMouseListener(rollover);
		addMouseMotionListener(rollover);
	}

	/** The columns of the visible and enabled specs, each by its model index, with its title, width and editor. */
	public static TableColumnModel createColumnModel(ColumnSpec[] columns){
		TableColumnModel model = new DefaultTableColumnModel();
		for(int i = 0; i < columns.length; i++){
			if(!columns[i].visible || !columns[i].enabled){
				continue;
			}
			TableColumn column = new TableColumn(i, columns[i].width);
			column.setHeaderValue(columns[i].toString());
			column.setResizable(columns[i].resizable);
			if(!columns[i].resizable){
				column.setMinWidth(columns[i].width);
				column.setMaxWidth(columns[i].width);
			}
			column.setCellEditor(columns[i].cellEditor);
			model.addColumn(column);
		}
		return model;
	}

	/** Lays the columns out from the specs instead of from the model. */
	public void setColumns(ColumnSpec[] columns){
		setAutoCreateColumnsFromModel(false);
		setColumnModel(createColumnModel(columns));
	}

	public void setColumnSpecs(ColumnSpec[] columns){
		setColumns(columns);
	}

	public void setRolloverEnabled(boolean enabled){
		rolloverEnabled = enabled;
		setRolloverRow(-1);
	}

	public boolean isRolloverEnabled(){
		return rolloverEnabled;
	}

	public boolean isRolloverRow(int row){
		return rolloverEnabled && row == rolloverRow;
	}

	private void setRolloverRow(int row){
		if(row != rolloverRow){
			rolloverRow = row;
			repaint();
		}
	}

	/** True while the table holds the focus in the active window. */
	public boolean isActive(){
		return isFocusOwner();
	}

	/** Scrolls the rectangle into view in the middle of the viewport. */
	public void scrollCustom(Rectangle rectangle){
		if(getParent() instanceof JViewport){
			int extra = Math.max(0, (getParent().getHeight() - rectangle.height) / 2);
			rectangle = new Rectangle(rectangle.x, rectangle.y - extra, rectangle.width, rectangle.height + 2 * extra);
		}
		scrollRectToVisible(rectangle);
	}

	/** A half transparent copy of the icon, or null. */
	public static ImageIcon fadeImage(Icon icon){
		if(icon == null){
			return null;
		}
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		icon.paintIcon(null, graphics, 0, 0);
		graphics.dispose();
		return new ImageIcon(image);
	}
}
