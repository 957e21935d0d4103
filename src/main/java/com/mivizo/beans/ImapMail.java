/*
 * Header summary of one mail: subject, sent date, message number within its folder, sender and
 * seen flag, all fixed at construction. The To, Cc and Bcc lists start empty, and their getters
 * return the live lists rather than copies, so recipients are filled in after construction by
 * adding to them.
 */
package com.mivizo.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImapMail {
	private String subject;
	private Date sentDate;
	private Integer messageNumber;
	private AddressLocal from;
	private Boolean seen;
	private List<AddressLocal> toLst = new ArrayList<>();
	private List<AddressLocal> ccLst = new ArrayList<>();
	private List<AddressLocal> bccLst = new ArrayList<>();

	public ImapMail(String subject, Date sentDate, Integer messageNumber, AddressLocal from, Boolean seen) {
		this.subject = subject;
		this.sentDate = sentDate;
		this.messageNumber = messageNumber;
		this.from = from;
		this.seen = seen;
	}

	public String getSubject() {
		return subject;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public Integer getMessageNumber() {
		return messageNumber;
	}

	public AddressLocal getFrom() {
		return from;
	}

	public Boolean getSeen() {
		return seen;
	}

	public List<AddressLocal> getToLst() {
		return toLst;
	}

	public List<AddressLocal> getCcLst() {
		return ccLst;
	}

	public List<AddressLocal> getBccLst() {
		return bccLst;
	}
}
