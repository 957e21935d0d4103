/*
 * Command-line entry point that reads page 1 of INBOX twice over IMAP, with host and port
 * optionally taken from the arguments.
 */
package com.mivizo;

import com.mivizo.services.MailReader;
import com.mivizo.services.SessionMail;

import javax.mail.MessagingException;

public class App {
	public static void main(String[] args) throws MessagingException {
		String host = args.length > 0 ? args[0] : "mail.corp.example";
		Integer port = args.length > 1 ? Integer.valueOf(args[1]) : 143;
		MailReader mailReader = new MailReader(host, port, SessionMail.IMAP, "user@corp.example", "PASSWORD");
		
		// An error from this first read ends main, while an error from the second read is only
		// printed.
		mailReader.readFolder("INBOX", 1);
		
		try {
			mailReader.readFolder("INBOX", 1);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
}
