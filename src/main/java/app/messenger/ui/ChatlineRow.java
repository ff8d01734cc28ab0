/*
 * One chatline entry in the history table: its id and send time, plus a tag flag that starts false
 * and marks it for deletion.
 */
package app.messenger.ui;

import java.util.Date;

class ChatlineRow
{
    final MessageHistoryDialog owner;
    Boolean tagged;
    int chatlineId;
    Date sentDate;

    ChatlineRow(MessageHistoryDialog owner, int chatlineId, Date sentDate)
    {
        this.owner = owner;
        this.chatlineId = chatlineId;
        this.sentDate = sentDate;
        this.tagged = Boolean.FALSE;
    }
}
