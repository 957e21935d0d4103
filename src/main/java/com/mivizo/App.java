package com.mivizo;

import com.mivizo.services.MailReader;

import javax.mail.MessagingException;

public class App {
	public static void main(String[] args) throws MessagingException {
		MailReader mailReader = new MailReader("mail.corp.example", 143, "imap", "user@corp.example", "PASSWORD");
		
		mailReader.readFolder("INBOX", 1);
		
		try {
			mailReader.readFolder("INBOX", 1);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
}
