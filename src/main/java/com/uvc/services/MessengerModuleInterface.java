package com.uvc.services;

import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserInfoData;

import java.util.List;

/**
 * The messenger module as the other modules see it: the realtime channel to the groupware server
 * and the user's contacts.
 */
public interface MessengerModuleInterface {

	/** How a command travels: plain, through the realtime server, encrypted through it, or stored as a message. */
	public enum MessageType {DEFAULT, REALTIMESERVER, ENCRYPTEDREALTIMESERVER, SAVEMESSAGE}

	public enum MessageStatus {DEFAULT}

	/** UVCLIST: the groupware colleagues; ALLLIST: every contact. */
	public enum UserInfoType {UVCLIST, ALLLIST}

	/** Sends command cmd with header and body text (and an optional blob) to the user toUserCode. */
	public void sendMessageCmd(int toUserCode, int cmd, MessageType type, MessageStatus status, String header, String body, byte[] blob, int blobType, boolean queueWhenOffline);

	public UserInfoData[] getUserInfoData(UserInfoType type);

	/** The contact with the code, or one made from the code and name when it is not known. */
	public UserInfoData getUserInfoDataFromCode(int userCode, String name);

	public UserAvailabilityData getUserAvailability(int userCode, int networkId, String identifier);

	/** The menu components for a contact, or null when no contact menu is available. */
	public List getBuddyMenuItems(int userCode, int networkId, String identifier);

	public boolean canSendMessageToUser(int userCode);
}
