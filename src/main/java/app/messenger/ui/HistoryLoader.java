package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.data.GroupFolderData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.HtmlUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.utils.Utils;
import security.codec.TokenCodec;

import java.util.ArrayList;

import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

/**
 * Background task that fetches the earlier messages of the shown message and inserts them above it
 * in the viewer. Loaders chain through parent so that containsMessage can see which messages the
 * chain already covers.
 */
class HistoryLoader implements BackgroundTask {

	MessageData message, subMessages[];
	HistoryLoader parent;
	boolean loading;
	final MessengerPanel owner;


	/**
	 *  Purpose: Constructor
	 *
	 *@param  parent  panel that displays the message history
	 *@param  m       message whose history is loaded
	 *@param  hl      parent history loader
	 */
	HistoryLoader(MessengerPanel parent, MessageData m, HistoryLoader hl) {
		this.owner = parent;
		subMessages = null;
		this.loading = false;
		message = m;
		this.parent = hl;
	}


	/**
	 * Execute this loader in the background
	 */
	void load() {
		// Set before queuing so callers can see a fetch is pending; runSwingUpdate clears it.
		loading = true;
		owner.application.getThreadPool().invokeInBackground(this);
	}


	/**
	 *  Two loaders are equal when they load the same message.
	 *
	 *@param  o  object to compare with
	 *@return    true if both represent the same message
	 */
    @Override
	public boolean equals(Object o) {
		if (o instanceof HistoryLoader) {
            // Only the database codes are compared, so hashCode must stay keyed on the same value.
            return ((HistoryLoader)o).message.getDBCode() == message.getDBCode();
        } else {
		    return super.equals(o);
        }
	}


	/**
	 *  Hash code based on the message database code.
	 *
	 *@return    hash code
	 */
    @Override
	public int hashCode() {
		int hash = 7;
		hash = 47 * hash + (this.message != null ? this.message.getDBCode() : 0);
		return hash;
	}

	/**
	 *  Decodes the hexadecimal id carried in an encoded sender address.
	 */
	private int decodeId(String digest) {
		// Any failure returns 0, including a malformed digest or a result that is not hexadecimal.
		// 0 is the same value as having no id.
		TokenCodec codec = new TokenCodec();
		try {
			byte[] dst = new byte[64];
			codec.write("CHANGEME".getBytes("US-ASCII"));
			codec.process(digest.getBytes(), dst, false);
			// Only the prefix whose length TokenCodec.length reports is parsed, as hexadecimal;
			// for example "1a" gives 26.
			return Integer.parseInt(new String(dst, 0, TokenCodec.length(dst), "UTF-8"), 16);
		} catch (Throwable ex) {
			return 0;
		}
	}

	/**
	 *  Execute the history fetch in the background.
	 */
    @Override
	public void run() {
		// A loader fetches at most once; later runs after a successful fetch do nothing.
		if (subMessages != null) {
            return;
        }

		// With no item count, the id is taken from the part of the sender address before one of
		// the three markers.
		int tempItemId = message.itemCount;
		String sender = message.isFromUserInfoSet() ? message.getFrom()[0].getEmailAddress() : null;
		if (tempItemId == 0 && sender != null
                && (sender.indexOf(".v1@nimbusmail.example") != -1
                || sender.indexOf(".NIMBUS-UID") != -1
                || sender.toLowerCase().indexOf(".nimbusmail@nimbus.example")
                != -1)) {
            String digest = null;
            boolean isV1User = false;
            // Only the v1 form holds an encoded id; the other two forms are parsed as a plain
            // number with 0 as fallback.
            if (sender.indexOf(".v1@nimbusmail.example") != -1) {
                digest = sender.substring(0,
                        sender.indexOf(".v1@nimbusmail.example"));
                isV1User = true;
            } else if (sender.indexOf(".NIMBUS-UID") != -1) {
                digest = sender.substring(0,
                        sender.indexOf(".NIMBUS-UID"));
            } else {
                int endIndex =
                        sender.toLowerCase().indexOf(".nimbusmail@nimbus.example");
                digest = sender.substring(0, endIndex);
            }
            // Drops a leading angle bracket; for example "<123.NIMBUS-UID" gives "123".
            if (digest.startsWith("<")) {
                digest = digest.substring(1);
            }
            if (isV1User) {
                tempItemId = decodeId(digest);
            } else {
                tempItemId = NumberUtils.parseInt(digest, 0);
            }
        }
		MessageQuery query = new MessageQuery(4, 0, message.getFolderUserCode(), Integer.toString(tempItemId), owner.application);
		ResultSetInterface res = query.execute();
		// A null result leaves subMessages null, so nothing is inserted and a later run fetches
		// again.
		if (res != null) {
			GroupFolderData tempFolder = owner.model.defaultFolder.getFolderData();
			// In the user's own folder, messages from other users use the default folder and the
			// rest use the user folder. For another user's folder a folder record is built with
			// type 0 or 2.
			if (message.getFolderUserCode() == owner.application.getGlobalPool().getUserIDCode()) {
                tempFolder = message.isFromOtherUser() ? tempFolder : owner.model.userFolder.getFolderData();
            } else {
                tempFolder = new GroupFolderData(0, message.getFolderUserCode(), message.isFromOtherUser() ? 0 : 2, "", 0, GroupFolderData.RecordType.DEFAULT);
            }

			MessageTableModel2 factory = owner.model.getMessageFactory();
			ArrayList messages = factory.readMessages(tempFolder, res, 0);
			// Closed only after fromRows has read every row.
			res.close();
			subMessages = (MessageData[]) messages.toArray(new MessageData[messages.size()]);
		}
	}


