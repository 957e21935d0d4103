/*
 * Holds a received attachment's file name, the URL it is served under and its MIME type, all set
 * once by the constructor.
 */
package com.mivizo.beans;

public class Attachment {
	private String fileName;
	private String url;
	private String contentType;

	public Attachment(String fileName, String url, String contentType) {
		this.fileName = fileName;
		this.url = url;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getContentType() {
		return contentType;
	}
}
