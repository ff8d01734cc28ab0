/*
 * Asks the client's listener to schedule a message update that carries the client's current
 * personal message.
 */
package app.im;

class NotifyTask implements Runnable
{
	final MsnEventListener		session;

	NotifyTask(MsnEventListener session)
	{
		this.session = session;
	}

	public void run()
	{
		session.client.listener.scheduleMessageUpdate(session.client, 12, session.client.personalMessage, null, null, null, null);
	}
}
