package contacts;

/**
 * A detail of a contact read from the address book: a phone number or address with the name
 * to show when it is empty, a notice and its place in the list.
 */
public class ContactDetailEntry extends ContactEntry {

	private final String fallbackName;
	private final String notification;
	private final int sortIndex;

	public ContactDetailEntry(ContactInfoNodeType entryType, String fallbackName, Object value, String notification, int sortIndex){
		super(entryType, value);
		this.fallbackName = fallbackName;
		this.notification = notification;
		this.sortIndex = sortIndex;
	}

	public String getName(){
		String name = super.getName();
		return name.length() > 0 || fallbackName == null ? name : fallbackName;
	}

	/** The number to dial: the digits (and a leading '+') of the detail. */
	public String getNumber(){
		String text = super.getName();
		StringBuffer number = new StringBuffer();
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			if(Character.isDigit(c) || c == '+' && number.length() == 0){
				number.append(c);
			}
		}
		return number.toString();
	}

	public Object clone(){
		return new ContactDetailEntry(entryType, fallbackName, value, notification, sortIndex);
	}

	/** Orders details by their place in the list. */
	public int compareTo(Object other){
		if(other instanceof ContactDetailEntry){
			return sortIndex - ((ContactDetailEntry) other).sortIndex;
		}
		return super.compareTo(other);
	}
}
