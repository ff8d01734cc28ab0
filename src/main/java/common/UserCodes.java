package common;

/**
 * User codes that the server keeps for its own services.
 */
public class UserCodes {

	/** The server's e-mail service. */
	public static final int EMAIL_SERVICE = 309374;
	/** The server's sharing service. */
	public static final int SHARING_SERVICE = 309370;

	public static boolean isReserved(int userCode){
		return userCode == EMAIL_SERVICE || userCode == SHARING_SERVICE;
	}
}
