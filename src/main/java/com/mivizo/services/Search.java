/*
 * Builds javax.mail SearchTerm filters that match a message whose subject, sender list or TO
 * recipient list contains a keyword. Each method captures the keyword in an anonymous term whose
 * match reads one header and answers false if reading it throws.
 */
package com.mivizo.services;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

import org.apache.commons.lang.StringUtils;

public abstract class Search {
	
	
	public SearchTerm searchForSubject(final String keyword){
       return new SearchTerm() {
            @Override
            public boolean match(Message message) {
                 try {
                    // Unlike the sender and recipient checks, this one is case-sensitive; a null
                    // subject gives no match.
                    if (StringUtils.contains(message.getSubject(), keyword))
                            return true;
                } catch (MessagingException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        };
           
       } 
	
	/**
	 * Search messages by from
	 *
	 * @param keyword
	 * @return 
	 */
	public SearchTerm searchForFrom(final String keyword) {
		return new SearchTerm() {
			@Override
			public boolean match(Message message) {
				try {
					if (StringUtils.containsIgnoreCase(Arrays.toString(message.getFrom()), keyword)) {
					 return true;
					}
				} catch (MessagingException ex) {
					ex.printStackTrace();
				}
				return false;
			}
		};
	}
	
	/**
	 * Search messages by to
	 *
	 * @param keyword
	 * @return
	 */
	public SearchTerm searchForTo(final String keyword) {
		return new SearchTerm() {
			@Override
			public boolean match(Message message) {
				try {
					// Only TO recipients are checked; CC and BCC addresses are ignored.
					if (StringUtils.containsIgnoreCase(Arrays.toString(message.getRecipients(Message.RecipientType.TO)), keyword)) {
						return true;
					}
				} catch (MessagingException ex) {
					ex.printStackTrace();
				}
				return false;
			}
		};
		
	}
    
    
}
