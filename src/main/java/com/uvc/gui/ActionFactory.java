package com.uvc.gui;

import com.uvc.gui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * An action whose name and tooltip come from a locale bundle; performing it hands an event with
 * the action's command to the listener. A null bundle takes the keys as the texts.
 */
public class ActionFactory extends AbstractAction {

	private final ActionListener listener;

	/**
	 * withTooltip sets the tooltip text, withAccelerator and withMnemonic read the keys
	 * "&lt;command&gt;.ACCELERATOR" and "&lt;command&gt;.MNEMONIC" of the bundle.
	 */
	public ActionFactory(String bundle, String nameKey, String tooltipKey, String command, boolean withTooltip, boolean withAccelerator, boolean withMnemonic){
		this(bundle, nameKey, tooltipKey, command, null, withTooltip, withAccelerator, withMnemonic);
	}

	protected ActionFactory(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener, boolean withTooltip, boolean withAccelerator, boolean withMnemonic){
		super(text(bundle, nameKey));
		this.listener = listener;
		putValue(Action.ACTION_COMMAND_KEY, command);
		if(withTooltip && tooltipKey != null){
			putValue(Action.SHORT_DESCRIPTION, text(bundle, tooltipKey));
		}
		if(withAccelerator && bundle != null && command != null){
			KeyStroke key = KeyStroke.getKeyStroke(LocaleUtils.getString(bundle, command + ".ACCELERATOR"));
			if(key != null){
				putValue(Action.ACCELERATOR_KEY, key);
			}
		}
		if(withMnemonic && bundle != null && command != null){
			String mnemonic = LocaleUtils.getString(bundle, command + ".MNEMONIC");
			if(mnemonic != null && mnemonic.length() == 1){
				putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyStroke.getKeyStroke(Character.toUpperCase(mnemonic.charAt(0)), 0).getKeyCode()));
			}
		}
	}

	private static String text(String bundle, String key){
		if(key == null || bundle == null){
			return key;
		}
		return LocaleUtils.getString(bundle, key);
	}

	public static ActionFactory create(String bundle, String nameKey, String command, ActionListener listener){
		return new ActionFactory(bundle, nameKey, null, command, listener, false, false, false);
	}

	public static ActionFactory create(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener){
		return new ActionFactory(bundle, nameKey, tooltipKey, command, listener, true, false, false);
	}

	public static ActionFactory create(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener, boolean withTooltip, boolean withAccelerator, boolean withMnemonic){
		return new ActionFactory(bundle, nameKey, tooltipKey, command, listener, withTooltip, withAccelerator, withMnemonic);
	}

	public static ActionFactory createAction(String bundle, String nameKey, String command, ActionListener listener){
		return create(bundle, nameKey, command, listener);
	}

	public static ActionFactory createAction(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener){
		return create(bundle, nameKey, tooltipKey, command, listener);
	}

	public static ActionFactory createAction(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener, boolean withTooltip, boolean withAccelerator, boolean withMnemonic){
		return create(bundle, nameKey, tooltipKey, command, listener, withTooltip, withAccelerator, withMnemonic);
	}

	public static ActionFactory createActionWithTooltip(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener){
		return create(bundle, nameKey, tooltipKey, command, listener);
	}

	/** An action for a text editing command (cut, copy, paste, undo, ...). */
	public static ActionFactory createTextAction(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener, boolean withTooltip, boolean withAccelerator, boolean withMnemonic){
		return create(bundle, nameKey, tooltipKey, command, listener, withTooltip, withAccelerator, withMnemonic);
	}

	/** An action for a check or radio menu item. */
	public static ActionFactory createChoice(String bundle, String nameKey, String command, ActionListener listener){
		return create(bundle, nameKey, command, listener);
	}

	/** An action for an item of a menu. */
	public static ActionFactory createMenuAction(String bundle, String nameKey, String command, ActionListener listener){
		return create(bundle, nameKey, command, listener);
	}

	public static ActionFactory createMenuAction(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener){
		return create(bundle, nameKey, tooltipKey, command, listener);
	}

	/** An action that only carries its name, for items whose owner listens to them itself. */
	public static ActionFactory createPlain(String bundle, String nameKey, String command, ActionListener listener){
		return create(bundle, nameKey, command, listener);
	}

	/** Sets the small icon loaded by IconLoader from the name. */
	public void setIconName(String name){
		putValue(Action.SMALL_ICON, IconLoader.load(name));
	}

	public void actionPerformed(ActionEvent event){
		if(listener != null){
			listener.actionPerformed(new ActionEvent(event.getSource(), event.getID(), (String) getValue(Action.ACTION_COMMAND_KEY), event.getWhen(), event.getModifiers()));
		}
	}
}
