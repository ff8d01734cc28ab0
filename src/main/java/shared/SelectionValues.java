/*
 * Lets the user set the categories of one or more items at once. The constructor reads the
 * category list for the view type from the user preferences and ticks each box whose category
 * every item already has. After the dialog is accepted, getValues rewrites each item's category
 * text by adding ticked categories and removing the ones the user cleared. isDirty compares the
 * boxes with their starting state. toggleCategory is the shared step that adds or removes one name
 * in such a text.
 */
package shared;

import com.uvc.core.AbstractApplication;
import com.uvc.data.CategoryData;
import com.uvc.ui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import model.UserPreferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The category dialog: one check box per category, for one or more items whose categories are
 * given as text ("a; b"). A box is ticked when every item has the category.
 */
public class SelectionValues extends BaseDialog implements common.SelectionValues {

	/**
	 * One category text per item, possibly null for an item without categories; the array is kept
	 * as given.
	 */
	private final String[] original;
	/**
	 * Parallel to boxes: the box at an index stands for the category at the same index.
	 */
	private final CategoryData[] categories;
	private final JCheckBox[] boxes;

	public SelectionValues(Frame owner, boolean modal, CategoryData.ViewType viewType, String[] values, AbstractApplication app){
		super(owner, modal);
		setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Categories..."));
		original = values;
		categories = ((UserPreferences) app.getUserPreferenceData()).getCategoryData(viewType);
		boxes = new JCheckBox[categories.length];
		JPanel list = new JPanel(new GridLayout(0, 1));
		for(int i = 0; i < categories.length; i++){
			boxes[i] = new JCheckBox(categories[i].name, new common.ColorIcon(categories[i].color, 12), allHave(categories[i].name));
			list.add(boxes[i]);
		}
		list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		ok.addActionListener(e -> doOk());
		JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancel.addActionListener(e -> doCancel());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setCloseOnEscape(true);
	}

	/**
	 * Rebuilds a box's starting state from the item texts. With no items it returns false, so no
	 * box starts ticked.
	 */
	private boolean allHave(String category){
		for(int i = 0; i < original.length; i++){
			if(!contains(original[i], category)){
				return false;
			}
		}
		return original.length > 0;
	}

	/**
	 * Names are split on ";", trimmed and compared ignoring case, so "Work; Home" contains "home".
	 * A null text contains nothing.
	 */
	private static boolean contains(String links, String category){
		String[] names = links == null ? new String[0] : links.split(";");
		for(int i = 0; i < names.length; i++){
			if(names[i].trim().equalsIgnoreCase(category)){
				return true;
			}
		}
		return false;
	}

	/** Adds category to links, or removes it when it is there. */
	public static String toggleCategory(String links, String category){
		// Every entry equal to the category, ignoring case, is dropped, and empty entries are
		// skipped. So "Home;;home; Work" toggled with "Home" keeps only Work. The category is
		// appended at the end only when no entry matched.
		String[] names = links == null ? new String[0] : links.split(";");
		ArrayList kept = new ArrayList();
		boolean removed = false;
		for(int i = 0; i < names.length; i++){
			String name = names[i].trim();
			if(name.equalsIgnoreCase(category)){
				removed = true;
			}else if(name.length() > 0){
				kept.add(name);
			}
		}
		if(!removed){
			kept.add(category);
		}
		return String.join(CategoryData.SEPARATOR, kept);
	}

	public boolean isReady(){
		return isAccepted();
	}

	/** The new categories of each item: a ticked box adds its category, a cleared one removes it. */
	public String[] getValues(){
		String[] values = new String[original.length];
		for(int item = 0; item < original.length; item++){
			String links = original[item] == null ? "" : original[item];
			for(int i = 0; i < boxes.length; i++){
				// Only categories on which the box and this item disagree are touched.
				if(boxes[i].isSelected() != contains(links, categories[i].name)){
					// A ticked box always adds its category. A cleared box removes it only when
					// the box started ticked. When it started clear, an item that has the category
					// keeps it: for items "A" and "A; B" with box B left clear, the second item
					// keeps B.
					if(boxes[i].isSelected() || boxes[i].isSelected() != allHave(categories[i].name)){
						links = toggleCategory(links, categories[i].name);
					}
				}
			}
			values[item] = links;
		}
		return values;
	}

	public String getValue(){
		// Computes the values of all items but returns only the first.
		return original.length > 0 ? getValues()[0] : "";
	}

	/** True when the user changed a box. */
	public boolean isDirty(){
		// A box ticked and then cleared again equals its starting state, so it does not count as a
		// change.
		for(int i = 0; i < boxes.length; i++){
			if(boxes[i].isSelected() != allHave(categories[i].name)){
				return true;
			}
		}
		return false;
	}
}
