package com.uvc.mail;

import client.attachment.Attachment;

import com.uvc.data.MessageRecipientData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mail over the SMTP server of an account. Failures are thrown as unchecked exceptions
 * carrying the server's message.
 */
public class MailTransport {

	/**
	 * Connects to account's SMTP server (protocol "smtp"); with useSmtp it signs in with the
	 * account's SMTP user and password.
	 */
	public MailConnection openConnection(String protocol, EmailAccount account, boolean notifyOnError){
		try{
			Properties properties = new Properties();
			properties.put("mail.smtp.connectiontimeout", "30000");
			properties.put("mail.smtp.timeout", "60000");
			if(account.smtpSsl){
				properties.put("mail.smtp.ssl.enable", "true");
				properties.put("mail.smtp.ssl.checkserveridentity", "true");
			}
			properties.put("mail.smtp.auth", account.useSmtp ? "true" : "false");
			MailConnection connection = new MailConnection(account, protocol, null);
			connection.transport = Session.getInstance(properties).getTransport(protocol);
			if(account.useSmtp){
				connection.transport.connect(account.smtpServer, account.smtpPort != 0 ? account.smtpPort : -1,
						account.smtpUser.length() > 0 ? account.smtpUser : account.loginName,
						account.smtpPassword.length() > 0 ? account.smtpPassword : account.password);
			}else{
				connection.transport.connect(account.smtpServer, account.smtpPort != 0 ? account.smtpPort : -1, null, null);
			}
			return connection;
		}catch(Exception e){
			throw new IllegalStateException(account.sanitizeMessage(e.getMessage()), e);
		}
	}

	public void closeConnection(MailConnection connection){
		if(connection == null || connection.transport == null){
			return;
		}
		try{
			connection.transport.close();
		}catch(Exception e){
		}
	}

	/**
	 * Sends a mail from account to recipients (To 1, Cc 2, Bcc 3; e-mail addresses only) with
	 * subject, text (HTML when html), attachments and priority (2 high, 0 low); receipt asks for a
	 * read receipt. messageReference becomes the In-Reply-To header.
	 */
	public void sendMail(MailConnection connection, MessageRecipientData[] recipients, String subject, String text, boolean html,
			Attachment[] attachments, int messageCode, String messageReference, byte priority, boolean receipt, boolean encrypted,
			Object options, EmailAccount account){
		try{
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
			mail.setFrom(new InternetAddress(account.address, account.displayName.length() > 0 ? account.displayName : null, "UTF-8"));
			if(account.replyTo.length() > 0){
				mail.setReplyTo(InternetAddress.parse(account.replyTo));
			}
			ArrayList all = new ArrayList();
			for(int i = 0; recipients != null && i < recipients.length; i++){
				String address = recipients[i].getEmailAddress();
				if(address == null || address.length() == 0){
					continue;
				}
				InternetAddress[] parsed = InternetAddress.parse(address);
				mail.addRecipients(recipientType(recipients[i]), parsed);
				all.add(parsed[0]);
			}
			mail.setSubject(subject, "UTF-8");
			mail.setSentDate(new Date());
			if(priority == 2){
				mail.setHeader("X-Priority", "1");
			}else if(priority == 0){
				mail.setHeader("X-Priority", "5");
			}
			if(receipt){
				mail.setHeader("Disposition-Notification-To", account.address);
			}
			if(messageReference != null && messageReference.length() > 0){
				mail.setHeader("In-Reply-To", messageReference);
			}
			setContent(mail, text, html, attachments);
			mail.saveChanges();
			connection.transport.sendMessage(mail, (javax.mail.Address[]) all.toArray(new javax.mail.Address[all.size()]));
		}catch(Exception e){
			throw new IllegalStateException(account.sanitizeMessage(e.getMessage()), e);
		}
	}

	/** The header of recipient: types 5, 6, 7 (0, 1, 2 for users) are To, Cc, Bcc. */
	public static javax.mail.Message.RecipientType recipientType(MessageRecipientData recipient){
		return recipient.getRecipientType() % 5 == 1 ? javax.mail.Message.RecipientType.CC
				: recipient.getRecipientType() % 5 == 2 ? javax.mail.Message.RecipientType.BCC : javax.mail.Message.RecipientType.TO;
	}

	/** Sets text (HTML when html) as the content of mail, followed by a part for each attachment. */
	static void setContent(MimeMessage mail, String text, boolean html, Attachment[] attachments) throws Exception{
		if(attachments == null || attachments.length == 0){
			mail.setText(text, "UTF-8", html ? "html" : "plain");
		}else{
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text, "UTF-8", html ? "html" : "plain");
			multipart.addBodyPart(body);
			for(int i = 0; i < attachments.length; i++){
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachments[i].getData(), attachments[i].getContentType())));
				part.setFileName(attachments[i].getFileName());
				multipart.addBodyPart(part);
			}
			mail.setContent(multipart);
		}
	}
}
