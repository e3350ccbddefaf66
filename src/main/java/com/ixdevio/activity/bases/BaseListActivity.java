/*
 * A list screen that finds the android.R.id.list view in the current content, installs an adapter
 * on it and forwards item clicks to the overridable onListItemClick hook. setContentView must come
 * first so the list can be found.
 */
package com.ixdevio.activity.bases;

import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class BaseListActivity extends ActivityBasedIxdevioActivity {

    private ListView lv;

    public void setListAdapter(final BaseAdapter adapter) {
        // Caches the list so hideListDividers can use it, which means hideListDividers needs this
        // method to have run first.
        lv = (ListView) findViewById(android.R.id.list);
        setListAdapter(adapter, lv);
    }

    protected void hideListDividers(){
        lv.setFooterDividersEnabled(false);
        lv.setHeaderDividersEnabled(false);
        lv.setDivider(null);
        lv.setDividerHeight(0);
    }

    public void setListAdapter(final BaseAdapter adapter, final ListView lv) {
        // A null list, for example when the layout lacks android.R.id.list, is skipped silently.
        if (lv != null) {
            // keep the list's state (e.g. scroll position) across the adapter change
            Parcelable state = lv.onSaveInstanceState();
            lv.setAdapter(adapter);
            lv.onRestoreInstanceState(state);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapter, final View view,
                        final int position, final long id) {
                    onListItemClick((ListView) adapter, view, position, id);
                }
            });
        }
    }

    /**
     * Empty by default, so subclasses override it to react to clicks.
     */
    protected void onListItemClick(final ListView l, final View v, final int position, final long id
    ) {

    }
}
