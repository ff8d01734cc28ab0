/*
 * STAND-IN: the groupware server's GV_ procedures of the requests that messages carry (commands
 * 100 to 105: add a contact, add, change or cancel an appointment), as H2 Java functions (see
 * groupware.sql). A request names address book contacts by code; an appointment request names
 * invitations (User_AppointmentInvitations), or is found by its message.
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class RequestProcedures {

	private static final String APPOINTMENT_COLUMNS = "a.Code, i.Status, a.Subject, a.Location, a.StartDate, a.EndDate, a.Priority, a.PrivateFlag, "
			+ "a.Category, a.TimeZone, a.Notes, a.RepeatType, a.UserCode, a.ParentCode, a.InstanceDate, a.CreatedDate, a.LastModifiedDate, a.Organizer";

	/**
	 * Marks request message messageCode approved (flag 16) or declined (flag 32) in its StatusFlags
	 * (the bits the client reads as the request's answer) and in the caller's instance;
	 * mode 1 also gives the invitations of the list invitationCodes that status.
	 */
	public static int approveDeclineMessageRequest(Connection conn, short mode, String invitationCodes, int messageCode, short flag, boolean unread)
			throws SQLException{
		int userCode = Procedures.callerCode(conn);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_Messages SET StatusFlags = BITOR(COALESCE(StatusFlags, 0), CAST(? AS SMALLINT)), LastModifiedDate = ? WHERE Code = ?");
		stmt.setShort(1, flag);
		stmt.setTimestamp(2, now);
		stmt.setInt(3, messageCode);
		stmt.executeUpdate();
		stmt = conn.prepareStatement("UPDATE User_MessageInstance SET BitFlags = BITOR(BitFlags, CAST(? AS SMALLINT)), LastModifiedDate = ? WHERE UserMessageCode = ? AND RecipientCode = ?");
		stmt.setShort(1, flag);
		stmt.setTimestamp(2, now);
		stmt.setInt(3, messageCode);
		stmt.setInt(4, userCode);
		stmt.executeUpdate();
		if(mode == 1){
			stmt = conn.prepareStatement("UPDATE User_AppointmentInvitations SET Status = ? WHERE Code = ANY(?) AND UserCode = ?");
			stmt.setInt(1, flag);
			stmt.setObject(2, Procedures.codes(invitationCodes));
			stmt.setInt(3, userCode);
			stmt.executeUpdate();
		}
		return 0;
	}

	/** The first and last names of the address book contacts of the list contactCodes. */
	public static ResultSet selectAddressBookContactRequest(Connection conn, short mode, String contactCodes, int messageCode, int folderUserCode)
			throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT FirstName, LastName FROM AddressBookContacts WHERE Code = ANY(?) ORDER BY Code");
		stmt.setObject(1, Procedures.codes(contactCodes));
		return stmt.executeQuery();
	}

	/** Copies address book contact contactCode into the address book of folderUserCode; returns the copy's code. */
	public static int copyAddressBookContact(Connection conn, short mode, int messageCode, int contactCode, int folderUserCode, short groupCode)
			throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO AddressBookContacts (UserCode, GroupCode, FirstName, LastName, EmailAddress, Phone, "
				+ "ParentCode, LastModifiedDate) SELECT ?, ?, FirstName, LastName, EmailAddress, Phone, Code, ? FROM AddressBookContacts WHERE Code = ?",
				Statement.RETURN_GENERATED_KEYS);
		stmt.setInt(1, folderUserCode);
		stmt.setInt(2, groupCode < 0 ? 0 : groupCode);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(4, contactCode);
		stmt.executeUpdate();
		return Procedures.generatedKey(stmt);
	}

	/**
	 * The appointments of a request with the invitation's status: mode 0 those of the invitations
	 * of the list invitationCodes, mode 1 those that message messageCode invites folderUserCode to.
	 */
	public static ResultSet selectAppointmentRequest(Connection conn, short mode, String invitationCodes, int messageCode, int folderUserCode)
			throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT " + APPOINTMENT_COLUMNS + " FROM User_AppointmentInvitations i "
				+ "JOIN User_Appointments a ON a.Code = i.AppointmentCode WHERE (? = 0 AND i.Code = ANY(?) OR ? = 1 AND i.UserMessageCode = ? AND i.UserCode = ?) "
				+ "ORDER BY a.StartDate");
		stmt.setShort(1, mode);
		stmt.setObject(2, Procedures.codes(invitationCodes));
		stmt.setShort(3, mode);
		stmt.setInt(4, messageCode);
		stmt.setInt(5, folderUserCode);
		return stmt.executeQuery();
	}

	/**
	 * Marks deleted folderUserCode's copies of appointment appointmentCode: mode 5 all of them,
	 * mode 6 the one of the day of instanceDate (all when it is null).
	 */
	public static int deleteUndeleteCalendar(Connection conn, short mode, int appointmentCode, int folderUserCode, Timestamp instanceDate)
			throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_Appointments SET Deleted = 1, LastModifiedDate = ? WHERE UserCode = ? "
				+ "AND (ParentCode = ? OR Code = ?) AND (? = 5 OR CAST(? AS DATE) IS NULL OR CAST(COALESCE(InstanceDate, StartDate) AS DATE) = CAST(? AS DATE))");
		stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(2, folderUserCode);
		stmt.setInt(3, appointmentCode);
		stmt.setInt(4, appointmentCode);
		stmt.setShort(5, mode);
		stmt.setTimestamp(6, instanceDate);
		stmt.setTimestamp(7, instanceDate);
		return stmt.executeUpdate();
	}

	/**
	 * Copies appointment appointmentCode into the calendar of folderUserCode with the given
	 * status: mode 0 as a new appointment, mode 1 over the copy made before (a changed
	 * appointment), or a new one when there is none. Returns the copy's code.
	 */
	public static int copyCalendar(Connection conn, short mode, int messageCode, int appointmentCode, int status, int folderUserCode, int folderCode,
			Timestamp startDate, Timestamp endDate, Timestamp instanceDate, String unused, short unused2) throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if(mode == 1){
			PreparedStatement find = conn.prepareStatement("SELECT Code FROM User_Appointments WHERE UserCode = ? AND ParentCode = ? AND Deleted = 0");
			find.setInt(1, folderUserCode);
			find.setInt(2, appointmentCode);
			ResultSet copy = find.executeQuery();
			if(copy.next()){
				int code = copy.getInt(1);
				PreparedStatement stmt = conn.prepareStatement("UPDATE User_Appointments c SET (Status, Subject, Location, StartDate, EndDate, Priority, "
						+ "PrivateFlag, Category, TimeZone, Notes, RepeatType, Organizer) = (SELECT ?, Subject, Location, StartDate, EndDate, Priority, "
						+ "PrivateFlag, Category, TimeZone, Notes, RepeatType, Organizer FROM User_Appointments WHERE Code = ?), LastModifiedDate = ? WHERE Code = ?");
				stmt.setInt(1, status);
				stmt.setInt(2, appointmentCode);
				stmt.setTimestamp(3, now);
				stmt.setInt(4, code);
				stmt.executeUpdate();
				return code;
			}
		}
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_Appointments (Status, Subject, Location, StartDate, EndDate, Priority, PrivateFlag, "
				+ "Category, TimeZone, Notes, RepeatType, Organizer, UserCode, ParentCode, CreatedDate, LastModifiedDate) SELECT ?, Subject, Location, "
				+ "StartDate, EndDate, Priority, PrivateFlag, Category, TimeZone, Notes, RepeatType, Organizer, ?, Code, ?, ? FROM User_Appointments WHERE Code = ?",
				Statement.RETURN_GENERATED_KEYS);
		stmt.setInt(1, status);
		stmt.setInt(2, folderUserCode);
		stmt.setTimestamp(3, now);
		stmt.setTimestamp(4, now);
		stmt.setInt(5, appointmentCode);
		stmt.executeUpdate();
		return Procedures.generatedKey(stmt);
	}
}
