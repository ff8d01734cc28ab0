/*
 * Opens an email notification's post URL in the browser through the client's connection. Any
 * failure, including a malformed URL, is logged instead of being thrown.
 */
package app.im;

import com.uvc.utils.UVCLogger;

import java.net.URL;

import net.sf.jml.message.MsnEmailNotifyMessage;

class OpenEmailUrlTask implements Runnable
{
	final MsnEmailNotifyMessage	message;
	final MsnEventListener		session;

	OpenEmailUrlTask(MsnEventListener session, MsnEmailNotifyMessage message)
	{
		this.session = session;
		this.message = message;
	}

	public void run()
	{
		try
		{
			session.client.connection.getBrowserInterface().showDocument(new URL(message.getPostURL()), null);
		}
		catch (Throwable t)
		{
			UVCLogger.logError(t, null, true);
		}
	}
}
