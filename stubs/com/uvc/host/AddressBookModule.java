/*
 * STAND-IN for the address book module of the host program, which this client does not hold. It
 * keeps the contacts that the mail module adds from e-mail addresses during the session, so that
 * lookups and completion find them again; contact details beyond the address are not kept.
 */
package com.uvc.host;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.EmailInfoData;
import com.uvc.data.UserInfoData;

import java.util.ArrayList;

public class AddressBookModule {

	private final ArrayList contacts = new ArrayList();

	/** Adds a contact for the address; returns its code. */
	public synchronized int createContactFromEmail(int userCode, EmailInfoData email, boolean show){
		int code = contacts.size() + 1;
		contacts.add(new EmailInfoData(userCode, code, 0, code, email.getContactName(), email.getContactName(), email.getEmail()));
		return code;
	}

	/** The contacts with the address. */
	public synchronized ContactInfoData[] getContactDataFromEmail(String address, boolean exact){
		ArrayList found = new ArrayList();
		for(int i = 0; i < contacts.size(); i++){
			EmailInfoData email = (EmailInfoData) contacts.get(i);
			if(email.getEmail().equalsIgnoreCase(address)){
				found.add(new ContactInfoData(email.getContactCode(), email.getUserCode()));
			}
		}
		return (ContactInfoData[]) found.toArray(new ContactInfoData[found.size()]);
	}

	/** The addresses of the user's contacts; the filters of the callers are not kept apart here. */
	public synchronized EmailInfoData[] getContactEmails(int userCode, int folder, boolean shared, int type){
		ArrayList found = new ArrayList();
		for(int i = 0; i < contacts.size(); i++){
			if(((EmailInfoData) contacts.get(i)).getUserCode() == userCode){
				found.add(contacts.get(i));
			}
		}
		return (EmailInfoData[]) found.toArray(new EmailInfoData[found.size()]);
	}

	/** The contact entry of a user's detail; none, as no details are kept. */
	public Object getContactItemDetail(UserInfoData user, ContactInfoNodeData.ContactInfoNodeType type, int index){
		return null;
	}
}
