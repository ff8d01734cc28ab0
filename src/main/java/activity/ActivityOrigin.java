package activity;

/**
 * Where a recorded activity was made; a plain instance stands for the user's own action in this
 * program.
 */
public class ActivityOrigin {

	/** The origin code stored with the activity: 0 this program. */
	public int getCode(){
		return 0;
	}
}
