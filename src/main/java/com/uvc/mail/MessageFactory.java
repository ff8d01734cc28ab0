package com.uvc.mail;

import client.attachment.Attachment;

import com.uvc.data.MessageRecipientData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * Builds the program's messages from fetched mails; createMessage makes the message object of
 * the class given.
 */
public abstract class MessageFactory {

	/** Flag of a message whose body has a MIME header line first. */
	static final int FLAG_MIME = 0x400;
	/** Flag of a message with file attachments. */
	static final int FLAG_FILES = 0x1000;

	protected final Class messageClass;

	public MessageFactory(Class cls){
		messageClass = cls;
	}

	/**
	 * A message of subject from fromAddress (reply to replyTo), of size bytes, with its message id,
	 * MIME type, body, sent and received dates, headers, To, Cc, Bcc and attachments.
	 */
	public abstract Message createMessage(String subject, int flags, int priority, String fromAddress, String replyTo,
			int size, String messageId, String mimeType, String body, Date sentDate, Date receivedDate, String headers,
			MessageRecipientData[] to, MessageRecipientData[] cc, MessageRecipientData[] bcc, Attachment[] attachments);

	/**
	 * Builds the message of mail: the text part (HTML before plain) is the body, the other parts
	 * are attachments.
	 */
	public Message fromMail(javax.mail.Message mail) throws Exception{
		StringBuilder headers = new StringBuilder();
		for(java.util.Enumeration e = mail.getAllHeaders(); e.hasMoreElements();){
			javax.mail.Header header = (javax.mail.Header) e.nextElement();
			headers.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
		}
		String[] body = new String[]{null, "text/plain"};
		ArrayList attachments = new ArrayList();
		readPart(mail, body, attachments);
		Address[] from = mail.getFrom();
		Address[] replyTo = mail.getReplyTo();
		String[] messageIds = mail.getHeader("Message-ID");
		String[] importance = mail.getHeader("X-Priority");
		int priority = 1;
		if(importance != null && importance.length > 0){
			priority = importance[0].trim().startsWith("1") || importance[0].trim().startsWith("2") ? 2 : importance[0].trim().startsWith("5") || importance[0].trim().startsWith("4") ? 0 : 1;
		}
		return createMessage(mail.getSubject() == null ? "" : mail.getSubject(), attachments.isEmpty() ? FLAG_MIME : FLAG_MIME | FLAG_FILES, priority,
				from != null && from.length > 0 ? toText(from[0]) : "",
				replyTo != null && replyTo.length > 0 ? toText(replyTo[0]) : "",
				mail.getSize(), messageIds != null && messageIds.length > 0 ? messageIds[0] : null, body[1],
				body[0] == null ? "" : body[0], mail.getSentDate(), mail.getReceivedDate() != null ? mail.getReceivedDate() : new Date(),
				headers.toString(), recipients(mail, javax.mail.Message.RecipientType.TO), recipients(mail, javax.mail.Message.RecipientType.CC),
				recipients(mail, javax.mail.Message.RecipientType.BCC), (Attachment[]) attachments.toArray(new Attachment[attachments.size()]));
	}

	private static String toText(Address address){
		return address instanceof InternetAddress ? ((InternetAddress) address).toUnicodeString() : address.toString();
	}

	private static MessageRecipientData[] recipients(javax.mail.Message mail, javax.mail.Message.RecipientType type) throws Exception{
		Address[] list = mail.getRecipients(type);
		if(list == null){
			return new MessageRecipientData[0];
		}
		MessageRecipientData[] result = new MessageRecipientData[list.length];
		// addresses are of types 5, 6, 7 (To, Cc, Bcc); MessageData.fromDbRow reads types below 5 as users
		int kind = type == javax.mail.Message.RecipientType.TO ? 5 : type == javax.mail.Message.RecipientType.CC ? 6 : 7;
		for(int i = 0; i < list.length; i++){
			result[i] = new MessageRecipientData(kind, 0, 0, toText(list[i]));
		}
		return result;
	}

	/** Finds the text of part (body[0], its type body[1]) and collects its file parts. */
	private static void readPart(Part part, String[] body, ArrayList attachments) throws Exception{
		if(part.isMimeType("multipart/*")){
			Multipart multipart = (Multipart) part.getContent();
			for(int i = 0; i < multipart.getCount(); i++){
				readPart(multipart.getBodyPart(i), body, attachments);
			}
		}else if(part.getFileName() == null && part.isMimeType("text/html") && !"text/html".equals(body[1])){
			body[0] = part.getContent().toString();
			body[1] = "text/html";
		}else if(part.getFileName() == null && part.isMimeType("text/*") && body[0] == null){
			body[0] = part.getContent().toString();
			body[1] = "text/plain";
		}else{
			// Each file part is kept in a file of its own name, which the receive stores with the
			// message.
			String fileName = new java.io.File(part.getFileName() != null ? part.getFileName() : "attachment").getName();
			java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("uvcmail").toFile(), fileName);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			part.getDataHandler().writeTo(data);
			java.nio.file.Files.write(file.toPath(), data.toByteArray());
			file.deleteOnExit();
			file.getParentFile().deleteOnExit();
			Attachment attachment = new Attachment(fileName, data.toByteArray(), part.getContentType());
			attachment.assignOwner(file.getAbsolutePath(), 0, 0, 0);
			attachments.add(attachment);
		}
	}
}
