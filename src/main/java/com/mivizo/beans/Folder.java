/*
 * Mail folder summary built by MailReader.transformFolder, holding the short and full name, the
 * unread count and the nested subfolders.
 */
package com.mivizo.beans;

import java.util.ArrayList;
import java.util.List;

public class Folder {
	private String name;
	private String fullName;
	/**
	 * Null until transformFolder sets it, and stays null if the unread count lookup fails.
	 */
	private Integer unSeen;
	private List<Folder> folderLst = new ArrayList<>();
	
	public Folder(String name, String fullName, Integer unSeen) {
		this.name = name;
		this.fullName = fullName;
		this.unSeen = unSeen;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getUnSeen() {
		return unSeen;
	}
	public void setUnSeen(Integer unSeen) {
		this.unSeen = unSeen;
	}

	/**
	 * Returns the live list, which transformFolder fills by adding to it directly.
	 */
	public List<Folder> getFolderLst() {
		return folderLst;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
