package app.im;

import net.sf.jml.MsnContact;

class ContactNotifyTask implements Runnable
{
	final MsnContact	contact;
	final MsnEventListener		session;

	ContactNotifyTask(MsnEventListener session, MsnContact contact)
	{
		this.session = session;
		this.contact = contact;
	}

	public void run()
	{
	    // Opens the login dialog filled in with this contact's email and friendly name.
	    session.client.showLoginDialog(contact.getEmail().toString(), contact.getFriendlyName());
	}

}
