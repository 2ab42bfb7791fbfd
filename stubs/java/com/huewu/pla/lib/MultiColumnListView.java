// Stand-in for the PLA library's MultiColumnListView (a staggered multi-column list): shows the
// adapter's rows in two columns, alternating, inside a ScrollView, and refills them whenever the
// adapter's data changes. Tapping a row calls the OnItemClickListener with its position and id.
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {
    /**
     * Fixed here; the library reads the column count from layout attributes.
     */
    private static final int COLUMN_COUNT = 2;

    private final LinearLayout[] mColumns = new LinearLayout[COLUMN_COUNT];
    private final List<View> mRows = new ArrayList<>();
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            fillRows();
        }
    };

    public MultiColumnListView(Context context) {
        super(context);
        init(context);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < COLUMN_COUNT; i++) {
            mColumns[i] = new LinearLayout(context);
            mColumns[i].setOrientation(LinearLayout.VERTICAL);
            row.addView(mColumns[i], new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillRows();
    }

    /** The number of rows shown (for tests). */
    public int getRowCount() {
        return mRows.size();
    }

    /** The row showing the adapter item at the position, or null (for tests; tap it with performClick()). */
    public View getRowView(int position) {
        return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
    }

    private void fillRows() {
        for (LinearLayout column : mColumns) {
            column.removeAllViews();
        }
        mRows.clear();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            LinearLayout column = mColumns[position % COLUMN_COUNT];
            // A null convertView each time: all rows are built on every refill, with no recycling
            // as in the library's list.
            final View row = mAdapter.getView(position, null, column);
            // Unlike the library, taps arrive through a click listener set here, which replaces
            // any the adapter put on the row.
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter != null && position < mAdapter.getCount()) {
                        performItemClick(row, position, mAdapter.getItemId(position));
                    }
                }
            });
            column.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mRows.add(row);
        }
    }
}
