package common;

import com.uvc.data.CategoryData;

import javax.swing.Icon;

/**
 * A category in a list, shown with a square of its colour.
 */
public class CategoryListItem {

	private final CategoryData category;
	private final Icon icon;

	public CategoryListItem(CategoryData category, int iconSize){
		this.category = category;
		this.icon = new ColorIcon(category.color, iconSize);
	}

	public CategoryData getCategory(){
		return category;
	}

	public Icon getIcon(){
		return icon;
	}

	public String toString(){
		return category.toString();
	}
}
