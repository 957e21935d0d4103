/*
 * Outgoing attachment pairing the DataSource that supplies its bytes with a type, a file name and
 * a description, all fixed at construction.
 */
package com.mivizo.beans;

import javax.activation.DataSource;

public class SendAttachment {
	private DataSource dataSource;
	private String type;
	private String name;
	private String description;

	public SendAttachment(DataSource dataSource, String type, String name, String description) {
		this.dataSource = dataSource;
		this.type = type;
		this.name = name;
		this.description = description;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
