package com.uvc;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.utils.UVCLogger;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

/**
 * Hands links, phone numbers and e-mail addresses on: pages to the desktop's browser, calls to
 * its "tel:" handler, e-mail to the mail module's compose window.
 */
public class BrowserInterface {

	private final ClientSession session;

	BrowserInterface(ClientSession session){
		this.session = session;
	}

	/** Opens url in the desktop's browser; target names no frame here. */
	public void showDocument(URL url, String target){
		browse(url.toString());
	}

	public void callTo(String phoneNumber){
		browse("tel:" + phoneNumber.replaceAll("[^0-9+]", ""));
	}

	/** Opens a new message to the address with the text; the subject and flags are the callers' and unused. */
	public void sendMail(EmailInfoData email, String subject, String text, boolean show, boolean send){
		ArrayList recipients = new ArrayList();
		recipients.add(new MessageRecipientData(5, email.getUserCode(), email.getContactCode(), email.toString() + " <" + email.getEmail() + ">"));
		session.getMailModule().send(recipients, null, text, null, show);
	}

	private void browse(String address){
		try{
			Desktop.getDesktop().browse(new URI(address));
		}catch(Exception e){
			UVCLogger.log(e, null, false);
		}
	}
}
