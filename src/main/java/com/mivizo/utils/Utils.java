package com.mivizo.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.ObjectUtils;

public class Utils {
	public static final String URL_FILES = "/files/";

	/**
	 * The address under which a web server serving FileUtils.BASE_PATH gives the file.
	 */
	public static String createUrl(String path, String username) {
		return URL_FILES + path.substring(path.indexOf(username));
	}

	/**
	 * Newest first by sent date; a mail with no date goes last.
	 */
	public static void sortMessages(List<Message> messages) {
		Collections.sort(messages, new Comparator<Message>() {
			@Override
			public int compare(Message message1, Message message2) {
				return ObjectUtils.compare(getSentDate(message2), getSentDate(message1));
			}
		});
	}

	private static Date getSentDate(Message message) {
		try {
			return message.getSentDate();
		} catch (MessagingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
