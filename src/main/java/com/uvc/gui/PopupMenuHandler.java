package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * The context menu of a text component (Cut, Copy, Paste and Select All, or only Copy and Select
 * All when not editable), shown on the platform's popup trigger. It listens to the component
 * from its creation.
 */
public class PopupMenuHandler extends MouseAdapter {

	protected final JTextComponent textComponent;
	private final boolean editable;
	private JPopupMenu menu;

	public PopupMenuHandler(JTextComponent textComponent, boolean editable){
		this.textComponent = textComponent;
		this.editable = editable;
		textComponent.addMouseListener(this);
	}

	/** The menu, built on the first call. */
	protected JPopupMenu createMenu(){
		if(menu == null){
			menu = new JPopupMenu();
			if(editable){
				menu.add(item(new DefaultEditorKit.CutAction(), "Cut"));
			}
			menu.add(item(new DefaultEditorKit.CopyAction(), "Copy"));
			if(editable){
				menu.add(item(new DefaultEditorKit.PasteAction(), "Paste"));
			}
			menu.addSeparator();
			menu.add(item(textComponent.getActionMap().get(DefaultEditorKit.selectAllAction), "Select_All"));
		}
		return menu;
	}

	private static JMenuItem item(javax.swing.Action action, String key){
		JMenuItem item = new JMenuItem(action);
		item.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", key));
		return item;
	}

	/** Shows the menu at point of the text component. */
	protected void showMenu(Point point){
		JPopupMenu popup = createMenu();
		if(popup.getComponentCount() > 0){
			popup.show(textComponent, point.x, point.y);
		}
	}

	public void mousePressed(MouseEvent event){
		if(event.isPopupTrigger()){
			showMenu(event.getPoint());
		}
	}

	public void mouseReleased(MouseEvent event){
		if(event.isPopupTrigger()){
			showMenu(event.getPoint());
		}
	}
}
