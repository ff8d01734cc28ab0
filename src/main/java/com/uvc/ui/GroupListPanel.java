package com.uvc.ui;

/**
 * The caption above a list of groups (a SectionHeader).
 */
public class GroupListPanel extends SectionHeader {

	public void setCaption(String caption){
		setTitle(caption);
	}
}
