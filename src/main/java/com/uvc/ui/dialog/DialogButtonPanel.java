package com.uvc.ui.dialog;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import com.uvc.ui.BaseDialog;
import com.uvc.utils.LocaleUtils;

/**
 * The OK and Cancel buttons at the foot of a dialog (OK alone with okOnly). OK is the default
 * button and runs the dialog's OK hook (doOk); Cancel runs doCancel.
 */
public class DialogButtonPanel extends JPanel implements ActionListener {
	final BaseDialog dialog;
	final JButton okButton;
	final JButton cancelButton;

	public DialogButtonPanel(BaseDialog dialog, boolean okOnly) {
		super(new FlowLayout(FlowLayout.TRAILING, 5, 0));
		this.dialog = dialog;
		setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		okButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		okButton.setActionCommand("OkAction");
		okButton.addActionListener(this);
		add(okButton);
		cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancelButton.setActionCommand("CancelAction");
		cancelButton.addActionListener(this);
		if (!okOnly) {
			add(cancelButton);
		}
		dialog.getRootPane().setDefaultButton(okButton);
	}

	public JButton getOkButton() {
		return okButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			dialog.doOk();
		} else {
			dialog.doCancel();
		}
	}
}
