package com.uvc.mail;

import client.attachment.Attachment;

import com.uvc.data.MessageRecipientData;
import com.uvc.message.AbstractMessageData;
import com.uvc.utils.UVCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Reads messages from RFC 822 files (.eml, a part of an mbox) and writes messages as such.
 */
public class MessageParser {

	private final MessageFactory factory;
	private final Session session = Session.getInstance(new Properties());

	public MessageParser(MessageFactory factory){
		this.factory = factory;
	}

	/** The parser (this one). */
	public MessageParser getParser(){
		return this;
	}

	/** The writer (this one). */
	public MessageParser getWriter(){
		return this;
	}

	/**
	 * The message read from in (at most maxSize bytes are taken in, 0 = no limit), or null when it
	 * can't be read. sourceName names the source in the log.
	 */
	public Object parse(InputStream in, int maxSize, String sourceName, MessageParser parent){
		try{
			if(maxSize > 0){
				byte[] data = readAtMost(in, maxSize);
				if(data == null){
					return null;
				}
				in = new ByteArrayInputStream(data);
			}
			MimeMessage mail = new MimeMessage(session, in);
			if(maxSize > 0 && mail.getSize() > maxSize){
				return null;
			}
			return factory.fromMail(mail);
		}catch(Exception e){
			UVCLogger.log(e, "MessageParser " + sourceName, false);
			return null;
		}
	}

	/** The bytes of in, or null when it holds more than maxSize bytes; in is read to its end either way. */
	private static byte[] readAtMost(InputStream in, int maxSize) throws IOException{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while((n = in.read(chunk)) != -1){
			buf.write(chunk, 0, n);
			if(buf.size() > maxSize){
				while(in.read(chunk) != -1){
				}
				return null;
			}
		}
		return buf.toByteArray();
	}

	/**
	 * Writes message to out as an RFC 822 message: sender, recipients, subject, date, the body
	 * (HTML when its MIME type says so) and its files.
	 */
	public void write(OutputStream out, AbstractMessageData message) throws Exception{
		MimeMessage mail = new MimeMessage(session);
		MessageRecipientData[] from = message.getFrom();
		if(from != null && from.length > 0 && from[0].getEmailAddress() != null && from[0].getEmailAddress().length() > 0){
			mail.setFrom(new InternetAddress(from[0].getEmailAddress()));
		}
		MessageRecipientData[] to = message.recipients;
		for(int i = 0; to != null && i < to.length; i++){
			if(to[i].getEmailAddress() != null && to[i].getEmailAddress().length() > 0){
				mail.addRecipients(MailTransport.recipientType(to[i]), to[i].getEmailAddress());
			}
		}
		mail.setSubject(message.getSubject(), "UTF-8");
		if(message.getSentDate() != null){
			mail.setSentDate(message.getSentDate());
		}
		String body = ((Message) message).getMessageString(0);
		boolean html = message.getMimeString() != null && message.getMimeString().startsWith("text/html");
		// the files of the message whose content is here go along
		ArrayList files = new ArrayList();
		for(int i = 0; message.getFileAttachments() != null && i < message.getFileAttachments().length; i++){
			if(message.getFileAttachments()[i].getData() != null){
				files.add(message.getFileAttachments()[i]);
			}
		}
		MailTransport.setContent(mail, body == null ? "" : body, html, (Attachment[]) files.toArray(new Attachment[files.size()]));
		mail.saveChanges();
		mail.writeTo(out);
	}
}
