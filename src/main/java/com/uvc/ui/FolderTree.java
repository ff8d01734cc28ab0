package com.uvc.ui;

import javax.swing.JTree;

/**
 * A folder tree that can show all its folders expanded, also each time its model is replaced (autoExpand).
 */
public class FolderTree extends JTree {

	private boolean autoExpand;

	public FolderTree(){
		addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, event -> {
			if(autoExpand){
				expandAll();
			}
		});
	}

	public void setAutoExpand(boolean autoExpand){
		this.autoExpand = autoExpand;
		if(autoExpand){
			expandAll();
		}
	}

	public void expandAll(){
		for(int row = 0; row < getRowCount(); row++){
			expandRow(row);
		}
	}
}
