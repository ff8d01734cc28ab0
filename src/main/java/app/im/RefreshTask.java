/*
 * Passes the client's display name and status index to the listener's updateUnreadCounts.
 */
package app.im;

class RefreshTask implements Runnable
{
	final MsnClient client;

	RefreshTask(MsnClient client)
	{
		this.client = client;
	}

	public void run()
	{
		client.listener.updateUnreadCounts(0, client.getDisplayName(), client.statusIndex, 0, 0);
	}
}
