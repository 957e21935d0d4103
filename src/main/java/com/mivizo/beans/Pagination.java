/*
 * Page state of a mail listing: mails per page, current page and total page count, all set once by
 * the constructor.
 */
package com.mivizo.beans;

public class Pagination {
	private Integer perPage;
	private Integer page;
	private Integer pages;

	public Pagination(Integer perPage, Integer page, Integer pages) {
		this.perPage = perPage;
		this.page = page;
		this.pages = pages;
	}

	public Integer getPerPage() {
		return perPage;
	}

	public Integer getPage() {
		return page;
	}

	public Integer getPages() {
		return pages;
	}
}
