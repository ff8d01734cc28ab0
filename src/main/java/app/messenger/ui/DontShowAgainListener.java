package app.messenger.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class DontShowAgainListener implements ActionListener {
	final SaveMessageTask task;
	
	DontShowAgainListener(SaveMessageTask t) {
		task = t;
	}
	
	public void actionPerformed(ActionEvent evt) {
		//There is only one widget that can trigger this action.
		task.composer.userSettings.hideAddRecipientPrompt = ((JCheckBox) evt.getSource()).isSelected();
		// Settings are saved on every toggle, so unchecking the box again before closing restores
		// the prompt.
		task.composer.applicationInterface.saveSettings();
	}
}
