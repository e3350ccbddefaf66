/*
 * Read-only view of a displayable item: title, summary, identifier and thumbnail URL.
 */
package com.ixdevio.model;

public interface ILeafItem {

	String getTitle();

	String getSummary();

	String getUuid();

	String getThumbURL();
}
