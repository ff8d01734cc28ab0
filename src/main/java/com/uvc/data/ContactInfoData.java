package com.uvc.data;

/**
 * A contact of the address book: its code and the user whose book holds it.
 */
public class ContactInfoData {

	private final int code;
	private final int userCode;

	public ContactInfoData(int code, int userCode){
		this.code = code;
		this.userCode = userCode;
	}

	public int getCode(){
		return code;
	}

	public int getUserCode(){
		return userCode;
	}
}
