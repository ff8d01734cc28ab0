package com.uvc.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The white band at the top of a dialog: a bold title, a wrapped description and an icon at the
 * trailing side; framed, it gets a line under it.
 */
public class BannerPanel extends JPanel {
	final JLabel titleLabel;
	final JTextArea textArea;
	final JLabel iconLabel;

	public BannerPanel(String title, String text, Icon icon) {
		super(new BorderLayout(10, 3));
		setBackground(Color.white);
		titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setOpaque(false);
		textArea.setFont(UIManager.getFont("Label.font"));
		textArea.setColumns(30);
		iconLabel = new JLabel(icon);
		if (title != null) {
			add(titleLabel, BorderLayout.NORTH);
		}
		add(textArea, BorderLayout.CENTER);
		if (icon != null) {
			add(iconLabel, BorderLayout.LINE_END);
		}
		setFramed(false);
	}

	/** With a frame the banner gets a line at its bottom edge. */
	public void setFramed(boolean framed) {
		Color line = UIManager.getColor("controlShadow");
		setBorder(framed
				? BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, line != null ? line : Color.gray),
						BorderFactory.createEmptyBorder(10, 10, 10, 10))
				: BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}
}
