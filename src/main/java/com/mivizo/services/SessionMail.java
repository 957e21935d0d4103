package com.mivizo.services;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * Holds connection settings; setters take effect on the next getSession or getStore call, since
 * each call builds its settings anew.
 */
public class SessionMail {

	private Properties configuration;
	private Session session;
	private String username;
	private String password;
	private String host;
	private Integer port;
	private String protocol;

	//Variables
	public static final String IMAP = "imap";
	public static final String POP3 = "pop3";
	public static final String SMTP = "SMTP";

	/***
	 * Constructor
	 * @param host
	 * @param port
	 * @param protocol
	 * @param username
	 * @param password
	 */
	public SessionMail(String host, Integer port,
			String protocol, String username, String password) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.protocol = protocol;

	}

	/**
	 * Each call returns a new Session; the authenticator reads username and password when the
	 * server asks, not when the Session is built.
	 */
	public Session getSession() {

		Authenticator auth = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		};
		/*
		* Retrieve information to connect.
		*/
		return Session.getInstance(getConfiguration(), auth);
	}

	/**
	 * Try to authenticate
	 *
	 * @return
	 */
	public boolean autenticate() {
		// Returns false on any exception; protocols other than SMTP, IMAP and pop3 return true
		// without contacting a server.
		try {
			if (protocol.equalsIgnoreCase(SMTP)) {
					Session sessionAux=getSession();
				if (sessionAux != null) {
					Transport transport = sessionAux.getTransport();
					transport.connect();
					transport.close();
				}
			} else {
				if (protocol.equalsIgnoreCase(IMAP) || protocol.equalsIgnoreCase(POP3)) {	
					getStore().close();
				}
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Contains all connections properties
	 *
	 * @return
	 */
	private Properties getConfiguration() {
		Properties prop = new Properties();
		prop.setProperty("mail.store.protocol", protocol);

		// Only the chosen protocol's keys are set; pop3 sets no host, so the host comes from the
		// connect call in getStore.
		if (protocol.equalsIgnoreCase(POP3)) {
			// port must be non-null here, or toString throws.
			prop.setProperty("mail.pop3.port", port.toString());
		} else if (protocol.equalsIgnoreCase(IMAP)) {
			prop.setProperty("mail.imap.port", port.toString());
			prop.setProperty("mail.imap.host", host);
		} else if (protocol.equalsIgnoreCase(SMTP)) {
			prop.setProperty("mail.smtp.auth", "true");
			prop.setProperty("mail.smtp.port", port.toString());
			prop.setProperty("mail.smtp.host", host);
			System.out.println("entrando..");
		}
		return prop;
	}

	/**
	 * Get store from the session
	 *
	 * @return to view folders
	 * @throws MessagingException
	 */
	public Store getStore() throws MessagingException {
		// host, username and password are passed explicitly to connect; the caller owns the open
		// store and closes it.
		Store store = getSession().getStore();
		/*
		 * Connect to the server by sending the username and password.
		 */
		store.connect(host, username, password);
		return store;
	}

	/*
	* Setters and getters
	*/

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
