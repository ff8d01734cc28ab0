/*
 * Converts an MSN contact into an app Contact with an email info node and reports it to the
 * client's listener. It also flags whether the contact arrived within 30 seconds of the session
 * start.
 */
package app.im;

import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;

import app.messenger.Contact;

import java.util.Calendar;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnUserStatus;

class ContactAddTask implements Runnable
{
	final MsnContact	contact;
	final MsnEventListener		session;

	ContactAddTask(MsnEventListener session, MsnContact contact)
	{
		this.session = session;
		this.contact = contact;
	}

	public void run()
	{
	    // Passed to Contact as 1 when the contact is offline, 0 for any other status.
	    int offline = (contact.getStatus() == MsnUserStatus.OFFLINE ? 1 : 0);
	    Contact buddy = new Contact(0, 0, contact.getFriendlyName(), contact.getEmail().toString(), null, 0, session.client.toStatusCode(contact.getStatus()), 0, 0, 0, 0, 0, 0, 0, 0, offline, 2, session.client); 
	    buddy.createEmailInfo(ContactInfoNodeType.EMAIL, contact.getEmail().toString());
	    // This compares the current time with sessionStart. For example, a contact reported 12,000
	    // ms after the start gives afterLogin true, and one reported at 45,000 ms gives false.
	    boolean afterLogin = (Calendar.getInstance().getTimeInMillis() - session.client.sessionStart.getTimeInMillis()) < 30*1000; //Less than 30 seconds
	    session.client.listener.onContactAdded(session.client, buddy, session.client.toStatusCode(contact.getStatus()), afterLogin);
	}
}
