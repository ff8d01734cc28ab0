package com.uvc.services;

import javax.swing.text.JTextComponent;

/**
 * One spell checker: checks given text components at once, or one component as the user types.
 */
public interface SpellCheckInstanceInterface {

	public void check(JTextComponent[] components);

	public void setSpellCheckAsYouTypeComponent(JTextComponent component);

	/** Stops checking component (all components for null) and frees the checker. */
	public void dispose(JTextComponent component);
}
