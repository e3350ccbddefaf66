package com.ixdevio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that shows header views above its items, each as a full-width row.
 *
 * The adapter given to setAdapter is wrapped: each header takes one whole row of cells at the
 * top. The first cell of that row holds the header, measured to the grid's full width; the other
 * cells of the row are empty, as tall as the header. The items follow, so item i of the caller's
 * adapter is at grid position (number of headers * number of columns) + i.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<Header> headers = new ArrayList<Header>();
    private HeaderAdapter headerAdapter = null;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a full-width row above the items. data is what getItemAtPosition returns for the row,
     * and isSelectable says whether the row can be clicked as an item.
     */
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.row = new HeaderRow(getContext());
        header.row.addView(view);
        header.data = data;
        header.selectable = isSelectable;
        headers.add(header);

        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            headerAdapter.release();
            headerAdapter = null;
        }
        if (adapter != null) {
            headerAdapter = new HeaderAdapter(adapter);
        }
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the number of columns is only known once measured; the header rows are
        // laid out again if it changed.
        if (headerAdapter != null) {
            headerAdapter.setNumColumns(getNumColumns());
        }
    }

    private static class Header {
        HeaderRow row;
        Object data;
        boolean selectable;
    }

    /**
     * Holds a header view. It takes the grid's full inner width, whatever cell width the grid
     * measures it with.
     */
    private class HeaderRow extends FrameLayout {
        HeaderRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            boolean gridWidthKnown = width > 0;
            if (!gridWidthKnown) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            int oldHeight = getMeasuredHeight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            if (!gridWidthKnown) {
                // Measured while the grid measures itself: measured again at layout time.
                forceLayout();
            }

            // The grid takes a row's height from its last cell, an empty cell here, and lays out
            // recycled cells without measuring them again: those cells are told to re-measure.
            if (getMeasuredHeight() != oldHeight && headerAdapter != null) {
                headerAdapter.remeasureFillers(this);
            }
        }
    }

    /**
     * An empty cell next to a header, as tall as that header.
     */
    private static class FillerView extends View {
        HeaderRow row;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = (row != null) ? row.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * The caller's adapter with the header rows in front of its items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final ArrayList<FillerView> fillers = new ArrayList<FillerView>();
        private int numColumns;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            this.numColumns = Math.max(1, getNumColumns());
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        void setNumColumns(int columns) {
            if (columns >= 1 && columns != numColumns) {
                numColumns = columns;
                if (!headers.isEmpty()) {
                    notifyDataSetChanged();
                }
            }
        }

        void remeasureFillers(HeaderRow row) {
            for (FillerView filler : fillers) {
                if (filler.row == row) {
                    filler.forceLayout();
                }
            }
        }

        private int headerCells() {
            return headers.size() * numColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            if (position < cells) {
                return position % numColumns == 0 && headers.get(position / numColumns).selectable;
            }
            return adapter.isEnabled(position - cells);
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            if (position < cells) {
                return (position % numColumns == 0) ? headers.get(position / numColumns).data : null;
            }
            return adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            if (position < cells) {
                return -1;
            }
            return adapter.getItemId(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // The caller's types, then one for header cells and one for the empty cells.
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            if (position < cells) {
                return adapter.getViewTypeCount() + ((position % numColumns == 0) ? 0 : 1);
            }
            return adapter.getItemViewType(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                HeaderRow row = headers.get(position / numColumns).row;
                if (position % numColumns == 0) {
                    // Each header has its own row view, whatever view is offered for reuse.
                    return row;
                }
                FillerView filler;
                if (convertView instanceof FillerView) {
                    filler = (FillerView) convertView;
                } else {
                    filler = new FillerView(parent.getContext());
                    fillers.add(filler);
                }
                if (filler.row != row) {
                    filler.row = row;
                    filler.forceLayout();
                }
                return filler;
            }
            return adapter.getView(position - cells, convertView, parent);
        }
    }
}
