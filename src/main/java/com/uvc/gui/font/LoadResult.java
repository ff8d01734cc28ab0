/*
 * Builds a font chooser from three inputs: a list of installed families, a list of the seven HTML
 * sizes cut off at maxSize, and bold and italic boxes that stay hidden until configure shows them.
 * Every change to a list or box runs updatePreview, which builds a font through getSelectedFont
 * and sets it on the sample label. OK, Cancel and the window's close button all end in close,
 * which records the answer, disposes the dialog and then runs the task given to showDialog. Point
 * sizes come from the style sheet when one is given, else from SIZES.
 */
package com.uvc.gui.font;

import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.html.StyleSheet;

/**
 * The font dialog: a family, one of the HTML font sizes (up to a largest size) and, when
 * configured, bold and italic. After it closes, isAccepted tells whether the user pressed OK.
 */
public class LoadResult extends JDialog {

	/**
	 * Point sizes of HTML sizes 1 to 7 in ascending order; index i stands for HTML size i + 1.
	 */
	private static final int[] SIZES = {8, 10, 12, 14, 18, 24, 36};

	private final StyleSheet styleSheet;
	private final JList families = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	private final JList sizes;
	private final JCheckBox bold = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Bold"));
	private final JCheckBox italic = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Italic"));
	private final JLabel preview = new JLabel("AaBbYyZz", JLabel.CENTER);
	private boolean accepted;
	private Runnable closeTask;

	/** The sizes are those of sheet's HTML sizes 1 to 7 (the standard ones without a sheet) up to maxSize. */
	public LoadResult(JDialog owner, boolean modal, Font font, StyleSheet sheet, int maxSize){
		super(owner, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font"), modal);
		styleSheet = sheet;
		ArrayList labels = new ArrayList();
		String[] all = getSizeLabels();
		// The loop stops at the first size above maxSize, which relies on SIZES ascending: maxSize
		// 14 keeps 8, 10, 12 and 14, four labels.
		for(int i = 0; i < SIZES.length && SIZES[i] <= maxSize; i++){
			labels.add(all[i]);
		}
		sizes = new JList(labels.toArray());
		families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if(font != null){
			families.setSelectedValue(font.getFamily(), true);
			// The nearest size may lie beyond the cut list, so it is clamped to the last entry: a
			// 24 point font with maxSize 14 gives index 5, clamped to 3.
			sizes.setSelectedIndex(Math.min(getSizeIndex(font.getSize(), sheet), labels.size() - 1));
			bold.setSelected(font.isBold());
			italic.setSelected(font.isItalic());
		}else{
			families.setSelectedIndex(0);
			// Without a font the third entry is chosen (12 without a sheet), or the last one when
			// fewer are listed.
			sizes.setSelectedIndex(Math.min(2, labels.size() - 1));
		}
		families.addListSelectionListener(event -> updatePreview());
		sizes.addListSelectionListener(event -> updatePreview());
		bold.addActionListener(event -> updatePreview());
		italic.addActionListener(event -> updatePreview());
		// Hidden by default; configure(true, ...) shows them.
		bold.setVisible(false);
		italic.setVisible(false);

		JPanel lists = new JPanel(new BorderLayout(8, 0));
		JScrollPane familyScroll = new JScrollPane(families);
		familyScroll.setPreferredSize(new Dimension(200, 180));
		JScrollPane sizeScroll = new JScrollPane(sizes);
		sizeScroll.setPreferredSize(new Dimension(60, 180));
		lists.add(familyScroll, BorderLayout.CENTER);
		lists.add(sizeScroll, BorderLayout.EAST);
		JPanel styles = new JPanel(new FlowLayout(FlowLayout.LEADING));
		styles.add(bold);
		styles.add(italic);
		preview.setPreferredSize(new Dimension(260, 60));
		preview.setBorder(BorderFactory.createEtchedBorder());
		JPanel south = new JPanel(new BorderLayout());
		south.add(styles, BorderLayout.NORTH);
		south.add(preview, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new GridLayout(1, 2, 6, 0));
		JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		ok.addActionListener(event -> close(true));
		cancel.addActionListener(event -> close(false));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonRow.add(buttons);
		south.add(buttonRow, BorderLayout.SOUTH);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(lists, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		// the window's close button cancels
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent event){
				close(false);
			}
		});
		// Sets the preview once so the label shows the preselected font before any change.
		updatePreview();
	}

	/** The labels of the seven HTML font sizes. */
	public static String[] getSizeLabels(){
		String[] labels = new String[SIZES.length];
		for(int i = 0; i < SIZES.length; i++){
			labels[i] = Integer.toString(SIZES[i]);
		}
		return labels;
	}

	/** The index of the HTML size nearest to pointSize (in sheet's sizes when given). */
	public static int getSizeIndex(int pointSize, StyleSheet sheet){
		// Ties keep the lower index because the test is a strict less-than: without a sheet, 11 is
		// 1 away from both 10 and 12 and gives index 1, and 16 gives index 3 (14).
		int best = 0;
		for(int i = 0; i < SIZES.length; i++){
			float size = sheet != null ? sheet.getPointSize(i + 1) : SIZES[i];
			float bestSize = sheet != null ? sheet.getPointSize(best + 1) : SIZES[best];
			if(Math.abs(size - pointSize) < Math.abs(bestSize - pointSize)){
				best = i;
			}
		}
		return best;
	}

	/** showStyles shows the bold and italic choices; previewText, when given, replaces the sample text. */
	public void configure(boolean showStyles, String previewText){
		bold.setVisible(showStyles);
		italic.setVisible(showStyles);
		if(previewText != null){
			preview.setText(previewText);
		}
	}

	/** Shows the dialog over parent; closeTask runs once it closes. */
	public void showDialog(Component parent, Runnable closeTask, boolean center){
		this.closeTask = closeTask;
		// Packing comes before setLocationRelativeTo so the size is known when placing; for a
		// modal dialog setVisible returns only after the dialog closes.
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void close(boolean ok){
		// accepted is set before closeTask runs, so the task can read isAccepted.
		accepted = ok;
		setVisible(false);
		dispose();
		if(closeTask != null){
			closeTask.run();
		}
	}

	private void updatePreview(){
		preview.setFont(getSelectedFont());
	}

	public boolean isAccepted(){
		return accepted;
	}

	public int getSelectedSizeIndex(){
		// An empty selection (-1) reads as index 0.
		return Math.max(0, sizes.getSelectedIndex());
	}

	public Font getSelectedFont(){
		Object family = families.getSelectedValue();
		if(family == null){
			// No family selected gives null, which updatePreview passes on to the label.
			return null;
		}
		int index = getSelectedSizeIndex();
		// The sheet counts HTML sizes from 1, hence index + 1.
		float size = styleSheet != null ? styleSheet.getPointSize(index + 1) : SIZES[index];
		int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
		// The Font constructor takes whole points, so the font is made at size 1 and deriveFont
		// sets the float size, which keeps a fractional size from the sheet.
		return new Font((String) family, style, 1).deriveFont(size);
	}

	public Font getResult(){
		return getSelectedFont();
	}
}
