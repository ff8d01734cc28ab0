package core;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.UVCLogger;

import rules.FilterRule;

/**
 * Writes filter rules to the server through GV_Filters_470.
 */
public class FilterRuleStore {

	/**
	 * Inserts (id 0), updates or, for a rule marked deleted, removes the rule of userCode.
	 * Parameters: 0 action (0 insert, 1 update, 2 delete), 1 id, 2 user, 3 name, 4 type,
	 * 5 enabled, 6 flags, 7 index, 8 linked folders, 9 reserved 0. Returns false on failure.
	 */
	public static boolean save(FilterRule rule, int userCode, RemoteProcedureInterface procedure){
		procedure.setParamValue(0, (short) (rule.id == 0 ? 0 : rule.deleted ? 2 : 1));
		procedure.setParamValue(1, rule.id);
		procedure.setParamValue(2, userCode);
		procedure.setParamValue(3, rule.name);
		procedure.setParamValue(4, (short) rule.type.ordinal());
		procedure.setParamValue(5, (short) (rule.enabled ? 1 : 0));
		procedure.setParamValue(6, rule.flags);
		procedure.setParamValue(7, rule.index);
		procedure.setParamValue(8, rule.linkedFolders);
		procedure.setParamValue(9, 0);
		if(rule.id == 0){
			rule.id = procedure.executeSqlWithPKey();
			rule.code = rule.id;
			return rule.id != 0;
		}
		if(procedure.executeSql(2) != 0){
			UVCLogger.log(null, "GV_Filters_470 failed for filter " + rule.id, false);
			return false;
		}
		return true;
	}
}
