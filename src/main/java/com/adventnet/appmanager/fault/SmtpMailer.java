/*
 * Builds and sends one multipart MIME message per sendMessage call. The constructor fixes sender,
 * recipients and subject, and each send reads the SMTP host and port afresh from the server
 * properties. It then adds a text or HTML body part followed by one part per attachment path, and
 * hands the message to Transport.send, which throws on any delivery or address error.
 */
package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the SMTP server named by am.mail.smtp.host and am.mail.smtp.port.
 */
public class SmtpMailer {
	private final String from;
	private final String to;
	private final String cc;
	private final String subject;

	public SmtpMailer(String from, String to, String cc, String subject) {
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.subject = subject;
	}

	/**
	 * Mails the body, as HTML when isHtml, with the files attached; a priority above 0 sets
	 * X-Priority and a non-null replyTo the Reply-To address.
	 */
	public void sendMessage(String body, String status, boolean isHtml, String description, int priority, String replyTo, ArrayList<String> attachments) throws Exception {
		Properties server = EnterpriseUtil.getAMServerProperties();
		Properties props = new Properties();
		// Without settings it connects to localhost on port 25.
		props.setProperty("mail.smtp.host", server.getProperty("am.mail.smtp.host", "localhost"));
		props.setProperty("mail.smtp.port", server.getProperty("am.mail.smtp.port", "25"));
		// Connect and read timeouts of 30 seconds make an unresponsive server fail the send
		// instead of blocking the caller indefinitely.
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "30000");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		// to may hold several comma-separated addresses; an unparsable one throws before anything
		// is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		// An empty or null cc adds no CC header.
		if (cc != null && !cc.isEmpty()) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (replyTo != null) {
			message.setReplyTo(InternetAddress.parse(replyTo));
		}
		if (priority > 0) {
			message.setHeader("X-Priority", String.valueOf(priority));
		}
		message.setSubject(subject, "UTF-8");
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// A null body is sent as an empty part; both content types declare UTF-8 so non-ASCII text
		// arrives intact.
		text.setContent(body == null ? "" : body, isHtml ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		content.addBodyPart(text);
		// attachments must not be null; an empty list sends just the body part.
		for (String file : attachments) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(file);
			content.addBodyPart(attachment);
		}
		message.setContent(content);
		Transport.send(message);
	}
}
