package model;

/**
 * A user who gave the signed-in user access to items: the kind of items (0 messages) and the
 * access type.
 */
public class UserAccessEntry {

	public final int kind;
	public final int userCode;
	public final int accessType;

	public UserAccessEntry(int kind, int userCode, int accessType){
		this.kind = kind;
		this.userCode = userCode;
		this.accessType = accessType;
	}
}
