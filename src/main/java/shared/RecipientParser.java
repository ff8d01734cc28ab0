package shared;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the typed entries of a recipient field into recipients.
 */
public class RecipientParser {

	/**
	 * Each entry becomes a recipient of recipientType: a groupware user from users (by shown name
	 * or address), an earlier recipient with the same text, an address book entry, or an e-mail
	 * address. Entries that are none of these are added to invalid, joined by "; ".
	 */
	public static MessageRecipientData[] parse(String[] entries, int recipientType, StringBuilder invalid, List addressBook, List originalRecipients, Object[] users, int myUserCode){
		ArrayList recipients = new ArrayList();
		for(int i = 0; i < entries.length; i++){
			String entry = entries[i].trim();
			if(entry.length() == 0){
				continue;
			}
			MessageRecipientData recipient = find(entry, recipientType, originalRecipients, users);
			if(recipient == null && addressBook != null){
				recipient = find(entry, recipientType, null, addressBook.toArray());
			}
			if(recipient == null && isEmailAddress(MessageRecipientData.splitNameEmail(entry)[1])){
				// an address is of types 5 to 7 (To, Cc, Bcc): the types below 5 are users
				// (MessageData.fromDbRow, MessengerPanel.showRecipients)
				recipient = new MessageRecipientData(recipientType + 5, 0, 0, entry);
			}
			if(recipient != null){
				recipients.add(recipient);
			}else if(invalid != null){
				if(invalid.length() > 0){
					invalid.append("; ");
				}
				invalid.append(entry);
			}
		}
		return (MessageRecipientData[]) recipients.toArray(new MessageRecipientData[recipients.size()]);
	}

	private static MessageRecipientData find(String entry, int recipientType, List originalRecipients, Object[] users){
		if(originalRecipients != null){
			for(Iterator it = originalRecipients.iterator(); it.hasNext();){
				MessageRecipientData original = (MessageRecipientData) it.next();
				if(entry.equalsIgnoreCase(original.toString(true)) || entry.equalsIgnoreCase(original.toString())){
					return new MessageRecipientData(recipientType + original.getRecipientType() / 5 * 5, original);
				}
			}
		}
		for(int i = 0; users != null && i < users.length; i++){
			if(users[i] instanceof UserInfoData){
				UserInfoData user = (UserInfoData) users[i];
				if(entry.equalsIgnoreCase(user.toString()) || entry.equalsIgnoreCase(user.getUVAddress()) || entry.equalsIgnoreCase(user.getPreferredDisplayName())){
					return new MessageRecipientData(recipientType, user);
				}
			}else if(users[i] instanceof EmailInfoData){
				EmailInfoData email = (EmailInfoData) users[i];
				if(entry.equalsIgnoreCase(email.toString()) || entry.equalsIgnoreCase(email.getEmail())){
					return new MessageRecipientData(recipientType + 5, email.getUserCode(), email.getContactCode(), email.getContactName() + " <" + email.getEmail() + ">");
				}
			}
		}
		return null;
	}

	/** A plain check: one '@' with text before and after it (a domain such as localhost has no dot). */
	private static boolean isEmailAddress(String text){
		int at = text.indexOf('@');
		return at > 0 && at == text.lastIndexOf('@') && text.length() > at + 1 && text.indexOf(' ') < 0;
	}
}
