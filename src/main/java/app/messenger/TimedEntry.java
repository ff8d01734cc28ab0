/*
 * Pairs a contact and an integer code with the time the entry was created, read from the default
 * Calendar.
 */
package app.messenger;

import java.util.Calendar;
import java.util.Date;

class TimedEntry {
	Date timestamp;
	Contact contact;
	int code;

	final MessengerModule module;

	TimedEntry(MessengerModule messengermodule, int i, Contact contact1) {
		module = messengermodule;
		contact = contact1;
		code = i;
		timestamp = Calendar.getInstance().getTime();
	}
}
