package com.uvc.data;

/**
 * Names an item of a module (a message, a contact, an appointment) for the module to open.
 */
public class ModuleItemData {

	public final int ownerCode;
	public final int userCode;
	public final int folderCode;
	public final int itemCode;
	public final int flags;

	public ModuleItemData(int ownerCode, int userCode, int folderCode, int itemCode, int flags){
		this.ownerCode = ownerCode;
		this.userCode = userCode;
		this.folderCode = folderCode;
		this.itemCode = itemCode;
		this.flags = flags;
	}
}
