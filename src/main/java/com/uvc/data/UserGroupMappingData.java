package com.uvc.data;

/**
 * The membership of a contact (by user code) in a group of the contact list.
 */
public class UserGroupMappingData {

	private final int userCode;
	private final int groupCode;

	public UserGroupMappingData(int userCode, int groupCode){
		this.userCode = userCode;
		this.groupCode = groupCode;
	}

	public int getGroupCode(){
		return groupCode;
	}

	public int getUserCode(){
		return userCode;
	}
}
