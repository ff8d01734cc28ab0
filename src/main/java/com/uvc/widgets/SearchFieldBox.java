/*
 * Builds a panel styled as one text field, with an icon label at its leading edge and the text
 * field in the centre. Pressing the label opens the scope popup under it. Enter in the field, or a
 * call to showPopup, sends a new "SearchAction" event with the text field as source to the single
 * listener. rebuild makes a fresh box for a new listener, copies the text across and swaps it into
 * the parent at the same position.
 */
package com.uvc.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;

import com.uvc.gui.icons.IconLoader;
import com.uvc.ui.icon.ArrowIcon;

/**
 * The search field of a module: a text field with a scope menu at its left. Enter (or a cleared
 * field) sends "SearchAction" to the listener, with the field as source.
 */
public class SearchFieldBox extends JPanel implements ActionListener {
	public static final String SEARCH_COMMAND = "SearchAction";
	/**
	 * May be null; actionPerformed then does nothing.
	 */
	final ActionListener listener;
	/**
	 * May be null: the label then opens nothing and isPopupVisible reports false.
	 */
	final JPopupMenu scopeMenu;
	final JTextField textField;
	final JLabel scopeLabel;

	SearchFieldBox(ActionListener listener, JPopupMenu scopeMenu) {
		super(new BorderLayout(2, 0));
		this.listener = listener;
		this.scopeMenu = scopeMenu;
		textField = new JTextField(20);
		textField.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		textField.addActionListener(this);
		scopeLabel = new JLabel(IconLoader.load("Messenger/Find"));
		// When the named icon can't be loaded, a small dark grey down arrow is drawn instead.
		if (scopeLabel.getIcon() == null) {
			scopeLabel.setIcon(new ArrowIcon(Color.darkGray, Color.darkGray, Color.darkGray, 7, ArrowIcon.DOWN));
		}
		scopeLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 1));
		scopeLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SearchFieldBox.this.scopeMenu != null) {
					SearchFieldBox.this.scopeMenu.show(scopeLabel, 0, scopeLabel.getHeight());
				}
			}
		});
		// The panel takes the field background and border from the look and feel while the inner
		// field gets an empty border, so both parts read as one field.
		setBackground(UIManager.getColor("TextField.background"));
		setBorder(UIManager.getBorder("TextField.border"));
		add(scopeLabel, BorderLayout.LINE_START);
		add(textField, BorderLayout.CENTER);
	}

	public static SearchFieldBox create(ActionListener listener, JPopupMenu scopeMenu) {
		return new SearchFieldBox(listener, scopeMenu);
	}

	/** A new box for the listener, keeping the text and the scope menu (after a look change). */
	public SearchFieldBox rebuild(ActionListener listener) {
		SearchFieldBox box = new SearchFieldBox(listener, scopeMenu);
		box.textField.setText(textField.getText());
		// A box not yet added anywhere is simply returned for the caller to place.
		if (getParent() != null) {
			java.awt.Container parent = getParent();
			// BorderLayout positions are kept by constraint; for other layouts only the index is
			// kept.
			Object constraints = parent.getLayout() instanceof BorderLayout ? ((BorderLayout) parent.getLayout()).getConstraints(this) : null;
			// The index is taken before removal so the new box returns to the same slot; a third
			// child stays third.
			int index = java.util.Arrays.asList(parent.getComponents()).indexOf(this);
			parent.remove(this);
			parent.add(box, constraints, index);
			// validate lays out the parent again so the new box appears at once.
			parent.validate();
		}
		return box;
	}

	public String getSearchText() {
		return textField.getText();
	}

	public void setSearchText(String text) {
		textField.setText(text);
	}

	/** Searches for text: puts it in the field and sends the search. */
	public void showPopup(String text) {
		textField.setText(text);
		textField.requestFocusInWindow();
		// The null event is never read, because actionPerformed builds its own event.
		actionPerformed(null);
	}

	public boolean isPopupVisible() {
		return scopeMenu != null && scopeMenu.isVisible();
	}

	public void hidePopup() {
		if (scopeMenu != null) {
			scopeMenu.setVisible(false);
		}
	}

	public JTextField getTextField() {
		return textField;
	}

	public void actionPerformed(ActionEvent e) {
		if (listener != null) {
			// The source is the text field, not this panel, so listeners can read the query from
			// it.
			listener.actionPerformed(new ActionEvent(textField, ActionEvent.ACTION_PERFORMED, SEARCH_COMMAND));
		}
	}
}
