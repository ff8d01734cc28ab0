/*
 * STAND-IN for the host program's spell-check engine, which this client does not hold: it has no
 * dictionary, so it marks no word.
 */
package com.uvc.host;

import com.uvc.services.SpellCheckInstanceInterface;

import javax.swing.text.JTextComponent;

public class SpellCheck implements SpellCheckInstanceInterface {

	public SpellCheckInstanceInterface getSpellCheckInstance(boolean create){
		return this;
	}

	public SpellCheckInstanceInterface getSpellCheckAsYouTypeInstance(boolean create){
		return this;
	}

	public void check(JTextComponent[] components){
	}

	public void setSpellCheckAsYouTypeComponent(JTextComponent component){
	}

	public void dispose(JTextComponent component){
	}
}
