/*
 * Two-step background task that shows a contact or appointment request in the message pane. run
 * parses the message string and stores subjectText, calendar, flags, accumulatedText and status on
 * the owner. It then calls a stored procedure and fills items: name strings for command 100,
 * AppointmentInfo objects for commands 101 to 105. runSwingUpdate must come after run, because it
 * reads those items and owner fields. It clears the document, writes one block per item, then
 * appends either a status line or the action buttons, depending on statusFlags.
 * RequestResponseTask later reuses the same owner fields and the button marker.
 */
package app.messenger.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.MessageEditor;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import shared.contacts.NameFormatter;

/**
 * Displays appointment requests and contact requests received through the messenger.
 */
@SuppressWarnings("unchecked")
class RequestDisplayTask implements BackgroundTask {

    /**
     * Raw list whose element type depends on the command: Strings for 100 and AppointmentInfo for
     * the others. runSwingUpdate casts by the same command, so the two must stay in step.
     */
    private ArrayList items;
    final MessageDetailPane owner;
    final StyledDocument document;

    RequestDisplayTask(final MessageDetailPane owner,
                       final StyledDocument document)
    {
        this.owner = owner;
        this.document = document;
        items = new ArrayList();
    }

    public void run() {
        // Offline, items stays empty, and runSwingUpdate then shows the DataNotAvailable text
        // instead of a request.
        if (owner.globalPool.isWorkingOffline())
            return;

        if (owner.message.getCmd() == 100) {
            String s = owner.message.getMessageString(0);
            // The subject is the second newline-separated line. For "V1.x\n12,34\nmore", p is 4
            // and q is 10, so subjectText becomes "12,34". With no newline at all, both p and q
            // are -1 and the whole string is used.
            int p = s.indexOf('\n', 0);
            int q = s.indexOf('\n', p + 1);
            if (q == -1)
                owner.subjectText = s.substring(p + 1);
            else
                owner.subjectText = s.substring(p + 1, q);

            RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_SelectABContactRequest_380", 4, null);
            // A message starting with "V1." sends 1 as the first parameter, and anything else
            // sends 0.
            if (s.startsWith("V1.")) // $NON-NLS$
                rp.setParamValue(0, (short)1);
            else
                rp.setParamValue(0, (short)0);
            // subjectText is passed as-is here. RequestResponseTask later splits the same text on
            // commas into integer ids.
            rp.setParamValue(1, owner.subjectText);
            rp.setParamValue(2, owner.message.getDBCode());
            rp.setParamValue(3, owner.message.getFolderUserCode());
            rp.executeQuery(false);
            try {
                // Each row becomes "first last" followed by a blank line, ready to be inserted
                // unchanged by runSwingUpdate.
                while (rp.moveNext()) {
                    String firstName = rp.getStringNoNull(0);
                    String lastName = rp.getStringNoNull(1);
                    items.add(firstName + ' ' + lastName + "\n\n"); // $NON-NLS$
                }
            } catch (Throwable t) {
                UVCLogger.log(t, "GV_SelectABContactRequest_380: " + t, false); // $NON-NLS$
            }
            rp.close();
        } else if (owner.message.getCmd() == 101 ||
                   owner.message.getCmd() == 102 ||
                   owner.message.getCmd() == 105 ||
                   owner.message.getCmd() == 103 ||
                   owner.message.getCmd() == 104)
        {
            String s = owner.message.getMessageString(0);
            // Requires at least two lines, since strings[1] is read without a length check. The
            // third line, when present, is the instance date.
            String[] strings = StringUtils.split(s, '\n');
            String dataIDs = ""; // $NON-NLS$

            owner.subjectText = strings[1];
            int start = 2;
            if (strings.length > 2) {
                // The calendar is created whenever a third line exists. If that line is empty, the
                // calendar keeps the current time instead of a parsed date.
                owner.calendar = new GregorianCalendar();
                if (strings[2].length() > 0) {
                    owner.calendar.setTime(StringUtils.parseDate(strings[2], null));
                }
                boolean gotNotes = false;
                start++;
                // Prefixed lines are read until the first unprefixed one. "ParentCode:" (11
                // characters) sets flags, and "InvitationCodes:" (16 characters) sets dataIDs. The
                // first other line starts accumulatedText, and every later line goes to
                // owner.appendText with a leading newline. For example,
                // ["V1","Sub","","ParentCode:7","hi","InvitationCodes:9"] gives flags 7,
                // accumulatedText "hi", and then appends "\nInvitationCodes:9".
                for (int i = start; i < strings.length; i++) {
                    if (gotNotes)
                        owner.appendText('\n' + strings[i]);
                    else if (strings[i].startsWith("ParentCode:"))
                        owner.flags = Integer.parseInt(strings[i].substring(11));
                    else if (strings[i].startsWith("InvitationCodes:"))
                        dataIDs = strings[i].substring(16);
                    else {
                        owner.accumulatedText = strings[i];
                        gotNotes = true;
                    }
                }
            }

            RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_SelectAppointmentRequest_550", 4, null); // $NON-NLS$
            // The first parameter is 1 when the message has the "V1." prefix or carries no
            // invitation codes, and 0 otherwise. dataIDs may be empty.
            if (s.startsWith("V1.") || dataIDs.length() == 0) // $NON-NLS$
                rp.setParamValue(0, (short)1);
            else
                rp.setParamValue(0, (short)0);
            rp.setParamValue(1, dataIDs);
            rp.setParamValue(2, owner.message.getDBCode());
            rp.setParamValue(3, owner.message.getFolderUserCode());
            rp.executeQuery(false);
            // The try sits inside the loop, so one bad row is logged and skipped while later rows
            // still load. owner.status is overwritten on every row, so the last row read wins,
            // even for a row filtered out below.
            while (rp.moveNext()) {
                try {
                    int id = rp.getLong(0);
                    owner.status = rp.getLong(1);
                    String subject = rp.getStringNoNull(2);
                    String location = rp.getStringNoNull(3);
                    Date startDate = rp.getDate(4);
                    Date endDate = rp.getDate(5);
                    short priority = rp.getShort(6);
                    short privateFlag = rp.getShort(7);
                    short category = rp.getShort(8);
                    short timeZone = rp.getShort(9);
                    String notes = rp.getString(10);
                    short repeat = rp.getShort(11);
                    String secondaryUserCode = rp.getStringNoNull(17);

                    // private appointments are skipped for unprocessed requests
                    if ((owner.message.statusFlags & 0x30) != 0 ||
                        (privateFlag & 0x80) == 0)
                    {
                        items.add(new AppointmentInfo(id, subject, location, secondaryUserCode,
                            startDate, endDate, priority, privateFlag, category, timeZone, notes, repeat));
                    }
                } catch (Throwable t) {
                    UVCLogger.log(t, "GV_SelectAppointmentRequest_550: " + t, false); // $NON-NLS$
                }
            }
            rp.close();
        }
    }

