package common.transfer;

import com.uvc.services.StatusBarInterface;

import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The progress bar of one file transfer in a chat line's status bar; it follows the transfer
 * (and the taskbar progress) until the transfer ends, then takes itself away.
 */
public class TransferProgress extends JProgressBar {

	private final TransferInfo transfer;
	private final StatusBarInterface statusBar;
	private final Timer timer;

	public TransferProgress(TransferInfo transfer, boolean showText, AbstractIMClient service, StatusBarInterface statusBar) {
		super(0, 100);
		this.transfer = transfer;
		this.statusBar = statusBar;
		setStringPainted(showText);
		setMaximumSize(new Dimension(100, 15));
		timer = new Timer(500, e -> update());
		timer.start();
	}

	private void update() {
		TransferStatus status = transfer.getAttachment();
		int progress = status == null ? 0 : status.getProgress();
		if(status != null && (status.isFinished() || progress < 0)) {
			timer.stop();
			statusBar.updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
			Container parent = getParent();
			if(parent != null) {
				parent.remove(this);
				parent.validate();
				parent.repaint();
			}
			return;
		}
		setValue(Math.max(progress, 0));
		statusBar.updateTaskbarProgressBarStatus(Math.max(progress, 0), 100L, StatusBarInterface.ProgressBarState.NORMAL);
	}
}
