package shared;

import java.util.Date;

/**
 * When a composed message is to be sent: now, or later at sendDate.
 */
public class SendLaterOptions {

	public boolean sendLater;
	public Date sendDate;
}
