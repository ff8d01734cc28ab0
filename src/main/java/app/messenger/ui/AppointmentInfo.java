/*
 * Holds one appointment row as read by RequestDisplayTask.run and rendered by its runSwingUpdate.
 * It also decides whether a start and end pair should be shown as dates without times.
 */
package app.messenger.ui;

import java.util.Calendar;
import java.util.Date;

class AppointmentInfo {
    int id;
    String subject;
    String location;
    String organizer;
    Date startDate;
    Date endDate;
    /**
     * priority, category and timeZone are used by RequestDisplayTask directly as indexes into
     * localized string arrays.
     */
    short priority;
    short privacy;
    short category;
    short timeZone;
    String notes;
    short repeat;

    AppointmentInfo(final int id, final String subject, final String location, final String organizer,
                    final Date startDate, final Date endDate, short priority, short privacy, short category,
                    final short timeZone, final String notes, final short repeat) {
        this.id = id;
        this.subject = subject;
        this.location = location;
        this.organizer = organizer;
        this.startDate = startDate;
        this.endDate = endDate;
        this.priority = priority;
        this.privacy = privacy;
        this.category = category;
        this.timeZone = timeZone;
        this.notes = notes;
        this.repeat = repeat;
    }

    /**
     * True only when both calendars sit at hour 0 and minute 0 and their seconds match; the
     * seconds are compared only to each other, and the dates are never compared. For example,
     * 00:00:00 to 00:00:00 the next day gives true, while 00:00 to 09:30 gives false.
     */
    static boolean isAllDayRange(Calendar rightNow, Calendar later) {
        return (rightNow.get(Calendar.HOUR_OF_DAY) == later.get(Calendar.HOUR_OF_DAY)) &&
               (rightNow.get(Calendar.HOUR_OF_DAY) == 0) &&
               (rightNow.get(Calendar.MINUTE) == later.get(Calendar.MINUTE)) &&
               (rightNow.get(Calendar.MINUTE) == 0) &&
               (rightNow.get(Calendar.SECOND) == later.get(Calendar.SECOND));
    }
}
