/*
 * Holds one mail address as a display name plus address. MailReader builds one from each sender or
 * recipient InternetAddress, and the display name may be null.
 */
package com.mivizo.beans;

public class AddressLocal {
	private String personalName;
	private String emailFrom;

	public AddressLocal(String personalName, String emailFrom) {
		this.personalName = personalName;
		this.emailFrom = emailFrom;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}

	public String getEmailFrom() {
		return emailFrom;
	}

	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}
}
