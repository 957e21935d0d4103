/*
 * Full message view returned by MailReader.getMesaage, holding the header summary, a display body
 * and the saved attachments; the body may be HTML whose cid image references were rewritten to
 * saved-file URLs.
 */
package com.mivizo.beans;

import java.util.ArrayList;
import java.util.List;

public class Message {
	private String content;
	private List<Attachment> attachmentLst = new ArrayList<>();
	private ImapMail imapMail;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public List<Attachment> getAttachmentLst() {
		return attachmentLst;
	}
	public ImapMail getImapMail() {
		return imapMail;
	}
	public void setImapMail(ImapMail imapMail) {
		this.imapMail = imapMail;
	}
}