    public void runSwingUpdate() {
        StyledDocument doc = document;
        try {
            // A failed clear is ignored, and new text is still appended after whatever remains.
            doc.remove(0, doc.getLength());
        } catch (Throwable ignore) {
        }
        if (owner.message.getCmd() == 100) {
            for (Iterator itor = items.iterator(); itor.hasNext();) {
                String name = itor.next().toString();
                try {
                    doc.insertString(doc.getLength(), '\n' +
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Contact_Request") + '\n' + '\n', null); // $NON-NLS$
                    doc.insertString(doc.getLength(), name, owner.nameStyle);
                } catch (Throwable ignore) {
                }
            }
        } else {
            // One editor is reused for every item to convert stored notes into plain text through
            // loadText and getText.
            MessageEditor editor = new MessageEditor();
            // Both calendars are reused for each item and reset from its start and end dates
            // before formatting.
            GregorianCalendar rightNow = new GregorianCalendar();
            GregorianCalendar later = new GregorianCalendar();

            for (Iterator itor = items.iterator(); itor.hasNext();) {
                AppointmentInfo info = (AppointmentInfo)itor.next();
                rightNow.setTime(info.startDate);
                later.setTime(info.endDate);
                DateFormat dateFormatter;
                // An all-day range uses the full date-only format, and anything else uses the full
                // date-time format. For example, 00:00:00 to 00:00:00 prints dates only.
                if (AppointmentInfo.isAllDayRange(rightNow, later)) {
                    dateFormatter = LocaleUtils.getDateFormat(DateFormat.FULL);
                } else {
                    dateFormatter = LocaleUtils.getDateTimeFormat(DateFormat.FULL);
                }
                try {
                    // The heading follows the command: 101 adds, 102 and 105 change or move, 103
                    // cancels one instance, and any other value (104 in practice) cancels.
                    if (owner.message.getCmd() == 101) {
                        doc.insertString(doc.getLength(), '\n' +
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Appointment_Request") + '\n' + '\n', null); // $NON-NLS$
                    } else if (owner.message.getCmd() == 102 ||
                               owner.message.getCmd() == 105)
                    {
                        doc.insertString(doc.getLength(), '\n' +
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Change/Move_Appointment_Request") +
                            '\n' + '\n', null); // $NON-NLS$
                    } else if (owner.message.getCmd() == 103) {
                        doc.insertString(doc.getLength(), '\n' +
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Instance_Request") + '\n' + '\n', null); // $NON-NLS$
                    } else {
                        doc.insertString(doc.getLength(), '\n' +
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Request") + '\n' + '\n', null); // $NON-NLS$
                    }
                    doc.insertString(doc.getLength(), info.subject, owner.nameStyle);
                    // organizer holds column 17 of the appointment query, and it is formatted and
                    // shown in parentheses only when non-empty.
                    if (info.organizer.length() > 0)
                        doc.insertString(doc.getLength(), " (" + NameFormatter.format(info.organizer) + ')', owner.nameStyle); // $NON-NLS$
                    doc.insertString(doc.getLength(), "\n\n", owner.nameStyle); // $NON-NLS$

                    if (info.location.length() > 0) {
                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Location:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), info.location + '\n', owner.normalStyle);
                    }
                    // For 103 with a parsed calendar, only the instance date taken from the
                    // message is shown. End date, time zone and repeat are left out.
                    if (owner.message.getCmd() == 103 && owner.calendar != null) {
                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Start_Date:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), dateFormatter.format(owner.calendar.getTime()) + '\n', owner.normalStyle);
                    } else {
                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Start_Date:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), dateFormatter.format(rightNow.getTime()) + '\n', owner.normalStyle);

                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "End_Date:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), dateFormatter.format(later.getTime()) + '\n', owner.normalStyle);

                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Time_Zone:") + ' ', owner.headerStyle); // $NON-NLS$
                        // timeZone indexes the TimeZoneText array. A value outside it throws, and
                        // the catch at the end of the item drops the rest of that item while the
                        // loop continues with the next.
                        doc.insertString(doc.getLength(), resources.LocaleBundles.getStringArray("TimeZoneText")[info.timeZone] + '\n', owner.normalStyle); // $NON-NLS$

                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Repeat:") + ' ', owner.headerStyle); // $NON-NLS$
                        if (info.repeat == 0)
                            doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "No") + '\n', owner.normalStyle);
                        else
                            doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Yes") + '\n', owner.normalStyle);
                    }

                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Priority:") + ' ', owner.headerStyle); // $NON-NLS$
                    // priority and category index their localized arrays in the same way, with the
                    // same effect for out-of-range values.
                    doc.insertString(doc.getLength(), resources.LocaleBundles.getStringArray("AppointmentPriorityText")[info.priority] + '\n', owner.normalStyle); // $NON-NLS$

                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AppointmentCategory:") + ' ', owner.headerStyle); // $NON-NLS$
                    doc.insertString(doc.getLength(), resources.LocaleBundles.getStringArray("AppointmentCategoryText")[info.category] + '\n', owner.normalStyle); // $NON-NLS$

