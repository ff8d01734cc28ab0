package shared;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.BaseDialog;
import com.uvc.ui.DatePicker;
import com.uvc.utils.LocaleUtils;

import resources.LocaleBundles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The follow-up dialog of an item: its follow-up status (FollowUpStatusText), a note and a due
 * date. For a message being composed it also carries the send-later settings, whose date is the
 * due date.
 */
public class EditResult extends BaseDialog implements common.EditResult {

	private final JComboBox statusBox = new JComboBox(LocaleBundles.getStringArray("FollowUpStatusText"));
	private final JTextField noteField = new JTextField(30);
	private final DatePicker datePicker = new DatePicker();
	private int index;
	private Date sentDate;
	private String fromText;
	private SendLaterOptions sendLaterOptions;

	/**
	 * flags are the item's follow-up flags (status in the low three bits), text its note;
	 * tableRef, itemCode and folderCode name the item.
	 */
	public EditResult(Frame owner, boolean modal, int flags, int tableRef, int itemCode, int folderCode, String text, AbstractApplication app){
		super(owner, modal);
		setTitle(LocaleUtils.getString("Resources/LocaleInfo", "Follow_Up"));
		statusBox.setSelectedIndex(Math.min(flags & 0x7, statusBox.getItemCount() - 1));
		noteField.setText(text);
		datePicker.setEmptyAllowed(true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Follow_Up")));
		fields.add(statusBox);
		fields.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Note:")));
		fields.add(noteField);
		fields.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Due_Date:")));
		fields.add(datePicker);
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		ok.addActionListener(e -> doOk());
		JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancel.addActionListener(e -> doCancel());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setCloseOnEscape(true);
	}

	/** The send-later settings of a message being composed. */
	public void setFollowUp(int index, Date sentDate, String fromText, SendLaterOptions options){
		this.index = index;
		this.sentDate = sentDate;
		this.fromText = fromText;
		this.sendLaterOptions = options;
		datePicker.setDate(options != null && options.sendDate != null ? options.sendDate : sentDate);
	}

	public boolean isReady(){
		return isAccepted();
	}

	public boolean isSuccess(){
		return isAccepted();
	}

	/** The chosen follow-up status. */
	public int getFlags(){
		return Math.max(0, statusBox.getSelectedIndex());
	}

	/** The note. */
	public String getItem(){
		return noteField.getText();
	}

	/** The due date, or null when none is set. */
	public Date getDueDate(){
		Calendar due = datePicker.getCalendar();
		return due != null ? due.getTime() : null;
	}

	public int getIndex(){
		return index;
	}

	public Date getSentDate(){
		return sentDate;
	}

	public String getFromText(){
		return fromText;
	}

	/** The send-later settings: sent later when a due date is set. */
	public SendLaterOptions getSendLaterOptions(){
		if(sendLaterOptions == null){
			sendLaterOptions = new SendLaterOptions();
		}
		sendLaterOptions.sendDate = getDueDate();
		sendLaterOptions.sendLater = sendLaterOptions.sendDate != null;
		return sendLaterOptions;
	}
}
