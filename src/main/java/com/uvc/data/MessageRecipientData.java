package com.uvc.data;

/**
 * One recipient (or sender) of a message: a groupware user, or an e-mail address with a name.
 * The recipient type is 0 To, 1 Cc, 2 Bcc, 5 a sender address.
 */
public class MessageRecipientData implements Comparable {

	private final int recipientType;
	private final int userCode;
	private final int contactCode;
	private final String name;
	private final String emailAddress;
	private final UserInfoData userInfo;

	/**
	 * A groupware user; an unknown (null) user gives an empty recipient.
	 */
	public MessageRecipientData(int recipientType, UserInfoData user){
		this.recipientType = recipientType;
		this.userInfo = user;
		this.userCode = user != null ? user.getUserCode() : 0;
		this.contactCode = 0;
		this.name = user != null ? user.getPreferredDisplayName() : "";
		this.emailAddress = user != null && user.getUVAddress() != null ? user.getUVAddress() : "";
	}

	/**
	 * An address written "Name &lt;address&gt;" or only "address".
	 */
	public MessageRecipientData(int recipientType, int userCode, int contactCode, String address){
		String[] nameEmail = splitNameEmail(address);
		this.recipientType = recipientType;
		this.userCode = userCode;
		this.contactCode = contactCode;
		this.name = nameEmail[0];
		this.emailAddress = nameEmail[1];
		this.userInfo = null;
	}

	/** A copy of other with another recipient type. */
	public MessageRecipientData(int recipientType, MessageRecipientData other){
		this.recipientType = recipientType;
		this.userCode = other.userCode;
		this.contactCode = other.contactCode;
		this.name = other.name;
		this.emailAddress = other.emailAddress;
		this.userInfo = other.userInfo;
	}

	/**
	 * Splits "Name &lt;address&gt;" into {name, address}; text without brackets is the address,
	 * and its name is empty.
	 */
	public static String[] splitNameEmail(String text){
		if(text == null){
			return new String[]{"", ""};
		}
		int open = text.lastIndexOf('<');
		int close = text.lastIndexOf('>');
		if(open >= 0 && close > open){
			String name = text.substring(0, open).trim();
			if(name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")){
				name = name.substring(1, name.length() - 1);
			}
			return new String[]{name, text.substring(open + 1, close).trim()};
		}
		return new String[]{"", text.trim()};
	}

	/**
	 * True when one of the recipients is an e-mail address (email set) or a groupware user.
	 */
	public static boolean hasRecipientType(MessageRecipientData[] recipients, boolean email){
		if(recipients != null){
			for(int i = 0; i < recipients.length; i++){
				if(recipients[i].isUVCRecipient() != email){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The recipients joined by "; ", with their addresses when withAddress is set.
	 */
	public static String getRecipientStr(MessageRecipientData[] recipients, boolean withAddress){
		StringBuffer text = new StringBuffer();
		if(recipients != null){
			for(int i = 0; i < recipients.length; i++){
				if(i > 0){
					text.append("; ");
				}
				text.append(recipients[i].toString(withAddress));
			}
		}
		return text.toString();
	}

	/** True for a recipient that can be sent to: a known user, or an address. */
	public boolean isValidRecipient(){
		return recipientType >= 0 && recipientType < 15 && (isUVCRecipient() ? userCode != 0 : emailAddress.length() > 0);
	}

	public boolean isUVCRecipient(){
		return userInfo != null;
	}

	public int getRecipientType(){
		return recipientType;
	}

	public int getUserCode(){
		return userCode;
	}

	public int getContactCode(){
		return contactCode;
	}

	public String getName(){
		return name;
	}

	public String getEmailAddress(){
		return emailAddress;
	}

	/** The user's key, or 0 for an e-mail address. */
	public int getPrivateKey(){
		return userInfo != null ? userInfo.getPrivateKey() : 0;
	}


	/**
	 * "Name &lt;address&gt;" when withAddress is set and both are known; otherwise the name, or the
	 * address when there is no name.
	 */
	public String toString(boolean withAddress){
		if(name.length() == 0){
			return emailAddress;
		}
		if(withAddress && emailAddress.length() > 0 && !name.equals(emailAddress)){
			return name + " <" + emailAddress + ">";
		}
		return name;
	}

	public String toString(){
		return toString(false);
	}

	public int compareTo(Object other){
		return toString().compareToIgnoreCase(other.toString());
	}
}
