/*
 * Lets the user pick one of their own local folders and one or more files, then runs an ImportTask
 * on the application's thread pool. While an import runs, the other controls are disabled and
 * Close turns into Cancel. Cancel only sets a volatile flag, which isCancelled exposes.
 * showProgress posts a ProgressUpdate to the event thread, and the progress bar's range is the
 * total byte size of the chosen files. readLine reads a stream one line at a time, byte by byte.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.FileChooser;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import model.UserPreferences;

/**
 * Imports .eml files and mbox files into a mail folder (ImportTask), or into one new folder per
 * mbox file.
 */
public class ImportDialog extends JDialog implements ActionListener {
	/** The application: reads the files (its message parser) and stores their attachments. */
	final ClientSession parserFactory;
	/**
	 * The global pool; its user id decides which folders are offered.
	 */
	final GlobalPoolInterface session;
	/** The user's quota and file store. */
	final UserPreferences storage;
	final MessageController messageView;
	final JComboBox folderCombo = new JComboBox();
	final JCheckBox createFolderBox = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Create_a_folder_for_each_file"));
	final JTextArea logArea = new JTextArea(8, 40);
	final DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel();
	final JLabel recordsLabel = new JLabel(" ");
	private final JButton importButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import"));
	private final JButton closeButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Close"));
	/**
	 * Volatile because Close sets it on the event thread, while isCancelled can be read from the
	 * background import.
	 */
	private volatile boolean cancelled;
	private boolean running;

	public ImportDialog(Frame frame, MessageController messageView, ClientSession application) {
		super(frame, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import"), false);
		this.messageView = messageView;
		this.parserFactory = application;
		this.session = application.getGlobalPool();
		this.storage = application.getSettings();
		for (FolderNode node : messageView.getFolderNodes()) {
			GroupFolderData folder = node.getFolderData();
			// Only the user's own folders are offered, and only those that are not IMAP folders
			// and whose type is not 1000.
			if (folder.getUserCode() == session.getUserIDCode() && !folder.isIMAPFolder() && folder.getType() != 1000) {
				folderCombo.addItem(folder);
			}
		}
		// The combo holds GroupFolderData; the renderer shows the text of the matching FolderNode,
		// or the value itself when the controller finds no node.
		folderCombo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
				FolderNode node = value instanceof GroupFolderData ? ImportDialog.this.messageView.findNode((GroupFolderData) value) : null;
				return super.getListCellRendererComponent(list, node != null ? node.toString() : value, index, selected, focused);
			}
		});
		JPanel fields = new JPanel(new GridLayout(3, 1, 5, 5));
		fields.add(folderCombo);
		fields.add(createFolderBox);
		fields.add(new JProgressBar(progressModel));
		logArea.setEditable(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(recordsLabel);
		buttons.add(importButton);
		buttons.add(closeButton);
		importButton.addActionListener(this);
		closeButton.addActionListener(this);
		getContentPane().add(fields, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(frame);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == closeButton) {
			// While an import runs, Close acts as Cancel: it only raises the flag and leaves the
			// dialog open.
			if (running) {
				cancelled = true;
			} else {
				dispose();
			}
			return;
		}
		FileChooser chooser = FileChooser.getInstance(this, true);
		chooser.setMultiSelectionEnabled(true);
		// Stops when the chooser is not approved or nothing was selected.
		if (chooser.showUVCOpenDialog(this) != FileChooser.APPROVE_OPTION || chooser.getSelectedFiles().length == 0) {
			return;
		}
		importFiles(chooser.getSelectedFiles());
	}

	/** Imports files into the chosen folder in the background. */
	void importFiles(File[] files) {
		GroupFolderData folder = (GroupFolderData) folderCombo.getSelectedItem();
		// Nothing starts when no folder is chosen or while an import is already running.
		if (folder == null || running) {
			return;
		}
		// Sizes are summed in a long and then clamped to int, because the bar's model takes an
		// int. For example, files totalling 3,000,000,000 bytes give a maximum of 2,147,483,647.
		long total = 0;
		for (int i = 0; i < files.length; i++) {
			total += files[i].length();
		}
		setControlsEnabled(true, (int) Math.min(Integer.MAX_VALUE, total));
		parserFactory.getThreadPool().invokeInBackground(new ImportTask(this, files, folder, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import")));
	}

	/** While an import runs (importing true, over total bytes) only Cancel can be pressed. */
	void setControlsEnabled(boolean importing, int total) {
		running = importing;
		// Every switch clears cancelled, so a Cancel from an earlier run cannot stop the next one.
		cancelled = false;
		importButton.setEnabled(!importing);
		folderCombo.setEnabled(!importing);
		createFolderBox.setEnabled(!importing);
		closeButton.setText(LocaleUtils.getString("Resources/LocaleInfo", importing ? "Cancel" : "Close"));
		if (importing) {
			// A new run clears the log and resets the bar to 0 out of total; ending a run leaves
			// both as they are.
			logArea.setText("");
			progressModel.setRangeProperties(0, 0, 0, total, false);
		}
	}

	boolean isCancelled() {
		return cancelled;
	}

	/** Shows message (when not null), the bytes read so far and the messages handled. */
	void showProgress(String message, int progress, int processedCount) {
		// Posted to the event thread, so this method can be called from the background import.
		SwingUtilities.invokeLater(new ProgressUpdate(this, message, progress, processedCount));
	}

	/**
	 * Reads one line of in, with its line end, into line; -1 when the end of in was reached, else
	 * the number of bytes read.
	 */
	static int readLine(InputStream in, ByteArrayOutputStream line) throws IOException {
		// Bytes are appended to line, which this method does not clear, so earlier content stays
		// unless line is reset before each call. For example, "ab\n" returns 3 with line holding
		// those three bytes, while a final "ab" with no newline still writes both bytes but
		// returns -1.
		int count = 0;
		int c;
		while ((c = in.read()) != -1) {
			line.write(c);
			count++;
			if (c == '\n') {
				return count;
			}
		}
		return -1;
	}
}
