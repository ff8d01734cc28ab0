package com.uvc.data;

import javax.swing.Icon;

/**
 * A user's presence as the messenger sees it: the online status code (51 online), whether the
 * user is on the contact list, and the status icon.
 */
public class UserAvailabilityData {

	private final int userCode;
	private final int onlineStatus;
	private final boolean known;
	private final Icon onlineStatusIcon;

	public UserAvailabilityData(int userCode, int onlineStatus, boolean known){
		this(userCode, onlineStatus, known, null);
	}

	public UserAvailabilityData(int userCode, int onlineStatus, boolean known, Icon onlineStatusIcon){
		this.userCode = userCode;
		this.onlineStatus = onlineStatus;
		this.known = known;
		this.onlineStatusIcon = onlineStatusIcon;
	}

	public int getUserCode(){
		return userCode;
	}

	public int getOnlineStatus(){
		return onlineStatus;
	}

	/** True when the user is on the contact list. */
	public boolean isKnown(){
		return known;
	}

	/** The icon of the status; null when none was given. */
	public Icon getOnlineStatusIcon(){
		return onlineStatusIcon;
	}
}
