/*
 * A plain document that cuts each insert to the room left under maxLength; with singleLine it
 * strips CR and LF first.
 */
package com.uvc.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that refuses text beyond a maximum length; with singleLine, line breaks are dropped.
 */
public class MaxLengthDocument extends PlainDocument {

	private final int maxLength;
	private final boolean singleLine;

	public MaxLengthDocument(int maxLength, boolean singleLine){
		this.maxLength = maxLength;
		this.singleLine = singleLine;
	}

	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if(text == null){
			return;
		}
		if(singleLine){
			text = text.replace("\r", "").replace("\n", "");
		}
		// Room is measured after stripping, so line breaks never use it up. For example, with
		// maxLength 10 and length 8, inserting "abc" keeps "ab".
		int room = maxLength - getLength();
		if(room <= 0){
			return;
		}
		if(text.length() > room){
			text = text.substring(0, room);
		}
		super.insertString(offset, text, attributes);
	}
}
