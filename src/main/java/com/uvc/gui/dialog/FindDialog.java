/*
 * Builds a find dialog around a TabContent and keeps one search cursor, position, across calls to
 * findNext. Each call reads the whole document, searches from the cursor in the chosen direction,
 * has the target select the match and moves the cursor past it. A miss resets the cursor to the
 * start or end, so the next call wraps around. The Find Next button and Enter in the field both
 * run findNext.
 */
package com.uvc.gui.dialog;

import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Finds text in a TabContent: Find Next searches from the last match down (or up) and selects
 * the next match.
 */
public class FindDialog extends JDialog {

	private final TabContent target;
	private final JTextField field = new JTextField(24);
	private final JCheckBox matchCase = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Match_case"));
	private final JCheckBox up = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Search_up"));
	private final JLabel status = new JLabel(" ");
	/**
	 * -1 means no search yet, so findNext starts at the top, or at the end when searching up.
	 */
	private int position = -1;

	/** upward sets the first search direction. */
	public FindDialog(Frame owner, boolean modal, TabContent target, boolean upward){
		super(owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find"), modal);
		this.target = target;
		up.setSelected(upward);
		JButton next = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find_Next"));
		JButton close = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
		next.addActionListener(event -> findNext());
		field.addActionListener(event -> findNext());
		close.addActionListener(event -> setVisible(false));
		JPanel top = new JPanel(new BorderLayout(6, 0));
		top.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find_what:")), BorderLayout.WEST);
		top.add(field, BorderLayout.CENTER);
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		options.add(matchCase);
		options.add(up);
		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 4));
		buttons.add(next);
		buttons.add(close);
		JPanel center = new JPanel(new BorderLayout(0, 4));
		center.add(top, BorderLayout.NORTH);
		center.add(options, BorderLayout.CENTER);
		center.add(status, BorderLayout.SOUTH);
		JPanel content = new JPanel(new BorderLayout(10, 0));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(center, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.EAST);
		setContentPane(content);
		getRootPane().setDefaultButton(next);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Selects the next match of the text; true when there was one. */
	public boolean findNext(){
		String search = field.getText();
		Document document = target.getDocument();
		if(search.length() == 0){
			return false;
		}
		String text;
		try{
			text = document.getText(0, document.getLength());
		}catch(BadLocationException e){
			// A document that cannot be read counts as no match.
			return false;
		}
		if(!matchCase.isSelected()){
			text = text.toLowerCase();
			search = search.toLowerCase();
		}
		if(position < 0){
			position = up.isSelected() ? text.length() : 0;
		}
		// Upward, lastIndexOf from position minus the search length finds only matches ending at
		// or before position; e.g. with the last match at 10 and search "ab", it looks from 8
		// down, skipping that match.
		int index = up.isSelected() ? text.lastIndexOf(search, position - search.length()) : text.indexOf(search, position);
		if(index < 0){
			status.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Text_not_found"));
			// After a miss the cursor goes to the far end, so the next Find Next wraps around the
			// document.
			position = up.isSelected() ? text.length() : 0;
			return false;
		}
		status.setText(" ");
		target.selectRange(index, index + search.length(), up.isSelected());
		// Downward the cursor moves past the match's end so matches never overlap; upward it stays
		// at the match's start, which the search above steps back from.
		position = up.isSelected() ? index : index + search.length();
		return true;
	}
}
