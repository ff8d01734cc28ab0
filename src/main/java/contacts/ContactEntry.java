package contacts;

import com.uvc.data.ContactInfoNodeData;
import com.uvc.utils.LocaleUtils;

/**
 * A detail of a contact as the contact list shows it: its label and its text.
 */
public class ContactEntry extends ContactInfoNodeData implements Cloneable {

	public ContactEntry(ContactInfoNodeType entryType, Object value){
		super(entryType, value);
	}

	/** The detail's text. */
	public String getName(){
		return value != null ? value.toString() : "";
	}

	/** The label shown before the detail, such as "E-mail: ". */
	public String getLabel(){
		return LocaleUtils.getString("Resources/LocaleInfo", entryType == ContactInfoNodeType.CONTACTNAME ? "Name:" : entryType.name().toLowerCase().endsWith("phone") ? "Phone:" : "E-mail:") + ' ';
	}

	/**
	 * The detail's text, after its label when withLabel is set, or after the short mark of its
	 * place ("H: ", "W: ", "M: ") when withPlace is set.
	 */
	public String format(boolean withLabel, boolean withPlace){
		String text = getName();
		if(withPlace){
			String place = null;
			if(entryType == ContactInfoNodeType.HPHONE || entryType == ContactInfoNodeType.HEMAIL){
				place = "H:";
			}else if(entryType == ContactInfoNodeType.BPHONE || entryType == ContactInfoNodeType.BEMAIL){
				place = "W:";
			}else if(entryType == ContactInfoNodeType.MPHONE){
				place = "M:";
			}
			if(place != null){
				text = LocaleUtils.getString("Resources/LocaleInfo", place) + ' ' + text;
			}
		}
		return withLabel ? getLabel() + text : text;
	}

	public Object clone(){
		return new ContactEntry(entryType, value);
	}

	/** Orders entries by kind, then by text. */
	public int compareTo(Object other){
		ContactEntry entry = (ContactEntry) other;
		int order = entryType.compareTo(entry.entryType);
		return order != 0 ? order : getName().compareToIgnoreCase(entry.getName());
	}

	public String toString(){
		return format(false, false);
	}
}
