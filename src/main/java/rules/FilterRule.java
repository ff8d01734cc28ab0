package rules;

import app.messenger.ui.MessageData;
import model.FilterCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * A filter rule: conditions that a message must all meet, and the actions applied to the
 * messages that do. A rule of type MESSAGE_FILTER is shown as a folder of the matching messages.
 */
public class FilterRule {

	/** flags bit: the rule is not listed in the menus. */
	public static final int HIDDEN = 0x1;

	public int id;
	/** The same as id. */
	public int code;
	public String name;
	public FilterType type;
	/** Search criteria of a search folder; null for a plain rule. */
	public Object criteria;
	public int flags;
	public int index;
	public boolean enabled;
	/** Set when the rule is to be removed at its next save. */
	public boolean deleted;
	public ArrayList conditions = new ArrayList();
	public ArrayList actions = new ArrayList();
	public ArrayList removedActions = new ArrayList();
	/** The folders the rule is linked to: "userCode_folderCode_type" entries joined by ','. */
	public String linkedFolders = "";
	public Date lastLoaded;

	public FilterRule(int id, String name, FilterType type, Object criteria, int flags, int index, boolean enabled){
		this.id = id;
		this.code = id;
		this.name = name;
		this.type = type;
		this.criteria = criteria;
		this.flags = flags;
		this.index = index;
		this.enabled = enabled;
	}

	public boolean isHidden(){
		return (flags & HIDDEN) != 0;
	}

	/** True when the message meets every condition (a rule without conditions takes all). */
	public boolean matches(MessageData message){
		for(Iterator it = conditions.iterator(); it.hasNext();){
			if(!((FilterCondition) it.next()).matches(message)){
				return false;
			}
		}
		return true;
	}

	public String toString(){
		return name;
	}
}
