/*
 * Sets up a non-focusable rollover button with its text below its icon. The icon is loaded by name
 * and reloaded whenever the action is configured or its small icon changes, so a named icon that
 * loads wins over the action's icon. The client property "overrideActionText" replaces the
 * action's name as the button text whenever either one changes, unless the client property
 * "hideActionText" is true.
 */
package com.uvc.widgets;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import com.uvc.gui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

/**
 * A main toolbar button whose icon is named, shown with its text below. The client
 * property "overrideActionText" replaces the action's text.
 */
public class ToolbarItem extends JButton {
	private String iconName;

	public ToolbarItem() {
		setFocusable(false);
		setRolloverEnabled(true);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
		// putClientProperty fires a property change under the property's key, so setting the
		// override at any time updates the text.
		addPropertyChangeListener("overrideActionText", new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent event) {
				applyOverrideText();
			}
		});
	}

	void applyOverrideText() {
		Object text = getClientProperty("overrideActionText");
		if (text instanceof String && !Boolean.TRUE.equals(getClientProperty("hideActionText"))) {
			setText((String) text);
		}
	}

	public String getIconName() {
		return iconName;
	}

	/** Sets the icon loaded by name through IconLoader. */
	public void setIconName(String name) {
		iconName = name;
		ImageIcon icon = IconLoader.load(name);
		if (icon != null) {
			setIcon(icon);
		}
	}

	public void setLocaleToolTip(String bundle, String key) {
		setToolTipText(LocaleUtils.getString(bundle, key));
	}

	protected void actionPropertyChanged(Action action, String propertyName) {
		super.actionPropertyChanged(action, propertyName);
		// super has just copied the action's new icon; loading the named icon again puts it back.
		if (iconName != null && Action.SMALL_ICON.equals(propertyName)) {
			setIconName(iconName);
		}
		if (Action.NAME.equals(propertyName)) {
			applyOverrideText();
		}
	}

	protected void configurePropertiesFromAction(Action a) {
		// super copies the action's text and icon, which would otherwise overwrite the named icon
		// and the override text.
		super.configurePropertiesFromAction(a);
		if (iconName != null) {
			setIconName(iconName);
		}
		applyOverrideText();
	}
}
