/*
 * Supplies an item count and items by position to the list adapters.
 */
package com.ixdevio.adapters;

public interface DataSupplier {

	int getCount();
	Object getItem(int position);

}
