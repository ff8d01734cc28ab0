package com.uvc.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import javax.swing.Icon;

/**
 * A category that items can be marked with: a name and a colour. An item's categories are
 * written as their names joined by "; ".
 */
public class CategoryData {

	/** The module whose categories are meant. */
	public enum ViewType {INBOX}

	public static final String SEPARATOR = "; ";

	public final String name;
	public final Color color;

	public CategoryData(String name, Color color){
		this.name = name;
		this.color = color;
	}

	/**
	 * The categories named in text, in its order, found among all ignoring case; with
	 * createMissing set, an unknown name gets a grey category of its own, otherwise it is left
	 * out.
	 */
	public static CategoryData[] getCagoriesFromString(CategoryData[] all, String text, boolean createMissing){
		ArrayList found = new ArrayList();
		if(text != null){
			String[] names = text.split(";");
			for(int i = 0; i < names.length; i++){
				String name = names[i].trim();
				if(name.length() == 0){
					continue;
				}
				CategoryData match = null;
				for(int j = 0; all != null && j < all.length && match == null; j++){
					if(all[j].name.equalsIgnoreCase(name)){
						match = all[j];
					}
				}
				if(match == null && createMissing){
					match = new CategoryData(name, Color.gray);
				}
				if(match != null){
					found.add(match);
				}
			}
		}
		return (CategoryData[]) found.toArray(new CategoryData[found.size()]);
	}

	/**
	 * An icon of the categories' colours side by side, at most width wide; null for none.
	 */
	public static Icon getIcon(final CategoryData[] categories, final int width, final int height){
		if(categories == null || categories.length == 0){
			return null;
		}
		final int box = Math.max(4, Math.min(height, width / categories.length));
		return new Icon(){
			public void paintIcon(Component c, Graphics g, int x, int y){
				for(int i = 0; i < categories.length; i++){
					g.setColor(categories[i].color);
					g.fillRect(x + i * box + 1, y + 1, box - 2, getIconHeight() - 2);
					g.setColor(categories[i].color.darker());
					g.drawRect(x + i * box + 1, y + 1, box - 3, getIconHeight() - 3);
				}
			}

			public int getIconWidth(){
				return box * categories.length;
			}

			public int getIconHeight(){
				return Math.min(height, box);
			}
		};
	}

	public String toString(){
		return name;
	}
}
