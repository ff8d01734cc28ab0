/*
 * Lets the user pick message recipients. The constructor builds a list of offered names and three
 * text fields (To, Cc, Bcc), each with its own add button, and init then fills the list and the
 * fields. Each add button appends the list's current selection to its field. After the dialog
 * closes, the caller reads the field texts with getRecipients, the offered entries with
 * getAddressBook, and whether the dialog was accepted with isReady.
 */
package shared;

import com.uvc.core.AbstractApplication;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import model.UserPreferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The recipient chooser of a compose window: the known users and addresses on the left, the To,
 * Cc and Bcc fields on the right, each with a button that adds the selected names.
 */
public class RecipientDialog extends BaseDialog implements common.ComposeState {

	private static final String SEPARATOR = "; ";

	private final JList available = new JList();
	/**
	 * Indexed by recipient type (0 To, 1 Cc, 2 Bcc), in step with the keys used for the button
	 * labels and with getRecipients.
	 */
	private final JTextField[] fields = {new JTextField(30), new JTextField(30), new JTextField(30)};
	/**
	 * Empty until init, which replaces it with a copy of the offered entries.
	 */
	private List addressBook = new ArrayList();

	/** recipientType (0 To, 1 Cc, 2 Bcc) is the field that gets the focus. */
	public RecipientDialog(Frame owner, boolean modal, int recipientType, GlobalPoolInterface globalPool, UserPreferences settings, AbstractApplication app){
		super(owner, modal);
		setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_Recipients"));
		String[] keys = {"To", "Cc", "Bcc"};
		JPanel right = new JPanel(new GridLayout(0, 1, 4, 4));
		for(int i = 0; i < fields.length; i++){
			// A lambda cannot capture the changing loop variable, so each button keeps its own
			// copy of the field index.
			final int type = i;
			JButton add = new JButton(LocaleUtils.getString("Resources/Messenger/LocaleInfo", keys[i]) + " ->");
			add.addActionListener(e -> addSelected(type));
			JPanel row = new JPanel(new BorderLayout(4, 0));
			row.add(add, BorderLayout.WEST);
			row.add(fields[i], BorderLayout.CENTER);
			right.add(row);
		}
		JPanel center = new JPanel(new BorderLayout(8, 0));
		center.add(new JScrollPane(available), BorderLayout.CENTER);
		center.add(right, BorderLayout.EAST);
		center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
		ok.addActionListener(e -> doOk());
		JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
		cancel.addActionListener(e -> doCancel());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setCloseOnEscape(true);
		// Clamps the type into 0..2, so 5 focuses the Bcc field and -1 focuses the To field.
		final JTextField focused = fields[Math.max(0, Math.min(2, recipientType))];
		addWindowListener(new WindowAdapter(){
			// Focus is requested only once the window has opened, because a component that is not
			// yet showing cannot take it.
			public void windowOpened(WindowEvent event){
				focused.requestFocusInWindow();
			}
		});
	}

	/**
	 * Offers users (groupware users, address book entries, addresses) and fills the fields with
	 * the current To, Cc and Bcc texts.
	 */
	public void init(Object[] users, List recipients, String to, String cc, String bcc){
		// A null array offers an empty list instead of failing.
		Object[] offered = users != null ? users : new Object[0];
		available.setListData(offered);
		// Copied into a new ArrayList, which, unlike the fixed-size view Arrays.asList returns,
		// can be changed later.
		addressBook = new ArrayList(Arrays.asList(offered));
		fields[0].setText(to);
		fields[1].setText(cc);
		fields[2].setText(bcc);
	}

	private void addSelected(int type){
		List selected = available.getSelectedValuesList();
		// The existing text is trimmed first, so "a; " becomes "a;" and needs no further
		// separator: selecting b then gives "a;b". A field holding "a" with b and c selected gives
		// "a; b; c".
		StringBuffer text = new StringBuffer(fields[type].getText().trim());
		for(int i = 0; i < selected.size(); i++){
			if(text.length() > 0 && !text.toString().endsWith(";")){
				text.append(SEPARATOR);
			}
			text.append(selected.get(i));
		}
		fields[type].setText(text.toString());
	}

	public boolean isReady(){
		return isAccepted();
	}

	/**
	 * Returns the raw field text. Unlike the constructor, this does not clamp the type, so a type
	 * outside 0..2 throws an index exception.
	 */
	public String getRecipients(int recipientType){
		return fields[recipientType].getText();
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List getAddressBook(){
		return addressBook;
	}
}
