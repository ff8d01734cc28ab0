package common;

import java.util.List;

/**
 * The result of the recipient chooser of a compose window.
 */
public interface ComposeState {

	/** True when the user closed the chooser with OK. */
	public boolean isReady();

	/** The chosen recipients of a type (0 To, 1 Cc, 2 Bcc) as "a; b; ..." text. */
	public String getRecipients(int recipientType);

	/** The address book entries the chooser offered. */
	public List getAddressBook();
}
