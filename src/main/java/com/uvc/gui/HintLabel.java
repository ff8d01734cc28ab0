package com.uvc.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A grey hint drawn in the middle of an empty list or table; install puts it into a scroll
 * pane, where it shows while the view has no rows.
 */
public class HintLabel extends JLabel {

	public HintLabel(boolean bold, Icon icon, String text){
		super("<html><center>" + text + "</center></html>", icon, SwingConstants.CENTER);
		Color color = UIManager.getColor("Label.disabledForeground");
		setForeground(color != null ? color : Color.gray);
		if(!bold){
			setFont(getFont().deriveFont(java.awt.Font.PLAIN));
		}
	}

	/** Paints the hint over the viewport of scrollPane while its view is empty. */
	public void install(JScrollPane scrollPane){
		HintLabel hint = this;
		JViewport viewport = new JViewport(){
			public void paintChildren(Graphics g){
				super.paintChildren(g);
				if(isEmpty(getView())){
					hint.setBounds(0, 0, getWidth(), getHeight());
					Graphics hintGraphics = g.create();
					hint.paint(hintGraphics);
					hintGraphics.dispose();
				}
			}
		};
		viewport.setView(scrollPane.getViewport().getView());
		scrollPane.setViewport(viewport);
	}

	private static boolean isEmpty(java.awt.Component view){
		if(view instanceof javax.swing.JList){
			return ((javax.swing.JList) view).getModel().getSize() == 0;
		}
		if(view instanceof javax.swing.JTable){
			return ((javax.swing.JTable) view).getRowCount() == 0;
		}
		return false;
	}
}
