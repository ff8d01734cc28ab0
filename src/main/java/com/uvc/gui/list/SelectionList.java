/*
 * Shows a JList backed by a DefaultListModel whose cells keep the default renderer's text and
 * colours and add the item's icon for ListItem values. setItems replaces the model's contents with
 * the given items, in their order.
 */
package com.uvc.gui.list;

import com.uvc.gui.model.ListItem;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of ListItems shown with their icons; several may be selected unless single is set.
 */
public class SelectionList extends JList {

	public SelectionList(boolean single){
		super(new DefaultListModel());
		setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused){
				super.getListCellRendererComponent(list, value, index, selected, focused);
				// Values that are not ListItems keep whatever icon the superclass set.
				if(value instanceof ListItem){
					setIcon(((ListItem) value).getIcon());
				}
				return this;
			}
		});
	}

	public void setItems(List items){
		// The cast holds because the constructor installs a DefaultListModel; giving the list
		// another kind of model would make it fail.
		DefaultListModel model = (DefaultListModel) getModel();
		model.clear();
		for(int i = 0; i < items.size(); i++){
			model.addElement(items.get(i));
		}
	}
}
