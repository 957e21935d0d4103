/*
 * Integration tests driving MailReader, MailSender and SessionMail against a GreenMail server on
 * local SMTP, POP3 and IMAP ports. Most tests put mails straight into the user's mailbox through
 * GreenMail, call the back end, then check its beans or open folders directly through the reader's
 * own IMAP store. Because the rule and setUp run around every test, each test starts from an empty
 * mailbox with a fresh reader.
 */
package com.mivizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;
import com.mivizo.beans.Attachment;
import com.mivizo.beans.Folder;
import com.mivizo.beans.ImapMail;
import com.mivizo.beans.MailList;
import com.mivizo.services.MailReader;
import com.mivizo.services.MailSender;
import com.mivizo.services.SessionMail;
import com.mivizo.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Each job of the back end against GreenMail, started by the rule on ports of its own.
 */
public class BackEndTest {
	/**
	 * Serves as address, login and password owner at once, and also names the per-user folder that
	 * saved files and their URLs are placed under.
	 */
	private static final String USER = "user@corp.example";
	private static final String PASSWORD = "PASSWORD";

	/**
	 * The IMAP port must match the one setUp gives MailReader, and the SMTP and POP3 ports the
	 * ones tests give MailSender and the POP3 reader.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] {
			new ServerSetup(4025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
			new ServerSetup(4110, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
			new ServerSetup(4143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });

	private GreenMailUser user;
	private MailReader imap;

	@Before
	public void setUp() {
		// The account must exist before deliver or any login, otherwise GreenMail has no mailbox
		// to put mails in.
		user = greenMail.setUser(USER, USER, PASSWORD);
		imap = new MailReader("localhost", 4143, SessionMail.IMAP, USER, PASSWORD);
	}

	/**
	 * Builds a message with no session and drops it straight into the mailbox, skipping SMTP, so
	 * the sent date given here is kept and tests control mail order. A null cc leaves the Cc
	 * header out. The message is returned so a test can reuse it, as the copy test does.
	 */
	private MimeMessage deliver(String subject, Date sentDate, String from, String cc, String body) throws Exception {
		MimeMessage message = new MimeMessage((Session) null);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, USER);
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, cc);
		}
		message.setSubject(subject);
		message.setSentDate(sentDate);
		message.setText(body);
		user.deliver(message);
		return message;
	}

	/**
	 * Opens a folder read-only so checking it changes no flags, creating it first when absent; a
	 * dotted name becomes a subfolder under its parent, as the folder test asserts.
	 */
	private javax.mail.Folder open(String name) throws Exception {
		javax.mail.Folder folder = imap.getSessionMail().getStore().getFolder(name);
		if (!folder.exists()) {
			folder.create(javax.mail.Folder.HOLDS_MESSAGES | javax.mail.Folder.HOLDS_FOLDERS);
		}
		folder.open(javax.mail.Folder.READ_ONLY);
		return folder;
	}

	/**
	 * Reduces a page to its message numbers in list order, which is what the ordering and search
	 * assertions compare.
	 */
	private List<Integer> numbers(MailList mailList) {
		List<Integer> numbers = new ArrayList<>();
		for (ImapMail imapMail : mailList.getImapMailList()) {
			numbers.add(imapMail.getMessageNumber());
		}
		return numbers;
	}

	@Test
	public void appReadsInboxOfTheServerItIsPointedAt() throws Exception {
		deliver("Hola", new Date(), "ana@corp.example", null, "hola");

		App.main(new String[] { "localhost", "4143" });
	}

	@Test
	public void foldersComeWithUnseenCountsSubfoldersAndInboxFirst() throws Exception {
		open("Archive.2026");
		open("SENT");
		deliver("Hola", new Date(), "ana@corp.example", null, "hola");

		List<Folder> folders = imap.getFolders();

		assertEquals("INBOX", folders.get(0).getName());
		assertEquals(Integer.valueOf(1), folders.get(0).getUnSeen());
		Folder archive = folders.get(1);
		assertEquals("Archive", archive.getName());
		assertEquals("2026", archive.getFolderLst().get(0).getName());
		assertEquals("Archive.2026", archive.getFolderLst().get(0).getFullName());
		assertEquals(3, folders.size());
	}

	@Test
	public void readFolderPagesFifteenNewestFirstOverImapAndPop3() throws Exception {
		// Mail n gets a sent date n minutes in, so message numbers and dates rise together and
		// newest first means highest number first.
		for (int number = 1; number <= 17; number++) {
			deliver("Mail " + number, new Date(number * 60000L), "ana@corp.example", null, "body");
		}

		MailList page1 = imap.readFolder("INBOX", 1);
		MailList page2 = imap.readFolder("INBOX", 2);

		// With 15 per page, page 1 runs from mail 17 down to 3, page 2 holds 2 and 1, and 17 mails
		// make two pages.
		assertEquals(15, page1.getImapMailList().size());
		assertEquals(Integer.valueOf(17), numbers(page1).get(0));
		assertEquals(Integer.valueOf(3), numbers(page1).get(14));
		assertEquals(List.of(2, 1), numbers(page2));
		assertEquals(Integer.valueOf(2), page2.getPagination().getPages());
		assertEquals(Integer.valueOf(15), page2.getPagination().getPerPage());

		MailReader pop3 = new MailReader("localhost", 4110, SessionMail.POP3, USER, PASSWORD);
		// The POP3 reader must return the same first page, so the ordering does not depend on the
		// protocol.
		assertEquals(numbers(page1), numbers(pop3.readFolder("INBOX", 1)));

		open("SENT");
		// An empty folder yields no mails and zero pages, not one.
		MailList empty = imap.readFolder("SENT", 1);
		assertTrue(empty.getImapMailList().isEmpty());
		assertEquals(Integer.valueOf(0), empty.getPagination().getPages());
	}

	@Test
	public void searchMessageBySubjectRecipientSenderAndBody() throws Exception {
		deliver("Factura enero", new Date(60000L), "ana@corp.example", null, "pagar");
		deliver("Reunion", new Date(120000L), "luis@corp.example", "jefe@corp.example", "orden del dia");

		// GreenMail 1.6 matches an address only when it is given whole.
		assertEquals(List.of(1), numbers(imap.searchMessage("INBOX", 1, "Factura", 0)));
		// The address is only in mail 2's Cc header, so recipient search has to cover Cc as well
		// as To.
		assertEquals(List.of(2), numbers(imap.searchMessage("INBOX", 1, "jefe@corp.example", 1)));
		assertEquals(List.of(1), numbers(imap.searchMessage("INBOX", 1, "ana@corp.example", 2)));
		assertEquals(List.of(2), numbers(imap.searchMessage("INBOX", 1, "orden", 3)));
	}

	@Test
	public void getMesaageMarksSeenAndSavesInlineImagesAndAttachments() throws Exception {
		// Removes a file left by an earlier run, so the isFile check below proves this run saved
		// it.
		File saved = new File(FileUtils.BASE_PATH, USER + "/data.csv");
		saved.delete();
		MailSender sender = new MailSender("localhost", 4025, USER, PASSWORD);
		sender.getToLst().add(USER);
		// The inline part's name matches the img/logo.png reference in the HTML, which the reader
		// must replace with a served URL, while the external image must stay untouched.
		sender.attachmentInline(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "logo.png", "image/png", "logo");
		sender.attachment(new ByteArrayInputStream("a;b".getBytes()), "data.csv", "text/csv", "data");
		sender.send("Informe", "ver informe", "<p>Informe</p><img src=\"img/logo.png\"><img src=\"https://corp.example/pie.png\">");

		// Over POP3 JavaMail parses the whole mail itself, nested Content-IDs included.
		MailReader pop3 = new MailReader("localhost", 4110, SessionMail.POP3, USER, PASSWORD);
		com.mivizo.beans.Message message = pop3.getMesaage("INBOX", 1);

		// The rewritten src is URL_FILES plus the saved path from the user name onward, as
		// Utils.createUrl builds it, and no cid: reference may remain.
		assertTrue(message.getContent().startsWith("<p>Informe</p><img src=\"/files/user@corp.example/"));
		assertTrue(message.getContent().endsWith("<img src=\"https://corp.example/pie.png\">"));
		assertFalse(message.getContent().contains("cid:"));
		// Only the part sent as an attachment is listed, so the count is one; the inline image
		// shows up only as a rewritten URL.
		Attachment attachment = message.getAttachmentLst().get(0);
		assertEquals("data.csv", attachment.getFileName());
		assertEquals("/files/user@corp.example/data.csv", attachment.getUrl());
		assertEquals("text/csv", attachment.getContentType());
		assertEquals(1, message.getAttachmentLst().size());
		assertTrue(saved.isFile());

		// Reading the mail over IMAP must set SEEN both in the returned header and on the server,
		// which is checked again by opening INBOX on its own.
		ImapMail header = imap.getMesaage("INBOX", 1).getImapMail();
		assertEquals("Informe", header.getSubject());
		assertEquals(USER, header.getFrom().getEmailFrom());
		assertEquals(USER, header.getToLst().get(0).getEmailFrom());
		assertTrue(header.getSeen());
		assertTrue(open("INBOX").getMessage(1).isSet(Flags.Flag.SEEN));
	}

	@Test
	public void getMesaageEscapesPlainTextAlsoBesideAnAttachment() throws Exception {
		// Mail 1 is plain text with markup and a newline; the expected content has the markup
		// escaped and the newline turned into a br tag.
		deliver("Texto", new Date(), "ana@corp.example", null, "<b>hola</b>\nadios");
		// Mail 2 is multipart with the same text beside an attachment part, so escaping has to
		// apply to a text part inside a multipart too.
		MimeMessage mixed = new MimeMessage((Session) null);
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("<b>hola</b>");
		parts.addBodyPart(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setText("x");
		file.setDisposition(MimeBodyPart.ATTACHMENT);
		parts.addBodyPart(file);
		mixed.setContent(parts);
		user.deliver(mixed);

		assertEquals("&lt;b&gt;hola&lt;/b&gt;<br/>adios", imap.getMesaage("INBOX", 1).getContent());
		assertEquals("&lt;b&gt;hola&lt;/b&gt;", imap.getMesaage("INBOX", 2).getContent());
	}

	@Test
	public void deleteMesaageExpungesTheMail() throws Exception {
		deliver("Borrar", new Date(), "ana@corp.example", null, "x");
		deliver("Guardar", new Date(), "ana@corp.example", null, "x");

		// Afterwards the folder holds one mail, and the kept mail has become number 1, which shows
		// the delete was expunged and not only flagged.
		imap.deleteMesaage("INBOX", 1);

		javax.mail.Folder inbox = open("INBOX");
		assertEquals(1, inbox.getMessageCount());
		assertEquals("Guardar", inbox.getMessage(1).getSubject());
	}

	@Test
	public void copyMessageToFolderAppendsSeenAndLeavesAMissingFolderAlone() throws Exception {
		// SENT is created first; the copy into it must append one mail flagged seen, while the
		// copy into a folder that does not exist must neither throw nor create it.
		open("SENT");
		MimeMessage message = deliver("Copia", new Date(), "ana@corp.example", null, "x");

		imap.copyMessageToFolder(message, "SENT");
		imap.copyMessageToFolder(message, "Missing");

		javax.mail.Folder sent = open("SENT");
		assertEquals(1, sent.getMessageCount());
		assertTrue(sent.getMessage(1).isSet(Flags.Flag.SEEN));
		assertFalse(imap.getSessionMail().getStore().getFolder("Missing").exists());
	}

	@Test
	public void sendDeliversToEveryRecipientAndCopiesIntoSent() throws Exception {
		open("SENT");
		// This constructor also takes the reader, and the test relies on it for the copy that must
		// land in SENT.
		MailSender sender = new MailSender(imap, "localhost", 4025, USER, PASSWORD);
		sender.getToLst().add("to@corp.example");
		sender.getCcLst().add("cc@corp.example");
		sender.getBccLst().add("bcc@corp.example");

		sender.send("Saludo", "hola", "<b>hola</b>");

		// The three recipients' copies and the one in SENT.
		assertEquals(4, greenMail.getReceivedMessages().length);
		assertEquals("Saludo", open("SENT").getMessage(1).getSubject());
	}

	@Test
	public void autenticateTakesTheRightPasswordAndRefusesAWrongOne() {
		assertTrue(new SessionMail("localhost", 4143, SessionMail.IMAP, USER, PASSWORD).autenticate());
		assertTrue(new SessionMail("localhost", 4025, SessionMail.SMTP, USER, PASSWORD).autenticate());
		assertFalse(new SessionMail("localhost", 4143, SessionMail.IMAP, USER, "wrong").autenticate());
		assertFalse(new SessionMail("localhost", 4025, SessionMail.SMTP, USER, "wrong").autenticate());
		assertTrue(new SessionMail("localhost", 4110, SessionMail.POP3, USER, PASSWORD).autenticate());
		assertFalse(new SessionMail("localhost", 4110, SessionMail.POP3, USER, "wrong").autenticate());
	}

	@Test
	public void searchTermsMatchSubjectWithCaseAndSenderAndToWithout() throws Exception {
		MimeMessage message = new MimeMessage((Session) null);
		message.setFrom(new InternetAddress("Ana@corp.example"));
		message.setRecipients(Message.RecipientType.TO, "Luis@corp.example");
		message.setRecipients(Message.RecipientType.CC, "jefe@corp.example");
		message.setSubject("Factura enero");

		assertTrue(imap.searchForSubject("Factura").match(message));
		assertFalse(imap.searchForSubject("factura").match(message));
		assertTrue(imap.searchForFrom("ana@CORP").match(message));
		assertTrue(imap.searchForTo("LUIS").match(message));
		assertFalse(imap.searchForTo("jefe").match(message));
		assertFalse(imap.searchForSubject("Factura").match(new MimeMessage((Session) null)));
	}
}
