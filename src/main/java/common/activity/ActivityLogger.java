package common.activity;

import activity.ActivityOrigin;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;

import shared.SendLaterOptions;

import java.util.Date;

/**
 * Records activities on items (follow-up flags and their notes and dates) on the server through
 * GV_UserActivity_420.
 */
public class ActivityLogger {

	/**
	 * Saves the activity of item itemCode of table tableRef (100 messages) in a folder of
	 * folderUserCode; action 1 sets it. Parameters: 0 action, 1 activity code (0 new), 2 table,
	 * 3 item, 4 activity (the follow-up flags), 5 note, 6 due date, 7 origin, 8 send-later date,
	 * 9 folder owner. Returns the activity's code, 0 on failure.
	 */
	public static int saveActivity(GlobalPoolInterface pool, int action, int activityCode, int tableRef, int itemCode, int activity, String note, Date dueDate, ActivityOrigin origin, int folderUserCode){
		return save(pool, action, activityCode, tableRef, itemCode, activity, note, dueDate, origin != null ? origin.getCode() : 0, null, folderUserCode);
	}

	/** Like saveActivity, for a message being sent: its send-later settings are stored. */
	public static int log(GlobalPoolInterface pool, int action, int activityCode, int tableRef, int itemCode, int activity, String note, Date dueDate, SendLaterOptions options, int folderUserCode){
		return save(pool, action, activityCode, tableRef, itemCode, activity, note, dueDate, 0, options != null && options.sendLater ? options.sendDate : null, folderUserCode);
	}

	private static int save(GlobalPoolInterface pool, int action, int activityCode, int tableRef, int itemCode, int activity, String note, Date dueDate, int origin, Date sendDate, int folderUserCode){
		RemoteProcedureInterface procedure = pool.getRemoteProcedure("GV_UserActivity_420", 10, null);
		procedure.setParamValue(0, (short) action);
		procedure.setParamValue(1, activityCode);
		procedure.setParamValue(2, (short) tableRef);
		procedure.setParamValue(3, itemCode);
		procedure.setParamValue(4, (short) activity);
		procedure.setParamValue(5, note != null ? note : "");
		procedure.setParamValue(6, DatabaseUtils.getDbDateString(dueDate, true));
		procedure.setParamValue(7, (short) origin);
		procedure.setParamValue(8, DatabaseUtils.getDbDateString(sendDate, true));
		procedure.setParamValue(9, folderUserCode);
		int code = procedure.executeSqlWithPKey();
		procedure.close();
		return code;
	}
}
