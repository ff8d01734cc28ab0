package com.uvc.data;

import javax.swing.Icon;

/**
 * A user of the groupware server as the messenger knows it: codes, address, names, key and
 * presence.
 */
public class UserInfoData implements Comparable {

	private final int recordCode;
	private final int userCode;
	private final String uvAddress;
	private final String fullName;
	private final String handle;
	private final String nickname;
	private final int nameType;
	private final String displayName;
	private final int privateKey;
	private final int status;
	private int groupIndex;
	private int connectionCount;
	private String name;
	private Icon icon;
	private int accessType;

	public UserInfoData(int recordCode, int userCode, String uvAddress, String fullName, String handle, String nickname, int nameType, String displayName, int privateKey, int status){
		this.recordCode = recordCode;
		this.userCode = userCode;
		this.uvAddress = uvAddress;
		this.fullName = fullName;
		this.handle = handle;
		this.nickname = nickname;
		this.nameType = nameType;
		this.displayName = displayName;
		this.privateKey = privateKey;
		this.status = status;
	}

	public UserInfoData(int recordCode, int userCode, String uvAddress, String fullName, String handle, String nickname, int nameType, String displayName, int privateKey, int status, int groupIndex, int connectionCount){
		this(recordCode, userCode, uvAddress, fullName, handle, nickname, nameType, displayName, privateKey, status);
		this.groupIndex = groupIndex;
		this.connectionCount = connectionCount;
	}

	public int getUserCode(){
		return userCode;
	}

	public String getUVAddress(){
		return uvAddress;
	}

	public String getFullName(){
		return fullName;
	}

	public String getHandle(){
		return handle;
	}

	/**
	 * The display name when there is one, else the full name, else the address.
	 */
	public String getPreferredDisplayName(){
		if(displayName != null && displayName.length() > 0){
			return displayName;
		}
		if(fullName != null && fullName.length() > 0){
			return fullName;
		}
		return uvAddress != null ? uvAddress : "";
	}

	public int getPrivateKey(){
		return privateKey;
	}

	public int getStatus(){
		return status;
	}

	/** Sets the text shown for the user in lists. */
	public void setName(String name){
		this.name = name;
	}

	public Icon getIcon(){
		return icon;
	}

	public void setIcon(Icon icon){
		this.icon = icon;
	}

	/** The access the user gave to the signed-in user's items. */
	public int getAccessType(){
		return accessType;
	}

	public void setAccessType(int accessType){
		this.accessType = accessType;
	}

	/** Orders users by their shown name, ignoring case. */
	public int compareTo(Object other){
		return toString().compareToIgnoreCase(other.toString());
	}

	public String toString(){
		return name != null ? name : getPreferredDisplayName();
	}
}
