/*
 * Builds actions with bundle texts by passing the arguments unchanged to
 * ActionFactory.createAction and returning its result.
 */
package com.uvc.ui;

import com.uvc.gui.ActionFactory;

import java.awt.event.ActionListener;

/**
 * Loads actions whose texts come from a bundle (through ActionFactory.createAction).
 */
public final class LoadCallback {

	public static ActionFactory loadAction(String bundle, String nameKey, String command, ActionListener listener){
		return ActionFactory.createAction(bundle, nameKey, command, listener);
	}

	/**
	 * Adds tooltipKey between nameKey and command.
	 */
	public static ActionFactory loadAction(String bundle, String nameKey, String tooltipKey, String command, ActionListener listener){
		return ActionFactory.createAction(bundle, nameKey, tooltipKey, command, listener);
	}
}
