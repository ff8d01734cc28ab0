package shared.contacts;

import com.uvc.data.MessageRecipientData;

/**
 * Short display forms of contact names.
 */
public class NameFormatter {

	/**
	 * The name of "Name &lt;address&gt;", or the address when there is no name.
	 */
	public static String format(String text){
		String[] nameEmail = MessageRecipientData.splitNameEmail(text);
		return nameEmail[0].length() > 0 ? nameEmail[0] : nameEmail[1];
	}
}
