/*
 * Builds and sends one MIME message over SMTP from state gathered beforehand: recipient lists,
 * regular attachments and inline images. send nests a mixed part that holds an alternative part,
 * with plain text first and then a related part with the HTML and its images, followed by the
 * attachments. HTML src references whose file name matches an inline image name are rewritten to
 * generated cid values, and only images referenced this way are included. When the sender is built
 * with a MailReader, the sent message is also copied into the SENT folder.
 */
package com.mivizo.services;

import com.mivizo.beans.SendAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.EmailException;

public class MailSender {
	/**
	 * Captures the src value in both its single-quoted and double-quoted forms, ignoring case.
	 */
	private static final Pattern COMPILED_PATTERN_SRC_URL_SINGLE = Pattern.compile("src='([^']*)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern COMPILED_PATTERN_SRC_URL_DOUBLE = Pattern.compile("src=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	
	private SessionMail sessionMail;
	private List<SendAttachment> sendAttachmentLst = new ArrayList<>();
	/**
	 * Inline images are matched to HTML src values by exact name.
	 */
	private List<SendAttachment> sendInlineLst = new ArrayList<>();
	/**
	 * Each entry may hold a comma-separated address list. send does not clear these lists, so
	 * reusing an instance sends to the same recipients again.
	 */
	private List<String> toLst = new ArrayList<>();
	private List<String> ccLst = new ArrayList<>();
	private List<String> bccLst = new ArrayList<>();
	private String subject;
	private String from;
	private MailReader mailReader = null;

	public MailSender(String host, Integer port, String username, String password) {
		this.sessionMail = new SessionMail(host, port, SessionMail.SMTP, username, password);
	}
	
	public MailSender(MailReader mailReader, String host, Integer port, String username, String password) {
		this.sessionMail = new SessionMail(host, port, SessionMail.SMTP, username, password);
		this.mailReader = mailReader;
	}

	/**
	 * ByteArrayDataSource reads the whole stream at once, so the caller may close it after this
	 * returns.
	 */
	public void attachment(InputStream is, String name, String type, String description) throws IOException {
		DataSource dataSource = new ByteArrayDataSource(is, type);

		getSendAttachmentLst().add(new SendAttachment(dataSource, type, name, description));
	}
	
	public void attachmentInline(InputStream is, String name, String type, String description) throws IOException {
		DataSource dataSource = new ByteArrayDataSource(is, type);

		getSendInlineLst().add(new SendAttachment(dataSource, type, name, description));
	}

	/**
	 * The subject argument is used rather than the subject field, and the sender is the session
	 * username. The body is built before recipients are parsed, so a bad address throws after the
	 * body is built but before anything is sent.
	 */
	public void send(String subject, String msgText, String msgHtml) throws EmailException, MessagingException {
		Message msg = new MimeMessage(sessionMail.getSession());

		Multipart mpMixed = new MimeMultipart("mixed");

		Multipart mpMixedAlternative = newChild(mpMixed, "alternative");

		addTextVersion(mpMixedAlternative, msgText);
		addHtmlVersion(mpMixedAlternative, msgHtml);

		addAttachments(mpMixed);

		msg.setSentDate(new Date());
		msg.setFlag(Flags.Flag.SEEN, true);

		// Strict parsing throws AddressException on a malformed address.
		for (String to : toLst) {
			msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
		}

		for (String cc : ccLst) {
			msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, true));
		}

