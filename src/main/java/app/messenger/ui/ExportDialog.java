/*
 * Lets the user pick a folder and a date range, then a target file, and hands the export to an
 * EmailExportTask on the session's thread pool. Both date fields are filled and parsed in the
 * locale's short date format. setBusy(false) sets the busy flag before the task starts, and it
 * stays set until setBusy(true) clears it. While the flag is set, Export clicks are ignored.
 * refreshState works out the button's state from the flag and from the folder list.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.gui.FileChooser;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Exports the messages of a folder sent within a period to an mbox file (EmailExportTask).
 */
public class ExportDialog extends JDialog implements ActionListener {
	final MessageController messageManager;
	/** Writes each message (the session's message writer). */
	final ClientSession exporter;
	final Frame frame;
	private final JComboBox folderCombo = new JComboBox();
	private final JTextField fromField = new JTextField(12);
	private final JTextField toField = new JTextField(12);
	private final JButton exportButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Export"));
	private final JButton closeButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Close"));
	/**
	 * Set from the start of an export until setBusy(true) is called; actionPerformed ignores
	 * Export while it is true.
	 */
	private boolean busy;

	public ExportDialog(Frame frame, MessageController messageManager, ClientSession session) {
		super(frame, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Export"), false);
		this.frame = frame;
		this.messageManager = messageManager;
		this.exporter = session;
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		// From defaults to the epoch and To to today, so by default the range covers every dated
		// message up to the end of today.
		fromField.setText(format.format(new Date(0)));
		toField.setText(format.format(new Date()));
		// Every folder node of the controller is listed; the current folder, if there is one, is
		// preselected.
		for (FolderNode node : messageManager.getFolderNodes()) {
			folderCombo.addItem(node);
		}
		if (messageManager.getCurrentFolder() != null) {
			folderCombo.setSelectedItem(messageManager.getCurrentFolder());
		}
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		fields.add(new JLabel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Folder")));
		fields.add(folderCombo);
		fields.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "From")));
		fields.add(fromField);
		fields.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "To")));
		fields.add(toField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(exportButton);
		buttons.add(closeButton);
		exportButton.addActionListener(this);
		closeButton.addActionListener(this);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(frame);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == closeButton) {
			dispose();
			return;
		}
		FolderNode folder = (FolderNode) folderCombo.getSelectedItem();
		// Nothing happens when no folder is selected or while an export runs.
		if (folder == null || busy) {
			return;
		}
		Date from;
		Date to;
		try {
			DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
			// The end day is widened by 24 * 3600 * 1000 - 1 = 86,399,999 ms, so a To date that
			// parses as midnight reaches 23:59:59.999 of that day.
			from = format.parse(fromField.getText());
			// the whole last day counts
			to = new Date(format.parse(toField.getText()).getTime() + 24L * 3600 * 1000 - 1);
		} catch (Exception e) {
			// If either date fails to parse, focus goes to the To field and no export starts.
			toField.requestFocusInWindow();
			return;
		}
		FileChooser chooser = FileChooser.getInstance(this, false);
		// Stops when the save dialog is not approved or returns no file.
		if (chooser.showUVCSaveDialog(this, true) != FileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return;
		}
		File target = chooser.getSelectedFile();
		// Marks the dialog busy and disables Export before the task is queued, so a second click
		// cannot start another export; the wait cursor shows meanwhile.
		setBusy(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		exporter.getThreadPool().invokeInBackground(new EmailExportTask(this, folder.getFolderData(), target, from, to));
	}

	/** Enables the dialog (true) after an export, or disables it while one runs. */
	void setBusy(boolean enabled) {
		busy = !enabled;
		exportButton.setEnabled(enabled);
	}

	void refreshState() {
		// Export is enabled only when nothing runs and at least one folder is listed.
		exportButton.setEnabled(!busy && folderCombo.getItemCount() > 0);
	}
}
