/*
 * Contract for a listable item: identifier, title, summary, thumbnail URL and whether it is
 * enabled.
 */
package com.ixdevio.model;

public interface IxdevioItem {
	
	String getUuid();
	
	String getTitle();
	
	String getSummary();
	
	String getThumbUrl();

	boolean isEnabled();

}
