package com.uvc.data;

/**
 * A group (category) of a user's contact list, shown below the profile it belongs to.
 */
public class UserGroupData {

	private final int code;
	private final int uvProfileCode;
	private final String name;
	private final int indexOffset;

	public UserGroupData(int code, int uvProfileCode, String name, int indexOffset){
		this.code = code;
		this.uvProfileCode = uvProfileCode;
		this.name = name;
		this.indexOffset = indexOffset;
	}

	public int getCode(){
		return code;
	}

	public int getUVProfileCode(){
		return uvProfileCode;
	}

	public int getIndexOffset(){
		return indexOffset;
	}

	public String toString(){
		return name;
	}
}
