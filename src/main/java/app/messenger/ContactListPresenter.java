package app.messenger;

import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;

import javax.swing.text.MutableAttributeSet;

/**
 * Takes the events of the IM services: conversations, file transfers, contact lists and
 * mailbox counts.
 */
public interface ContactListPresenter {

	/**
	 * A conversation event of client: code 1 started, 2 closed, 4 joined, 5 left, 10 message,
	 * 11 typing, 12 typing ended, 13 participant.
	 */
	public void scheduleMessageUpdate(AbstractIMClient client, int code, String sessionId, String handle, String name, String text, MutableAttributeSet style);

	/** A file transfer event of client (codes 20 to 27). */
	public void scheduleUpdate(AbstractIMClient client, int code, TransferInfo transfer);

	/** The groups and contacts of client after a load; all null when the client signed out. */
	public void updateGroup(AbstractIMClient client, Contact[] groups, Contact[] contacts, Object[] owners, Contact[] others);

	/** The unread mail count of an account. */
	public void updateUnreadCounts(int kind, String account, int unread, int other, int total);

	/** A contact of client changed status; justSignedIn is set during the first moments after sign-in. */
	public void onContactAdded(AbstractIMClient client, Contact contact, int status, boolean justSignedIn);
}
