package model;

import app.messenger.ui.MessageData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.util.Date;

/**
 * One condition of a filter rule: a message field (fieldType: 0 subject, 1 from, 2 body,
 * 3 account, 4 sent date, 5 priority, 6 to, 7 cc, 8 size, 9 junk, 10 read, 11 flagged,
 * 12 attachments), an operator and a value kept as text.
 * Operators: text 0 contains, 1 does not contain, 2 is, 3 is not, 4 begins with, 5 ends with,
 * 6 is the user (value a user code), 7 is not the user; numbers and dates 0 equal, 1 not equal,
 * 2 greater (later), 3 less (earlier); choices 0 is, 1 is not.
 */
public class FilterCondition implements Cloneable {

	public int code;
	public int filterCode;
	public int fieldType;
	public int operator;
	public String operand = "";
	private String value = "";

	public FilterCondition(int code, int filterCode, int fieldType, int operator, String operand, String value){
		this.code = code;
		this.filterCode = filterCode;
		this.fieldType = fieldType;
		this.operator = operator;
		this.operand = operand != null ? operand : "";
		this.value = value != null ? value : "";
	}

	/**
	 * Reads a condition row: code, rule code, field type, operator, operand, value. Null when the
	 * row cannot be read.
	 */
	public static FilterCondition fromResultSet(ResultSetInterface rs){
		try{
			return new FilterCondition(rs.getLong(0), rs.getLong(1), rs.getShort(2), rs.getShort(3), rs.getString(4), rs.getString(5));
		}catch(RuntimeException e){
			UVCLogger.log(e, "GV_SelectUserMessageFilters_420: " + e, false);
			return null;
		}
	}

	public String getValue(){
		return value;
	}

	public int getIntValue(){
		return NumberUtils.parseInt(value, -1);
	}

	/** The date value, or null when the value is not a date. */
	public Date getDateValue(){
		return StringUtils.parseDate(value, null);
	}

	public void setValue(String value){
		this.value = value != null ? value : "";
	}

	public void setValue(int value){
		this.value = Integer.toString(value);
	}

	public void setValue(Date value){
		this.value = DatabaseUtils.getDbDateString(value, false);
	}

	public Object clone(){
		return new FilterCondition(code, filterCode, fieldType, operator, operand, value);
	}

	/** True when the message meets the condition. */
	public boolean matches(MessageData message){
		switch(fieldType){
			case 0:
				return matchText(message.getSubject(), operator);
			case 1:
				return matchAddresses(message.getFrom(), -1);
			case 2:
				return matchText(message.getMessageString(0), operator);
			case 3:
				return matchNumber(message.accountId);
			case 4:
				return matchDate(message.getSentDate());
			case 5:
				return matchNumber(message.getPriority());
			case 6:
				return matchAddresses(message.getRecipients(), 0);
			case 7:
				return matchAddresses(message.getRecipients(), 1);
			case 8:
				return matchNumber(message.bodySize + message.attachmentSize);
			case 9:
				return matchChoice(message.isJunk());
			case 10:
				return matchChoice(!message.isUnread());
			case 11:
				return matchChoice(message.isFlagged());
			case 12:
				return matchNumber(message.getFileAttachments() == null ? 0 : message.getFileAttachments().length);
			default:
				return true;
		}
	}

	private boolean matchText(String text, int op){
		String a = text == null ? "" : text.toLowerCase();
		String b = value.toLowerCase();
		switch(op){
			case 0:
				return a.indexOf(b) >= 0;
			case 1:
				return a.indexOf(b) < 0;
			case 2:
				return a.equals(b);
			case 3:
				return !a.equals(b);
			case 4:
				return a.startsWith(b);
			case 5:
				return a.endsWith(b);
			default:
				return false;
		}
	}

	/** Recipients of the type (-1 any) tested by address text, or by user code for 6 and 7. */
	private boolean matchAddresses(MessageRecipientData[] recipients, int recipientType){
		boolean negative = operator == 1 || operator == 3 || operator == 7;
		boolean found = false;
		for(int i = 0; recipients != null && i < recipients.length && !found; i++){
			if(recipientType >= 0 && recipients[i].getRecipientType() != recipientType){
				continue;
			}
			if(operator >= 6){
				found = recipients[i].getUserCode() == NumberUtils.parseInt(value, 0);
			}else{
				found = matchText(recipients[i].toString(true), operator == 1 ? 0 : operator == 3 ? 2 : operator);
			}
		}
		return negative != found;
	}

	private boolean matchNumber(long number){
		long wanted = NumberUtils.toLong(value, 0);
		return compare(Long.compare(number, wanted));
	}

	private boolean matchDate(Date date){
		Date wanted = getDateValue();
		if(date == null || wanted == null){
			return false;
		}
		String day = DatabaseUtils.getDbDateString(date, false);
		return compare(day.compareTo(DatabaseUtils.getDbDateString(wanted, false)));
	}

	private boolean matchChoice(boolean state){
		boolean wanted = NumberUtils.parseInt(value, 1) != 0;
		return (state == wanted) != (operator == 1);
	}

	private boolean compare(int order){
		switch(operator){
			case 0:
				return order == 0;
			case 1:
				return order != 0;
			case 2:
				return order > 0;
			case 3:
				return order < 0;
			default:
				return false;
		}
	}
}
