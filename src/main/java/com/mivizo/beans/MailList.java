/*
 * One page of mail headers and its Pagination; the list getter returns the live list to fill, and
 * pagination is set afterwards.
 */
package com.mivizo.beans;

import java.util.ArrayList;
import java.util.List;

public class MailList {
	private List<ImapMail> imapMailList = new ArrayList<>();
	private Pagination pagination;

	public List<ImapMail> getImapMailList() {
		return imapMailList;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
}
