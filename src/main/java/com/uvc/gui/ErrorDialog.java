/*
 * Builds and shows a modal message box whose body is a panel: the message label on top and, when
 * details are given, a toggle row and a hidden scrolling text area that the toggle reveals. All
 * the work is in show, so creating the object is the whole use.
 */
package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Shows a message box (of a JOptionPane message type) with a Details button that opens the
 * detail text below the message. It shows on the event thread when made on another thread.
 */
public class ErrorDialog {

	public ErrorDialog(Object owner, String message, String details, String title, int messageType){
		// On the event thread the box shows at once and the constructor returns only when it
		// closes; from any other thread invokeLater queues it and the constructor returns right
		// away.
		if(SwingUtilities.isEventDispatchThread()){
			show(owner, message, details, title, messageType);
		}else{
			SwingUtilities.invokeLater(() -> show(owner, message, details, title, messageType));
		}
	}

	private static void show(Object owner, String message, String details, String title, int messageType){
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		// Null or empty details give a plain message with no Details button.
		if(details != null && details.length() > 0){
			JTextArea text = new JTextArea(details);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(text);
			scroll.setPreferredSize(new Dimension(360, 100));
			scroll.setVisible(false);
			JToggleButton toggle = new JToggleButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Details"));
			toggle.addActionListener(event -> {
				scroll.setVisible(toggle.isSelected());
				// Repacking the dialog's window grows or shrinks it to fit the shown or hidden
				// text.
				Window window = SwingUtilities.getWindowAncestor(panel);
				if(window != null){
					window.pack();
				}
			});
			JPanel toggleRow = new JPanel(new BorderLayout());
			toggleRow.add(toggle, BorderLayout.WEST);
			panel.add(toggleRow, BorderLayout.CENTER);
			panel.add(scroll, BorderLayout.SOUTH);
		}
		// An owner that is not a Component, null included, places the box over JOptionPane's
		// default frame.
		JOptionPane.showMessageDialog(owner instanceof Component ? (Component) owner : null, panel, title, messageType);
	}
}