	/**
	 * Update the GUI after the history has been fetched
	 */
    @Override
	public void runSwingUpdate() {
		loading = false;
		// The viewer may have moved to another message while fetching; stale results are dropped.
		if (owner.currentMessage == null
                || owner.currentMessage.getDBCode() != message.getDBCode()) {
            return;
        }

		if (subMessages != null && subMessages.length > 0) {
			try {
				HTMLDocument doc = (HTMLDocument) owner.editor.getDocument();
				Element parent = doc.getElement("messagehistoryid");
				// Without the history marker element, blocks go before the paragraph at the insert
				// position.
				if (parent == null) {
                    parent = doc.getParagraphElement(owner.editor.getInsertPosition());
                }
				// Each block goes before the same anchor, so going in reverse leaves them in array
				// order, with index 0 on top.
				for (int i = subMessages.length - 1; i >= 0; i--) {
					doc.insertBeforeStart(parent, buildHtmlBlock(i));
				}
				if (!owner.editor.getUndoState().isEmpty()) {
                    owner.editor.getUndoState().setPosition(0);
                }
			} catch (Throwable th) {
				UVCLogger.logError(th, null, true);
			}
        }
	}


	/**
	 *  Checks if one of the parents of this loader represents the given message
	 *
	 *@param  m  message to find
	 *@return    true if one of this loader's parents represents the
	 *      given message
	 */
	public boolean containsMessage(MessageData m) {
		// Starts at the parent, so this loader's own message is not checked.
		HistoryLoader hl = parent;
		while (hl != null) {
			if (m.getDBCode() == hl.message.getDBCode()) {
                return true;
            }
			hl = hl.parent;
		}
		return false;
	}


	/**
	 *  Builds an HTML block for the given sub message index
	 *
	 *@param  n  index of sub message
	 *@return    html block for one sub message
	 */
	public String buildHtmlBlock(int n) {
		String from = MessengerPanel.getSenderLink(
				owner,
				subMessages[n],
				owner.model.getAccount(subMessages[n]),
				true);
		// The block id is the message database code. The date text is escaped, but the sender link
		// is inserted as HTML.
		return "<BLOCKQUOTE id=\""
+ subMessages[n].getDBCode() + "\" class=\"messagehistoryblock\">"
				+ "\r\n<p style=\"margin-top: 0\">"
				+ "\r\n<font face=Arial size=2 color=#808080><b>"
				 + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:")
				+ "</b> " + from + " - " 
				+ HtmlUtils.escape(Utils.formatDate(
						subMessages[n].getDisplayDate(),
						owner.model.dateFormat(1),
						owner.model.dateFormat(0),
						owner.model.dateFormat(2),
						false, false))
				+ "</font>"
				+ "\r\n</p></BLOCKQUOTE>\r\n";
	}
}
