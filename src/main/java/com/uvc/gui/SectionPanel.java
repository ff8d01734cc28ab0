package com.uvc.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel of an option page framed with a titled border.
 */
public class SectionPanel extends JPanel {

	public SectionPanel(){
		setOpaque(false);
	}

	public void setTitle(String title){
		setBorder(BorderFactory.createTitledBorder(title));
	}
}
