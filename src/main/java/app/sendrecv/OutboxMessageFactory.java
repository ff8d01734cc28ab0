/*
 * Builds messages as MessageData objects: createMessage hands every argument, in the same order,
 * to the MessageData constructor, so code that creates messages through this factory gets
 * MessageData instances.
 */
package app.sendrecv;

import client.attachment.Attachment;

import app.messenger.ui.MessageData;

import com.uvc.mail.Message;
import com.uvc.mail.MessageFactory;
import com.uvc.data.MessageRecipientData;

import java.util.Date;

public class OutboxMessageFactory extends MessageFactory
{

	// -- Constructor ----------

	public OutboxMessageFactory(Class cls)
	{
		super(cls);
	}

	// -- Methods ----------

    public Message createMessage(String subject, int code, int folderId, String date1, String date2,
            int fixValue, String error, String field4,String field5, Date field6,
            Date field7, String field8, MessageRecipientData[] recipientsp,
            MessageRecipientData[] field10, MessageRecipientData[] field11, Attachment[] lastValue)
	{
        // Argument order must match the constructor exactly, since neighbouring parameters share
        // types (Strings, Dates, recipient arrays) and a swap would still compile.
        return new MessageData(subject, code, folderId, date1, date2, fixValue,
                error, field4, field5, field6, field7, field8, recipientsp, field10, field11, lastValue);
	}
}
