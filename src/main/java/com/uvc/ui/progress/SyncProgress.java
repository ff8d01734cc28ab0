package com.uvc.ui.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.uvc.utils.LocaleUtils;

/**
 * A small window, shown when created, with the progress of a mailbox sync and a Cancel button.
 * Its mode is RUNNING, then DONE when finished or CANCELLED when the user stopped it; work in
 * progress reads isCancelled to stop early.
 */
public class SyncProgress extends com.uvc.gui.progress.ProgressMonitor implements ActionListener {
	public static final int RUNNING = 0;
	public static final int DONE = 1;
	public static final int CANCELLED = 2;
	final JDialog dialog;
	final JProgressBar progressBar;
	final JLabel statusLabel;
	private volatile int mode = RUNNING;

	public SyncProgress() {
		this(null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send_and_Receive_All"));
	}

	public SyncProgress(Component owner, String title) {
		super(owner, title);
		Window window = owner == null ? null : SwingUtilities.getWindowAncestor(owner);
		dialog = new JDialog(window, title);
		progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		statusLabel = new JLabel(" ");
		JButton cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancelButton.addActionListener(this);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(statusLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setSize(Math.max(dialog.getWidth(), 320), dialog.getHeight());
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public int getMode() {
		return mode;
	}

	public boolean isCancelled() {
		return mode == CANCELLED;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	/** Shows a status text; safe from any thread. */
	public void setStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText(text);
			}
		});
	}

	/** Closes the window; the mode becomes DONE unless the sync was cancelled. */
	public void finish() {
		if (mode == RUNNING) {
			mode = DONE;
		}
		dialog.dispose();
	}

	/** The mode as a ProgressMonitor state, for work that reports through one. */
	@Override
	public int getState() {
		return mode == CANCELLED ? com.uvc.gui.progress.ProgressMonitor.CANCELLED : mode == DONE ? com.uvc.gui.progress.ProgressMonitor.DONE : com.uvc.gui.progress.ProgressMonitor.RUNNING;
	}

	@Override
	public void setProgress(final int percent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setValue(percent);
			}
		});
	}

	@Override
	public void close() {
		finish();
	}

	public void actionPerformed(ActionEvent e) {
		mode = CANCELLED;
		statusLabel.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
	}
}
