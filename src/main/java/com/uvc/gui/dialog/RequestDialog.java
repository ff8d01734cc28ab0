package com.uvc.gui.dialog;

import com.uvc.module.AbstractDetailPanel;
import com.uvc.ui.dialog.DialogButtonPanel;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * A dialog that asks the user to accept a request shown by a detail panel; isAccepted tells the
 * answer once it has closed.
 */
public class RequestDialog extends ModalDialog {

	public RequestDialog(Frame owner, boolean modal, AbstractDetailPanel panel, String title, Object listener){
		super(owner, modal, panel, title, listener, DialogMode.STANDARD);
		getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
		pack();
	}

	/** The listener (a Runnable runs once the dialog has closed), when it needs the dialog itself. */
	public void setListener(Object listener){
		this.listener = listener;
	}

	/** OK: the panel takes its values; the request is accepted when it agrees. */
	public boolean doOk(){
		if(!detailPanel.doOk(true)){
			return false;
		}
		return super.doOk();
	}
}
