/*
 * Shows a small dialog with a 0–100 percent bar and a Cancel button while work runs on another
 * thread. The worker polls getState, which the volatile field keeps visible across threads, while
 * show, setProgress and close pass their Swing work to the event thread through invokeLater.
 * Cancel sets CANCELLED and disposes the dialog at once; close only turns RUNNING into DONE, so a
 * cancelled monitor stays CANCELLED.
 */
package com.uvc.gui.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.uvc.utils.LocaleUtils;

/**
 * A small window with a progress bar (in percent) and a Cancel button. Its state is RUNNING
 * until the user cancels (CANCELLED) or it is closed (DONE).
 */
public class ProgressMonitor {

	public static final int RUNNING = 1;
	public static final int CANCELLED = 2;
	public static final int DONE = 3;

	private volatile int state = RUNNING;
	private final JDialog dialog;
	private final JProgressBar bar = new JProgressBar(0, 100);

	public ProgressMonitor(Component parent, String title){
		// The owner is parent itself when it is a window, otherwise the window that contains it,
		// or none when parent is null.
		Window owner = parent instanceof Window ? (Window) parent : parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		dialog = new JDialog(owner, title);
		JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancel.addActionListener(event -> {
			state = CANCELLED;
			dialog.dispose();
		});
		bar.setStringPainted(true);
		JPanel content = new JPanel(new BorderLayout(8, 0));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(bar, BorderLayout.CENTER);
		content.add(cancel, BorderLayout.EAST);
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void show(){
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
	}

	/** RUNNING, CANCELLED or DONE. */
	public int getState(){
		return state;
	}

	public void setProgress(int percent){
		// The bar's model clamps values outside 0 to 100.
		SwingUtilities.invokeLater(() -> bar.setValue(percent));
	}

	public void close(){
		if(state == RUNNING){
			state = DONE;
		}
		SwingUtilities.invokeLater(dialog::dispose);
	}
}