		for (String bcc : bccLst) {
			msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, true));
		}

		msg.setFrom(new InternetAddress(this.sessionMail.getUsername()));

		msg.setSubject(subject);

		msg.setContent(mpMixed);
		
		Transport.send(msg);
		
		// The copy to the sent folder happens only after Transport.send returns without error.
		if(mailReader != null) {
			mailReader.copyMessageToFolder(msg, "SENT");
		}
	}

	private void addTextVersion(Multipart parent, String messageText) throws MessagingException {
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setContent(messageText, "text/plain");
		parent.addBodyPart(textPart);
	}

	private void addHtmlVersion(Multipart parent, String messageHtml) throws MessagingException {
		// The HTML goes first in the related part and the referenced images after it. The cids map
		// carries the names rewritten in the HTML over to the image step.
		Multipart mpRelated = newChild(parent, "related");

		MimeBodyPart htmlPart = new MimeBodyPart();

		HashMap<String, String> cids = new HashMap<String, String>();

		htmlPart.setContent(replaceUrlWithCids(messageHtml, cids), "text/html");
		mpRelated.addBodyPart(htmlPart);

		addImagesInline(mpRelated, cids);
	}

	private void addImagesInline(Multipart parent, HashMap<String, String> cids) throws MessagingException {
		for (SendAttachment img : sendInlineLst) {
			MimeBodyPart htmlPartImg = new MimeBodyPart();
			htmlPartImg.setDataHandler(new DataHandler(img.getDataSource()));

			String fileName = img.getName();
			String newFileName = cids.get(fileName);
			// Images that the HTML does not reference are left out of the message.
			boolean imageNotReferencedInHtml = newFileName == null;
			if (imageNotReferencedInHtml) {
				continue;
			}
			
			// The Content-ID header holds the cid in angle brackets, while the HTML references it
			// without them.
			htmlPartImg.setHeader("Content-ID", "<" + newFileName + ">");
			htmlPartImg.setDisposition(MimeBodyPart.INLINE);
			parent.addBodyPart(htmlPartImg);
		}
	}

	private String replaceUrlWithCids(String html, HashMap<String, String> cids) {
		html = replaceUrlWithCids(html, COMPILED_PATTERN_SRC_URL_SINGLE, "src='cid:@cid'", cids);
		html = replaceUrlWithCids(html, COMPILED_PATTERN_SRC_URL_DOUBLE, "src=\"cid:@cid\"", cids);

		return html;
	}

	/**
	 * Matches that skip appendReplacement are not lost, because the next appendReplacement or
	 * appendTail copies them unchanged. For example, src="img/logo.png" with an inline image named
	 * logo.png becomes src="cid:@<uuid>_logo.png", and later references to logo.png reuse the same
	 * cid.
	 */
	private String replaceUrlWithCids(String html, Pattern pattern, String replacement, HashMap<String, String> cids) {
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String fileName = m.group(1);

			fileName = getFileName(fileName);

			if (!isInline(fileName)) {
				continue;
			}

			String cid = "@" + UUID.randomUUID().toString() + "_" + fileName;

			// A random cid is drawn for every match but discarded when the name already has one.
			if (cids.containsKey(fileName)) {
				cid = cids.get(fileName);
			} else {
				cids.put(fileName, cid);
			}

			m.appendReplacement(sb, replacement.replace("@cid", cid));
		}

		m.appendTail(sb);

		html = sb.toString();

		return html;
	}

	private void addAttachments(Multipart parent) throws MessagingException {
		for (SendAttachment attachment : sendAttachmentLst) {
			MimeBodyPart mbpAttachment = new MimeBodyPart();
			mbpAttachment.setDataHandler(new DataHandler(attachment.getDataSource()));
			mbpAttachment.setDisposition(MimeBodyPart.ATTACHMENT);
			mbpAttachment.setDescription(attachment.getDescription());
			mbpAttachment.setFileName(attachment.getName());
			parent.addBodyPart(mbpAttachment);
		}
	}

	private boolean isInline(String fileName) {
		for (SendAttachment img : sendInlineLst) {
			if (img.getName().equals(fileName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks '/' before '\', so a/b\c.png gives b\c.png.
	 */
	private String getFileName(String fileName) {
		if (fileName.contains("/")) {
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		} else if (fileName.contains("\\")) {
			fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
		}

		return fileName;
	}

	/**
	 * Wraps a new multipart of the given subtype in a body part added to parent, and returns it
	 * for filling.
	 */
	private Multipart newChild(Multipart parent, String subtype) throws MessagingException {
		MimeMultipart child = new MimeMultipart(subtype);
		MimeBodyPart mbp = new MimeBodyPart();
		parent.addBodyPart(mbp);
		mbp.setContent(child);
		return child;
	}

	public List<SendAttachment> getSendAttachmentLst() {
		return sendAttachmentLst;
	}

	public List<String> getToLst() {
		return toLst;
	}

	public List<String> getCcLst() {
		return ccLst;
	}

	public List<String> getBccLst() {
		return bccLst;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public List<SendAttachment> getSendInlineLst() {
		return sendInlineLst;
	}

	public SessionMail getSessionMail() {
		return sessionMail;
	}
}
