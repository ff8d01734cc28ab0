package com.uvc.gui.dialog;

import com.uvc.module.AbstractDetailPanel;
import com.uvc.ui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A dialog that hosts a detail panel. When listener is a Runnable it runs once the dialog has
 * closed.
 */
public class ModalDialog extends BaseDialog {

	protected final DialogMode dialogMode;
	private boolean closed;

	public ModalDialog(Frame owner, boolean modal, AbstractDetailPanel panel, String title, Object listener, DialogMode dialogMode){
		super(owner, panel, listener);
		this.dialogMode = dialogMode;
		setModal(modal);
		setTitle(title);
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.initialize(this, listener);
		// closeDialog disposes right after hiding, which drops the hidden event: closing counts too.
		addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent event){
				onHidden();
			}
		});
	}

	public void onHidden(){
		super.onHidden();
		if(!closed && listener instanceof Runnable){
			closed = true;
			((Runnable) listener).run();
		}
	}
}
