/*
 * Fields that searchMessage can match; its integer selector indexes these constants by ordinal.
 */
package com.mivizo.beans;

public enum SearchField {
	// 0      1     2     3
	SUBJECT, TO, FROM, BODY;
}
