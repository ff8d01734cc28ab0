/*
 * Events that NotificationManager.showNotification maps to popups, sounds and click handling.
 */
package app.messenger;

public enum NotificationType {
    USERONLINE,
    NEWCHATMESSAGE,
    NEWMESSAGE,
    NEWINSTANTMESSAGE,
    NEWMESSAGES,
    NEWREQUEST,
    CHATBEEP,
    NEWALERT,
    NEWEMAILMESSAGE,
    NEWREFRESHCACHEMESSAGE,
    REQUESTFILEMESSAGE,
    MESSAGESENT,
    CHATUPDATE,
    NEWMSNEMAIL
}
