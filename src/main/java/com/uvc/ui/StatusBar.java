/*
 * Shows status text and a progress bar at the foot of the window. Both update methods may be
 * called from any thread, because each hands its work to the event thread.
 */
package com.uvc.ui;

import com.uvc.services.StatusBarInterface;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The status bar at the foot of the main window: a text and a progress bar.
 */
public class StatusBar extends JPanel implements StatusBarInterface {

	/**
	 * A space keeps the label one line high before any text arrives.
	 */
	final JLabel textLabel = new JLabel(" ");
	final JProgressBar progressBar = new JProgressBar();

	public StatusBar(){
		super(new BorderLayout());
		progressBar.setVisible(false);
		add(textLabel, BorderLayout.CENTER);
		add(progressBar, BorderLayout.EAST);
	}

	public void updateStatusBar(ActionType type, int slot, String text, Status status, Action action){
		SwingUtilities.invokeLater(() -> {
			if(text != null){
				textLabel.setText(text);
			}
			// NOCHANGE leaves the bar as it is; BUSY shows it as indeterminate; any other status
			// hides it.
			if(status != Status.NOCHANGE){
				progressBar.setIndeterminate(status == Status.BUSY);
				progressBar.setVisible(status == Status.BUSY);
			}
		});
	}

	public void updateTaskbarProgressBarStatus(long value, long maximum, ProgressBarState state){
		SwingUtilities.invokeLater(() -> {
			progressBar.setVisible(state != ProgressBarState.NONE);
			progressBar.setIndeterminate(state == ProgressBarState.INDETERMINATE);
			// The maximum is set before the value, so the value is not clamped to the old maximum.
			progressBar.setMaximum((int) maximum);
			progressBar.setValue((int) value);
		});
	}
}
