package com.uvc.ui;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * A label with the option pane icon of a message type (JOptionPane.ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, ...).
 */
public class MessageLabel extends JLabel {

	public MessageLabel(int messageType){
		String key = null;
		switch(messageType){
		case JOptionPane.ERROR_MESSAGE: key = "OptionPane.errorIcon"; break;
		case JOptionPane.INFORMATION_MESSAGE: key = "OptionPane.informationIcon"; break;
		case JOptionPane.WARNING_MESSAGE: key = "OptionPane.warningIcon"; break;
		case JOptionPane.QUESTION_MESSAGE: key = "OptionPane.questionIcon"; break;
		}
		if(key != null){
			setIcon(UIManager.getIcon(key));
		}
	}
}
