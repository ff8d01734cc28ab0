package com.uvc.data;

import java.awt.Color;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.swing.ImageIcon;

/**
 * A folder of a module (a mail folder, a calendar, ...): its codes, kind, name and path, its
 * IMAP account and its sharing permissions.
 */
public class GroupFolderData implements Comparable, Cloneable {

	/** The module a folder belongs to; the value is the module's table reference. */
	public enum RecordType {
		DEFAULT(-1), INBOX(0), CALENDAR(1), TASK(2), CONTACT(3), NOTE(5), FILESTORE(10), PROJECT(100);

		private final int dbValue;

		private RecordType(int dbValue){
			this.dbValue = dbValue;
		}

		public int dbValue(){
			return dbValue;
		}

		/** The type of a table reference; DEFAULT when none has it. */
		public static RecordType fromDbValue(short value){
			RecordType[] types = values();
			for(int i = 0; i < types.length; i++){
				if(types[i].dbValue == value){
					return types[i];
				}
			}
			return DEFAULT;
		}
	}

	/** The built-in default folder of a module (folder code 0). */
	public static class DefaultGroupFolderData extends GroupFolderData {

		public DefaultGroupFolderData(int userCode, String description, RecordType recordType, int permissionType){
			super(0, userCode, 0, description, 0, recordType);
			setPermissionType(permissionType);
		}
	}

	/** Bit of the flags that marks a folder kept on an IMAP server. */
	public static final int IMAP_FOLDER = 0x10;

	private int folderCode;
	private int userCode;
	private final int type;
	private String description;
	private String relativePath;
	private int parentCode;
	private final RecordType recordType;
	private int bitflags;
	private int index;
	private int permissionType;
	private int permissionsGroupCode;
	private int accessLevel;
	private int accountCode;
	private boolean imapFolder;
	private boolean imapInboxFolder;
	private boolean visibleOnMiniFolderPanel;
	private String url;
	private ImageIcon icon;
	private Color color;
	private Date lastModifiedDate;

	public GroupFolderData(int folderCode, int userCode, int type, String description, int parentCode, RecordType recordType){
		this.folderCode = folderCode;
		this.userCode = userCode;
		this.type = type;
		this.description = description;
		this.relativePath = description;
		this.parentCode = parentCode;
		this.recordType = recordType;
	}

	public GroupFolderData(int folderCode, int userCode, int type, String description, boolean imapFolder, boolean imapInboxFolder, int bitflags, int permissionsGroupCode, int accountCode, int index, RecordType recordType, int parentCode, boolean visibleOnMiniFolderPanel, int accessLevel, int permissionType){
		this(folderCode, userCode, type, description, parentCode, recordType);
		this.imapFolder = imapFolder;
		this.imapInboxFolder = imapInboxFolder;
		this.bitflags = bitflags;
		this.permissionsGroupCode = permissionsGroupCode;
		this.accountCode = accountCode;
		this.index = index;
		this.visibleOnMiniFolderPanel = visibleOnMiniFolderPanel;
		this.accessLevel = accessLevel;
		this.permissionType = permissionType;
	}

	/** A copy of other. */
	public GroupFolderData(GroupFolderData other){
		this(other.folderCode, other.userCode, other.type, other.description, other.imapFolder, other.imapInboxFolder, other.bitflags, other.permissionsGroupCode, other.accountCode, other.index, other.recordType, other.parentCode, other.visibleOnMiniFolderPanel, other.accessLevel, other.permissionType);
		this.relativePath = other.relativePath;
		this.url = other.url;
		this.icon = other.icon;
		this.color = other.color;
		this.lastModifiedDate = other.lastModifiedDate;
	}

	public int getFolderCode(){
		return folderCode;
	}

	public void setFolderCode(int folderCode){
		this.folderCode = folderCode;
	}

	public int getUserCode(){
		return userCode;
	}

	public void setUserCode(int userCode){
		this.userCode = userCode;
	}

	/** The folder kind: 0 inbox, 2 sent, 3 drafts, 5 trash, ..., 1000 a search folder. */
	public int getType(){
		return type;
	}

	public RecordType getRecordType(){
		return recordType;
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(String description){
		this.description = description;
	}

	/** The folder's path below its account, as the IMAP server names it. */
	public String getRelativePath(){
		return relativePath;
	}

	public void setRelativePath(String relativePath){
		this.relativePath = relativePath;
	}

	public int getParentCode(){
		return parentCode;
	}

	public void setParentCode(int parentCode){
		this.parentCode = parentCode;
	}

	/** Moves the folder below parent (to the top level for null). */
	public void setParentFolderData(GroupFolderData parent){
		this.parentCode = parent != null ? parent.getFolderCode() : 0;
	}

	/** The parent among folders, or null at the top level. */
	public GroupFolderData getParentFolder(List folders){
		if(parentCode == 0){
			return null;
		}
		for(Iterator it = folders.iterator(); it.hasNext();){
			GroupFolderData folder = (GroupFolderData) it.next();
			if(folder.getFolderCode() == parentCode && folder.getUserCode() == userCode){
				return folder;
			}
		}
		return null;
	}

	public int getBitflags(){
		return bitflags;
	}

	public void setBitflags(int bitflags){
		this.bitflags = bitflags;
	}

	/** The folder's place among its siblings. */
	public int getIndex(){
		return index;
	}

	/** 0 takes the permissions of the parent's group, 1 has a group of its own. */
	public int getPermissionType(){
		return permissionType;
	}

	public void setPermissionType(int permissionType){
		this.permissionType = permissionType;
	}

	public void setPermissionsGroupCode(int permissionsGroupCode){
		this.permissionsGroupCode = permissionsGroupCode;
	}

	public boolean isIMAPFolder(){
		return imapFolder || (bitflags & IMAP_FOLDER) != 0;
	}

	public boolean isIMAPInboxFolder(){
		return imapInboxFolder || isIMAPFolder() && "INBOX".equalsIgnoreCase(relativePath);
	}

	public boolean isVisibleOnMiniFolderPanel(){
		return visibleOnMiniFolderPanel;
	}

	/** The URL of the folder's IMAP account. */
	public String getURL(){
		return url != null ? url : "";
	}

	public void setURL(String url){
		this.url = url;
	}

	public ImageIcon getIcon(){
		return icon;
	}

	public void setIcon(ImageIcon icon){
		this.icon = icon;
	}

	/** The folder's own colour, or null. */
	public Color getColor(){
		return color;
	}

	public void setColor(Color color){
		this.color = color;
	}

	public Date getLastModifiedDate(){
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate){
		this.lastModifiedDate = lastModifiedDate;
	}

	public Object clone(){
		return new GroupFolderData(this);
	}

	/** Orders folders by index, then by name ignoring case. */
	public int compareTo(Object other){
		GroupFolderData folder = (GroupFolderData) other;
		if(index != folder.index){
			return index < folder.index ? -1 : 1;
		}
		return toString().compareToIgnoreCase(folder.toString());
	}

	public String toString(){
		return description != null ? description : "";
	}
}
