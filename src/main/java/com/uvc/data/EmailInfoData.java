package com.uvc.data;

import javax.swing.ImageIcon;

/**
 * An e-mail address of a contact, with the contact's name and the text shown for it in lists.
 */
public class EmailInfoData {

	private final int userCode;
	private final int contactCode;
	private final int emailType;
	private final int sortIndex;
	private final String contactName;
	private String name;
	private final String email;
	private ImageIcon icon;

	public EmailInfoData(int userCode, int contactCode, int emailType, int sortIndex, String contactName, String name, String email){
		this.userCode = userCode;
		this.contactCode = contactCode;
		this.emailType = emailType;
		this.sortIndex = sortIndex;
		this.contactName = contactName;
		this.name = name;
		this.email = email;
	}

	public int getUserCode(){
		return userCode;
	}

	public int getContactCode(){
		return contactCode;
	}

	public String getContactName(){
		return contactName != null ? contactName : "";
	}

	public String getEmail(){
		return email != null ? email : "";
	}

	/** Sets the text shown for the address in lists. */
	public void setName(String name){
		this.name = name;
	}

	public ImageIcon getIcon(){
		return icon;
	}

	public void setIcon(ImageIcon icon){
		this.icon = icon;
	}

	public String toString(){
		return name != null ? name : getEmail();
	}
}
