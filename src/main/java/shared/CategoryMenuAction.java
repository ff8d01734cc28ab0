package shared;

import com.uvc.core.AbstractApplication;
import com.uvc.data.CategoryData;
import com.uvc.ui.MenuButton;

import model.UserPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The tool bar button of categories: its menu holds the category action (the category dialog)
 * and one item per category, which hands the command prefix followed by the category's name
 * to the listener.
 */
public class CategoryMenuAction extends MenuButton {

	private CategoryData[] categories;

	public CategoryMenuAction(final Action action, final String commandPrefix, final ActionListener listener, final AbstractApplication app, final CategoryData.ViewType viewType){
		super(action);
		final JPopupMenu menu = new JPopupMenu();
		menu.addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuWillBecomeVisible(PopupMenuEvent event){
				menu.removeAll();
				menu.add(new JMenuItem(action));
				if(categories == null){
					categories = ((UserPreferences) app.getUserPreferenceData()).getCategoryData(viewType);
				}
				if(categories.length > 0){
					menu.addSeparator();
				}
				for(int i = 0; i < categories.length; i++){
					final String command = commandPrefix + categories[i].name;
					JMenuItem item = new JMenuItem(categories[i].name, new common.ColorIcon(categories[i].color, 12));
					item.addActionListener(e -> listener.actionPerformed(new ActionEvent(CategoryMenuAction.this, ActionEvent.ACTION_PERFORMED, command)));
					menu.add(item);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent event){
			}

			public void popupMenuCanceled(PopupMenuEvent event){
			}
		});
		setPopupMenu(menu);
	}

	/** The categories the menu offers; by default those of the user's settings. */
	public void setCategories(CategoryData[] categories){
		this.categories = categories;
	}
}
