package com.uvc.data;

/**
 * One detail of a contact (a name, an e-mail address, a phone number) and its kind.
 */
public class ContactInfoNodeData {

	/** The kind of a contact detail: B business, H home, M mobile. */
	public enum ContactInfoNodeType {CONTACTNAME, EMAIL, BEMAIL, HEMAIL, HPHONE, BPHONE, MPHONE}

	protected final ContactInfoNodeType entryType;
	protected final Object value;

	public ContactInfoNodeData(ContactInfoNodeType entryType, Object value){
		this.entryType = entryType;
		this.value = value;
	}

	public ContactInfoNodeType getEntryType(){
		return entryType;
	}
}
