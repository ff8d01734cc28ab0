/*
 * Opens a connection for a chat window from a session payload and applies the outcome to the
 * window's transport. Construction registers the request in the module's pendingChatRequests and
 * hands it to the transport's setPendingTask. execute queues it on the application's thread pool.
 * runSwingUpdate then removes it and either activates the transport with the writer or sets
 * sequence 1 on failure; after cancel, it closes any writer that was opened anyway.
 */
package app.messenger;

import app.chat.ChatLinePanel;
import codec.BinaryWriter;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

public class SessionRequest implements BackgroundTask {
	BinaryWriter result;
	ChatLinePanel chatWindow;
	MessengerMessageInterface message;
	String payload;
	boolean cancelled;

	final MessengerModule module;

	SessionRequest(MessengerModule messengermodule, ChatLinePanel chatwindow, MessengerMessageInterface messengermessageinterface, String s) {
		module = messengermodule;
		result = null;
		cancelled = false;
		chatWindow = chatwindow;
		message = messengermessageinterface;
		payload = s;
		synchronized (messengermodule.pendingChatRequests) {
			messengermodule.pendingChatRequests.add(this);
		}
		chatwindow.getTransport().setPendingTask(true, this);
	}

	/** Opens the connection in the background, then hands it to the chat line. */
	public void execute() {
		module.controller.application.getThreadPool().invokeInBackground(this);
	}

	public void run() {
		// Example: a second line "abc:5000" gives "abc" and 5000, and a fourth line starting
		// "516\t" sets the flag, since 516 & 0x200 is non-zero.
		String as[] = StringUtils.split(payload, '\r');
		String s = as[1];
		int i = s.indexOf(':');
		int j = NumberUtils.parseInt(s.substring(i + 1), 0);
		boolean flag = false;
		if (as.length > 3)
			flag = (NumberUtils.parseInt(StringUtils.split(as[3], '\t')[0], 0) & 0x200) > 0;
		result = module.controller.getApplication().openConnection(s.substring(0, i), j, flag, message.getChannelID(), message.getChannelUserID());
	}

	public void runSwingUpdate() {
		synchronized (module.pendingChatRequests) {
			module.pendingChatRequests.remove(this);
		}
		if (!cancelled) {
			if (result != null) {
				chatWindow.getTransport().activate(message.getChannelID(), result);
			} else
			{
				chatWindow.getTransport().setLastSequence(1);
			}
			chatWindow.getTransport().setPendingTask(false, null);
		} else
		if (result != null)
			module.controller.getApplication().closeConnection(result);
	}

	public void cancel() {
		cancelled = true;
	}
}
