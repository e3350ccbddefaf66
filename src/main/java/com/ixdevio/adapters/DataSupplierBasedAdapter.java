/*
 * Lets a list show whatever a DataSupplier holds: count and items come from the supplier, rows are
 * built by a ViewCreator, and rows that implement Checkable are then synced with the ListView's
 * checked state.
 */
package com.ixdevio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import com.ixdevio.view_creators.ViewCreator;

public class DataSupplierBasedAdapter extends BaseAdapter {

    protected final String TAG = "DataSupplierAdapter";
    protected final DataSupplier dataSupplier;
        
    protected final ViewCreator viewCreator; 

	/**
	 * Applies to all rows; the position is not consulted.
	 */
	private boolean isEnabled = true;
	
	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	@Override
	public boolean isEnabled (int position) {
		return isEnabled;
	}
	
    public DataSupplierBasedAdapter(DataSupplier dataSupplier,ViewCreator viewCreator) {
        this.dataSupplier = dataSupplier;
        this.viewCreator = viewCreator; 
    }

	@Override
	public int getCount() {
		return dataSupplier.getCount();
	}

	@Override
	public Object getItem(int position) {
		return dataSupplier.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnView = viewCreator.getView(position, convertView, parent);
		
		// Recycled rows may carry another position's check mark, so checkable rows are reset from
		// the ListView's own checked state for this position.
		if (returnView instanceof Checkable) {
			if( parent instanceof ListView) {
				ListView lv = (ListView)parent;
				((Checkable)returnView).setChecked(lv.isItemChecked(position));
			}
		}
		
		return returnView;
	}

}