                    if (info.notes != null && info.notes.length() > 0) {
                        editor.loadText(info.notes);
                        doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Notes:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), editor.getDocument().getText(0, editor.getDocument().getLength()) + '\n', owner.normalStyle);
                    }
                    // accumulatedText belongs to the message, not to the row, so the same invite
                    // notes follow every appointment shown.
                    if (owner.accumulatedText != null && owner.accumulatedText.length() > 0) {
                        doc.insertString(doc.getLength(), '\n' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "InviteNotes:") + ' ', owner.headerStyle); // $NON-NLS$
                        doc.insertString(doc.getLength(), owner.accumulatedText, owner.normalStyle);
                    }
                    doc.insertString(doc.getLength(), "\n\n", null); // $NON-NLS$
                } catch (Throwable ignore) {
                }
            }
        }
        try {
            // With no items, the tail depends on the state. Offline shows DataNotAvailable;
            // otherwise the request is reported as invalid, with a Delete button only for an
            // unanswered message when a messageManager exists.
            if (items.isEmpty()) {
                if (owner.globalPool.isWorkingOffline()) {
                    doc.insertString(doc.getLength(),
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DataNotAvailable"), null);
                } else {
                    doc.insertString(doc.getLength(),
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_request_is_no_longer_valid") + "\n\n", null); // $NON-NLS$
                    if ((owner.message.statusFlags & 0x30) == 0 && owner.messageManager != null) {
                        // StyleConstants.setComponent makes the inserted run render as the button,
                        // so the single space inserted next only marks where it sits.
                        Style style = StyleContext.getDefaultStyleContext().addStyle("RequestMessageHandlerStyle", null); // $NON-NLS$
                        StyleConstants.setComponent(style, owner.createButton(
                            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"), "DeleteAction")); // $NON-NLS$
                        doc.insertString(doc.getLength(), " ", style); // $NON-NLS$
                    }
                }
            } else if ((owner.message.statusFlags & 0x10) > 0) {
                doc.insertString(doc.getLength(),
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_request_was_approved"), null); // $NON-NLS$
            } else if ((owner.message.statusFlags & 0x20) > 0) {
                doc.insertString(doc.getLength(),
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_request_was_declined"), null); // $NON-NLS$
            } else if ((owner.message.statusFlags & 0x30) == 0 && owner.message.getReplyStatus() == 0 && owner.messageManager != null &&
                 // folderUserCode == userCode means this is my main user's requests, so I can reply.
                 // Otherwise, make sure the sender is still a colleague
                (owner.message.getFolderUserCode() == owner.globalPool.getUserIDCode() ||
                 owner.app.getMessengerModule().canSendMessageToUser(owner.message.getSrcUserIDCode())))
            {
                // Buttons appear only for an unanswered, unreplied message with a messageManager,
                // when the folder belongs to the current user or the sender can still be messaged.
                // The Accept run's text "<AcceptButton>" is the marker
                // RequestResponseTask.runSwingUpdate searches for to cut the buttons off.
                Style style = StyleContext.getDefaultStyleContext().addStyle("RequestMessageHandlerStyle", null); // $NON-NLS$
                StyleConstants.setComponent(style, owner.createButton(
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Accept"), "AcceptAction")); // $NON-NLS$
                doc.insertString(doc.getLength(), "<AcceptButton>", style); // $NON-NLS$
                StyleConstants.setComponent(style, owner.createButton(
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Decline"), "DeclineAction")); // $NON-NLS$
                doc.insertString(doc.getLength(), " ", style); // $NON-NLS$
                StyleConstants.setComponent(style, owner.createButton(
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Decline_with_Comments"), "DeclineCommentsAction")); // $NON-NLS$
                doc.insertString(doc.getLength(), " ", style); // $NON-NLS$
            }
        } catch (Throwable ignore) {
        }
        // The cursor is reset on every path, including when rendering failed silently.
        owner.textPane.setCursor(null);
    }

}
