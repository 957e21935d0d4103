/*
 * Reads a mail store through a SessionMail: it lists folders as a tree with INBOX first, pages and
 * searches message headers, opens one message into a displayable bean, deletes messages and copies
 * them into folders. Each operation gets the folder from sessionMail's store, opens it, and closes
 * it again before a normal return. Opening a message walks its MIME tree. Text parts become the
 * body, attachment and base64 parts are saved as files under the username, and cid references in
 * the body are rewritten to the saved files' URLs, which relies on the body being set before its
 * images are handled.
 */
package com.mivizo.services;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.sun.mail.util.BASE64DecoderStream;
import com.mivizo.beans.AddressLocal;
import com.mivizo.beans.Attachment;
import com.mivizo.beans.Folder;
import com.mivizo.beans.ImapMail;
import com.mivizo.beans.MailList;
import com.mivizo.beans.Pagination;
import com.mivizo.beans.SearchField;
import com.mivizo.utils.FileUtils;
import com.mivizo.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MailReader extends Search {
	/**
	 * Supplies the store for every folder operation and the username that names the attachment
	 * directory.
	 */
	private SessionMail sessionMail;

	public MailReader(String host, Integer port, String protocol, String username, String password) {
		this.sessionMail = new SessionMail(host, port, protocol, username, password);
	}
	
	public MailReader(SessionMail sessionMail) {
		this.sessionMail = sessionMail;
	}
	
	/**
	 * Lists only the top-level folders here; transformFolder recurses into subfolders, and
	 * putTopInbox then moves INBOX to the front.
	 */
	public List<Folder> getFolders() throws MessagingException {
		List<javax.mail.Folder> folderLst = Arrays.asList(sessionMail.getStore().getDefaultFolder().list());
		
		return putTopInbox(transformFolder(folderLst));
	}
	
	public MailList searchMessage(String folderName, int page, String term, Integer typeSearch) throws MessagingException {
		// typeSearch is an ordinal into SearchField. A null value throws NullPointerException on
		// unboxing, and a value outside 0..3 throws ArrayIndexOutOfBoundsException.
		SearchField search = SearchField.values()[typeSearch];
		SearchTerm searchTerm = null;
		
		switch (search) {
			case SUBJECT:
				searchTerm = new SubjectTerm(term);
				break;

			case TO:
				// A TO search matches the term in any of the TO, CC or BCC recipients.
				searchTerm = new OrTerm(new SearchTerm[] {new RecipientStringTerm(Message.RecipientType.TO, term) , 
							new RecipientStringTerm(Message.RecipientType.CC, term),
							new RecipientStringTerm(Message.RecipientType.BCC, term)});
				break;
			case FROM:
				searchTerm = new FromStringTerm(term);
				break;

			case BODY:
				searchTerm = new BodyTerm(term);
				break;
	
			default:
				searchTerm = new OrTerm(new SearchTerm[] {new RecipientStringTerm(Message.RecipientType.TO, term) , 
					new RecipientStringTerm(Message.RecipientType.CC, term),
					new RecipientStringTerm(Message.RecipientType.BCC, term),
					new SubjectTerm(term),
					new FromStringTerm(term)});
				break;
		}
		
		return readFolder(folderName, page, searchTerm);
	}

	public MailList readFolder(String folderName, int page) throws MessagingException {
		return readFolder(folderName, page, null);
	}
	
	/**
	 * Search results are paged the same way as the whole folder, and a null term means every
	 * message.
	 */
	private MailList readFolder(String folderName, int page, SearchTerm searchTerm) throws MessagingException {
		javax.mail.Folder folder = sessionMail.getStore().getFolder(folderName);
		
		List<ImapMail> imapMails = new ArrayList<>();
		MailList mailList = new MailList();
		
		// The page size is fixed at 15 and also feeds the page count.
		final int perPage = 15;
		// Read-only is used because this path sets no flags.
		folder.open(javax.mail.Folder.READ_ONLY);

		Message[] messagesArray;
		
		if(searchTerm != null) {
			messagesArray = folder.search(searchTerm);
		} else {
			messagesArray = folder.getMessages();
		}
		
		int sizeFolder = messagesArray.length;
		
		if (sizeFolder > 0) {
			// Pages count back from the highest message position, so page 1 holds the last 15.
			// With 40 messages, page 1 gives start 26 and end 40. Page 3 gives start -4, clamped
			// to 1, and end 10. Page 4 gives end -5, clamped to 0, so the copied range is empty.
			int start = sizeFolder - (perPage * page) + 1;
					
			start = start < 1 ? 1 : start;
			int end = sizeFolder - (perPage * (page - 1));
			end = end < 1 ? 0 : end;

			// start and end are 1-based inclusive positions, and start - 1 and end are the
			// matching 0-based bounds for copyOfRange. The list is backed by the copied array, so
			// it can be sorted in place but not resized.
			List<Message> messageLst = Arrays.asList(Arrays.copyOfRange(messagesArray, start - 1, end));
			
			Utils.sortMessages(messageLst);
			
			for (Message message : messageLst) {
				try {
					// Messages whose content is null are left out. An IOException skips only that
					// message, and the rest are still read.
					if(message.getContent() != null) {
						imapMails.add(getImapMail(message));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			mailList.getImapMailList().addAll(imapMails);
		}
		
		// Passing false leaves messages in place instead of expunging them.
		folder.close(false);
		
		// The page count is rounded up, so 40 messages give 3 pages, and an empty folder gives 0.
		mailList.setPagination(new Pagination(perPage, page, (int)Math.ceil((double) sizeFolder / perPage)));
		
 		return mailList;
	}
	
	/**
	 * number is a folder message number, the same value getImapMail stores in the ImapMail
	 * summary. The folder is opened read-write so the message can be flagged as seen before its
	 * content is read.
	 */
	public com.mivizo.beans.Message getMesaage(String folderName, int number) throws MessagingException, IOException {
		javax.mail.Folder folder = sessionMail.getStore().getFolder(folderName);
		
		folder.open(javax.mail.Folder.READ_WRITE);
		
		Message message = folder.getMessage(number);
		
		folder.setFlags(new Message[] {message}, new Flags(Flags.Flag.SEEN), true);
		
		com.mivizo.beans.Message beanMessage = null;
		
		if (message != null) {
			beanMessage = processMessages(message);
		}
		
		folder.close(false);

		return beanMessage;
	}
	
	/**
	 * Flags the message deleted and closes with expunge, so the message is removed for good and
	 * higher message numbers in the folder shift down by one. Returns true whenever no exception
	 * is thrown.
	 */
	public boolean deleteMesaage(String folderName, int number) throws MessagingException, IOException {
		javax.mail.Folder folder = sessionMail.getStore().getFolder(folderName);
		
		folder.open(javax.mail.Folder.READ_WRITE);
		
		Message message = folder.getMessage(number);
		
		folder.setFlags(new Message[] {message}, new Flags(Flags.Flag.DELETED), true);
		
		folder.close(true);
		
		return true;
	}
	
	/**
	 * Does nothing when the target folder does not exist. The message is marked seen first so the
	 * appended copy carries that flag; MailSender calls this to file sent mail.
	 */
	public void copyMessageToFolder(Message message, String folderName) throws MessagingException {
		javax.mail.Folder folder = sessionMail.getStore().getFolder(folderName);

		if (folder.exists()) {
			folder.open(javax.mail.Folder.READ_WRITE);
			
			message.setFlag(Flags.Flag.SEEN, true);

			folder.appendMessages(new Message[] { message });
			
			folder.close(false);
		}
	}

	/**
	 * Works on a copy because the input is a lazy transformed view. Breaking right after the
	 * remove and add keeps the for-each iterator from running on the changed list, and only the
	 * first case-insensitive INBOX match moves.
	 */
	private List<Folder> putTopInbox(List<Folder> folderLst) {
	    List<Folder> aux = new ArrayList<>(folderLst);

	    for(Folder f : aux) {
	        if(f.getName().equalsIgnoreCase("INBOX")){
	        	aux.remove(f);
	        	aux.add(0, f);
	        	
	        	break;
	        }
	    }

	    return aux;
	}
	
	private List<Folder> transformFolder(List<javax.mail.Folder> folderLst) {
		// Lists.transform returns a lazy view that reruns apply on every element access and builds
		// new Folder objects each time; copying it into another list fixes the result once.
		// Subfolders are converted by recursion. A MessagingException is printed and leaves the
		// bean with whatever was already set, such as a null unread count.
		return Lists.transform(folderLst, new Function<javax.mail.Folder, Folder>() {
			@Override
			public Folder apply(javax.mail.Folder folder) {
				Folder beanFolder = new Folder(folder.getName(), folder.getFullName(), null);

				try {
					beanFolder.setUnSeen(folder.getUnreadMessageCount());

					if(folder.list() != null && folder.list().length > 0) {
						beanFolder.getFolderLst().addAll(transformFolder(Arrays.asList(folder.list())));
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				
				return beanFolder;
			}
		});
	}
	
	private ImapMail getImapMail(Message message) throws MessagingException {
		
		// Null header arrays become empty lists so getAddressLocal can iterate over them without
		// checks.
		List<Address> fromLst = message.getFrom() != null ? Arrays.asList(message.getFrom()) : new ArrayList<>();
		List<Address> toLst = message.getRecipients(Message.RecipientType.TO) != null ? Arrays.asList(message.getRecipients(Message.RecipientType.TO)) : new ArrayList<>();
		List<Address> ccLst = message.getRecipients(Message.RecipientType.CC) != null ? Arrays.asList(message.getRecipients(Message.RecipientType.CC)) : new ArrayList<>();
		List<Address> bccLst = message.getRecipients(Message.RecipientType.BCC) != null ? Arrays .asList(message.getRecipients(Message.RecipientType.BCC)) : new ArrayList<>();

		List<AddressLocal> addressLst = getAddressLocal(fromLst);

		// Only the first From address is kept as the sender, and a message with none gives null.
		AddressLocal addressLocal = addressLst != null && !addressLst.isEmpty() ? addressLst.iterator().next() : null;
		
		ImapMail imapMail = new ImapMail(message.getSubject(), message.getSentDate(), message.getMessageNumber(), addressLocal, message.isSet(Flags.Flag.SEEN));
		
		imapMail.getToLst().addAll(getAddressLocal(toLst));
		imapMail.getCcLst().addAll(getAddressLocal(ccLst));
		imapMail.getBccLst().addAll(getAddressLocal(bccLst));
		
		return imapMail;
	}
	
	/**
	 * A multipart body is walked part by part, and a bare base64 stream is stored through its
	 * toString. Any other content is cast to String, HTML-escaped if it is text/plain, and has
	 * each newline turned into a br tag.
	 */
	private com.mivizo.beans.Message processMessages(Message message) throws MessagingException, IOException {
		com.mivizo.beans.Message beanMessage = new com.mivizo.beans.Message();

		beanMessage.setImapMail(getImapMail(message));
		
		if (message.getContent() instanceof Multipart) {
			readMessage((Multipart) message.getContent(), beanMessage);
		} else if (message.getContent() instanceof BASE64DecoderStream) {
			beanMessage.setContent(message.getContent().toString());
		} else if(message.getContent() != null) {
			beanMessage.setContent(escapePlainText(message, (String)message.getContent()).replace("\n", "<br/>"));
		}

		return beanMessage;
	}


	/**
	 * Every element must be an InternetAddress, because each is cast. Order is kept, and an empty
	 * input gives an empty list.
	 */
	private List<AddressLocal> getAddressLocal(List<Address> addressLst) {
		List<AddressLocal> addressLocal = new ArrayList<>();
		
		if(!addressLst.isEmpty()) {
			for (Address addressAux : addressLst) {
				InternetAddress address = (InternetAddress) addressAux;
				
				addressLocal.add(new AddressLocal(address.getPersonal(), address.getAddress()));
			}			
		}
		
		return addressLocal;
	}
	
	/**
	 * Each text part replaces the body set by the part before, so in a text/plain then text/html
	 * alternative the HTML is kept. Image rewriting in readAttachment and readBASE64 only touches
	 * the body already set, so it depends on the HTML part coming before its images.
	 */
	private void readMessage(Multipart multipart, com.mivizo.beans.Message message) throws IOException, MessagingException {

		for (int index = 0; index < multipart.getCount(); index++) {
			MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(index);
			// Parts with an attachment disposition, matched case-insensitively, are saved and
			// listed; every other part is treated as body content.
			if (bodyPart.getDisposition() != null && bodyPart.getDisposition().equalsIgnoreCase("attachment")) {
				message.getAttachmentLst().add(readAttachment(bodyPart, message));
			} else if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
				Object msgContent = bodyPart.getContent();

				if (msgContent instanceof Multipart) {
					readMessage((Multipart) msgContent, message);
				} else if (msgContent instanceof BASE64DecoderStream) {
					readBASE64(bodyPart, message);
				} else if (msgContent != null) {
					message.setContent(escapePlainText(bodyPart, (String) msgContent));
				}
			}
		}
	}

	/**
	 * Plain text is escaped so it can be shown inside HTML, while other types such as text/html
	 * pass through unchanged.
	 */
	private String escapePlainText(Part part, String content) throws MessagingException {
		return part.isMimeType("text/plain") ? StringEscapeUtils.escapeHtml(content) : content;
	}

	private Attachment readAttachment(MimeBodyPart bodyPart, com.mivizo.beans.Message message) throws MessagingException, IOException {
		DataHandler handler = bodyPart.getDataHandler();

		// Encoded-word file names are decoded, a missing or empty name becomes the fixed default,
		// and baseName strips any directory part.
		String fileName = baseName(MimeUtility.decodeText(StringUtils.defaultIfEmpty(bodyPart.getFileName(), "Desconocido")));

		// Files are stored under a directory named after the session username, and the URL is
		// built for the same user.
		String path = FileUtils.saveFile(handler.getInputStream(), this.getSessionMail().getUsername() + "/" + fileName);

		String url = Utils.createUrl(path, this.getSessionMail().getUsername());

		String contentType = "";

		// Pulls the bare type/subtype from a header value such as "application/pdf; name=a.pdf",
		// giving "application/pdf". If nothing matches, the type stays empty.
		Pattern patternContentType = Pattern.compile("[\\w.+-]+[\\/]+[\\w.+-]+");
		Matcher matcher = patternContentType.matcher(handler.getContentType());
		
		if(matcher.find()) {
			contentType = matcher.group(0);
		}
		
		// The body can also reference attachments by cid, so those references are rewritten as
		// well.
		replaceCIDForImage(bodyPart, url, message);
		
		return new Attachment(fileName, url, contentType);
	}

	/**
	 * Reads the whole decoded part into memory, saves it like an attachment and rewrites its cid
	 * reference, but adds no entry to the attachment list.
	 */
	private void readBASE64(MimeBodyPart bodyPart, com.mivizo.beans.Message message) throws IOException, MessagingException {
		BASE64DecoderStream base64DecoderStream = (BASE64DecoderStream) bodyPart.getContent();

		byte[] byteArray = IOUtils.toByteArray(base64DecoderStream);

		String fileName = baseName(MimeUtility.decodeText(StringUtils.defaultIfEmpty(bodyPart.getFileName(), "Desconocido")));
		
		String path = FileUtils.saveFile(new ByteArrayInputStream(byteArray), this.getSessionMail().getUsername() + "/" + fileName);	

		String urlImage = Utils.createUrl(path, this.getSessionMail().getUsername());

		replaceCIDForImage(bodyPart, urlImage, message);
	}
	
	/**
	 * Keeps the text after the last slash or backslash, so a/b\c.png gives c.png. An empty result,
	 * "." or ".." falls back to the default name.
	 */
	private String baseName(String fileName) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);

		return name.isEmpty() || name.equals(".") || name.equals("..") ? "Desconocido" : name;
	}

	/**
	 * Uses the first header named exactly Content-ID and strips its angle brackets, so "<img1@x>"
	 * gives "cid:img1@x". Every occurrence of that value in the body becomes the URL, and without
	 * such a header the body is left unchanged.
	 */
	private void replaceCIDForImage(MimeBodyPart bodyPart, String urlImage, com.mivizo.beans.Message message) throws MessagingException {
		String idImage = "";
		
		Enumeration<Header> allHeaders = bodyPart.getAllHeaders();
		
		if(allHeaders != null) {
			while (allHeaders.hasMoreElements()) {
				Header header = allHeaders.nextElement();

				if(header.getName().equals("Content-ID")) {
					idImage = "cid:" + header.getValue().replace("<", "").replace(">", "");
					break;
				}
			}
		}
		
		if(!idImage.isEmpty()) {
			message.setContent(StringUtils.replace(message.getContent(), idImage, urlImage));
		}
	}
	
	public SessionMail getSessionMail() {
		return sessionMail;
	}

	public void setSessionMail(SessionMail sessionMail) {
		this.sessionMail = sessionMail;
	}
}
