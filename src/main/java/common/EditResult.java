package common;

import java.util.Date;

/**
 * The result of the follow-up (send later) dialog of a compose window.
 */
public interface EditResult {

	/** True when the user closed the dialog with OK. */
	public boolean isReady();

	public int getIndex();

	public Date getSentDate();

	public String getFromText();

	public shared.SendLaterOptions getSendLaterOptions();
}
