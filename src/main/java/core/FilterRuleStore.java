package core;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import model.FilterCondition;
import rules.FilterAction;
import rules.FilterRule;
import shared.data.FilterQuery;

import java.util.Iterator;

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

	/**
	 * Saves the rule of the signed-in user with its conditions (written anew through
	 * GV_UserMessageFilters_420) and its actions (GV_UserMessageFilterActions_420: new, changed
	 * and removed ones), then marks the cached filter tables out of date. False on failure.
	 */
	public static boolean save(FilterRule rule, GlobalPoolInterface pool){
		int userCode = pool.getUserIDCode();
		boolean saved = save(rule, userCode, pool.getRemoteProcedure("GV_Filters_470", 10, null));
		if(saved && !rule.deleted){
			RemoteProcedureInterface procedure = pool.getRemoteProcedure("GV_UserMessageFilters_420", 9, null);
			setItemParams(procedure, (short) 2, 0, userCode, rule.id);
			procedure.setParamValue(6, (short) 0);
			saved = procedure.executeSql(2) == 0;
			for(Iterator it = rule.conditions.iterator(); saved && it.hasNext();){
				FilterCondition condition = (FilterCondition) it.next();
				procedure = pool.getRemoteProcedure("GV_UserMessageFilters_420", 9, null);
				setItemParams(procedure, (short) 0, 0, userCode, rule.id);
				procedure.setParamValue(5, (short) condition.fieldType);
				procedure.setParamValue(6, (short) condition.operator);
				procedure.setParamValue(7, condition.operand);
				procedure.setParamValue(8, condition.getValue());
				condition.code = procedure.executeSqlWithPKey();
				condition.filterCode = rule.id;
				saved = condition.code != 0;
			}
			for(Iterator it = rule.removedActions.iterator(); saved && it.hasNext();){
				procedure = pool.getRemoteProcedure("GV_UserMessageFilterActions_420", 7, null);
				setItemParams(procedure, (short) 2, ((FilterAction) it.next()).dbCode, userCode, rule.id);
				saved = procedure.executeSql(2) == 0;
				if(saved){
					it.remove();
				}
			}
			for(Iterator it = rule.actions.iterator(); saved && it.hasNext();){
				FilterAction action = (FilterAction) it.next();
				if(action.dbCode != 0 && !action.changed){
					continue;
				}
				procedure = pool.getRemoteProcedure("GV_UserMessageFilterActions_420", 7, null);
				setItemParams(procedure, (short) (action.dbCode == 0 ? 0 : 1), action.dbCode, userCode, rule.id);
				procedure.setParamValue(5, (short) action.actionType);
				procedure.setParamValue(6, action.value);
				if(action.dbCode == 0){
					action.dbCode = procedure.executeSqlWithPKey();
					saved = action.dbCode != 0;
				}else{
					saved = procedure.executeSql(2) == 0;
				}
				action.ownerCode = rule.id;
				action.changed = action.changed && !saved;
			}
		}
		FilterQuery.refresh(pool, userCode);
		return saved;
	}

	/**
	 * Parameters 0 to 5 of a condition or an action: action, code, user, rule code, table (100
	 * mail), and 0 for the field or action type (a null number would skip the call).
	 */
	private static void setItemParams(RemoteProcedureInterface procedure, short action, int code, int userCode, int ruleCode){
		procedure.setParamValue(0, action);
		procedure.setParamValue(1, code);
		procedure.setParamValue(2, userCode);
		procedure.setParamValue(3, ruleCode);
		procedure.setParamValue(4, (short) 100);
		procedure.setParamValue(5, (short) 0);
	}
}
