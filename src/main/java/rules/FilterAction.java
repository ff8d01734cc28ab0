package rules;

/**
 * One action of a filter rule: its type (8 apply a category, ...) and its value as text.
 */
public class FilterAction {

	public int dbCode;
	/** The code of the rule the action belongs to. */
	public int ownerCode;
	public int actionType;
	/** The same as actionType. */
	public int type;
	public String value;
	public boolean changed;

	/** A new action, not stored yet. */
	public FilterAction(){
		this(0, 0, (short) 0, "");
	}

	public FilterAction(int dbCode, int ownerCode, short actionType, String value){
		this.dbCode = dbCode;
		this.ownerCode = ownerCode;
		this.actionType = actionType;
		this.type = actionType;
		this.value = value;
	}
}
