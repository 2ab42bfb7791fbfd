/*
 * Lists biographies alphabetically, with a header row for each first letter and a tappable letter
 * index at the side. LoadBiographiesTask fetches the entries off the UI thread. In onPostExecute
 * it builds the rows, fills mAlphabet and mSections, hands the rows to AlphabetListAdapter and
 * calls updateList to draw the index. Touches on the index, and scroll gestures the activity
 * receives, store a y coordinate. displayListItem turns that coordinate into a letter and then,
 * through mSections, into the list position of that letter's header row. Tapping a biography row
 * opens BiographyDetailActivity with its Content, while header rows ignore taps.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.ui.views.MyriadProTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BiographyActivity extends LREActivity {

    /**
     * Last touch coordinates on the side index. They are static, so every instance of this
     * activity shares them and they outlive it. The scroll listener moves them by each gesture's
     * distance.
     */
    private static float mSideIndexX, mSideIndexY;

    private int mSideIndexHeight;
    /**
     * One entry per first letter, in list order: {uppercased letter, position of its header row,
     * position of its last row}. For example, A spans rows 0..2 and B starts at 3.
     */
    private List<Object[]> mAlphabet = new ArrayList<Object[]>();

    private AlphabetListAdapter mAlphabeticListAdapter;
    private ListView mBiographiesListView;
    private GestureDetector mGestureDetector;
    /**
     * Maps each uppercased first letter to the list position of its header row. displayListItem
     * uses it to jump to a section.
     */
    private HashMap<String, Integer> mSections = new HashMap<String, Integer>();
    /**
     * Number of mAlphabet entries, copied in updateList. displayListItem divides the index height
     * by it.
     */
    private int mIndexListSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_biography);
        setupDefaultUI();

        setActionBarTitle(getString(R.string.biographies));

        // The detector only sees touches that reach onTouchEvent, that is, ones no child view
        // consumed.
        mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
        mBiographiesListView = (ListView) findViewById(R.id.biographies_list);
        // The adapter starts with no rows, so the list stays empty until LoadBiographiesTask hands
        // it the built rows.
        mAlphabeticListAdapter = new AlphabetListAdapter(new ContentManager());
        new LoadBiographiesTask().execute();

        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getString(R.string.personal_accounts));

        mBiographiesListView.setAdapter(mAlphabeticListAdapter);
        mBiographiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BiographyRow row = mAlphabeticListAdapter.getItem(position);
                // Header rows carry no Content, so only biography rows open the detail screen.
                if (!row.isSection) {
                    Intent intent = new Intent(BiographyActivity.this, BiographyDetailActivity.class);
                    intent.putExtra("content", row.content);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Maps the stored y coordinate onto the index by splitting the height evenly over all
     * mAlphabet entries, even when updateList draws only some of their letters. For a 520 px index
     * with 26 entries, each entry spans 20 px. A y of 105 then gives position 5, the sixth letter,
     * and the list jumps to that letter's header row.
     */
    public void displayListItem() {
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        mSideIndexHeight = sideIndex.getHeight();

        // Now you know coordinates and can get the correct character. Phew...
        double pixelPerIndexItem = (double) mSideIndexHeight / mIndexListSize;

        // Getting index of character.
        int itemPosition = (int) (mSideIndexY / pixelPerIndexItem);
        // Touches above or below the index, and an empty mAlphabet, fall outside this range and
        // change nothing.
        if (itemPosition >= 0 && itemPosition < mAlphabet.size()) {
            Object[] indexItem = mAlphabet.get(itemPosition);
            // mSections and the index entries both hold the letter uppercased.
            int subitemPosition = mSections.get(indexItem[0]);
            mBiographiesListView.setSelection(subitemPosition);
        }
    }

    /**
     * Redraws the side index from mAlphabet, showing only as many letters as fit at about 20 px
     * each, and from then on routes touches on it to displayListItem. When mAlphabet is empty it
     * only clears the index and attaches no touch listener.
     */
    public void updateList() {
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        sideIndex.removeAllViews();
        // TextView for every visible character in side index.
        TextView tmpTV;
        // number of index entries
        mIndexListSize = mAlphabet.size();
        // index list has at least one entry
        if (mIndexListSize >= 1) {
            // max. number of characters displayed in sidebar depends on the
            // height of it. Let's say one char needs 20px;
            // Of course you can make a mathematically better calculation here
            // ;-)
            int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
            int tmpIndexListSize = mIndexListSize;
            // here we decrease the real index size until it is smaller than the
            // maximum
            while (tmpIndexListSize > indexMaxSize) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }
            // Step between shown entries. The division is on ints, so 26 / 6 gives 4, and the loop
            // shows entries 1, 5, 9 ... 25, which is 7 letters. A size of zero occurs when the
            // index still has height 0 (26, 13, 6, 3, 1, 0), and the step of 1 then shows every
            // letter.
            double delta;
            if (tmpIndexListSize > 0) {
                delta = mIndexListSize / tmpIndexListSize;
            } else {
                delta = 1;
            }
            String tmpLetter;
            // - forloop for every document index
            // - with decreasing list size. So you only see every second
            // character (third and so on) for the whole index
            for (double i = 1; i <= mIndexListSize; i = i + delta) {

                // i counts from 1, hence the -1 when indexing mAlphabet.
                tmpLetter = mAlphabet.get((int) i - 1)[0].toString();
                tmpTV = new MyriadProTextView(this);
                tmpTV.setBackgroundResource(android.R.color.transparent);
                tmpTV.setText(tmpLetter);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(15);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // Equal weight 1 spreads the letters evenly along the index.
                tmpTV.setLayoutParams(params);
                sideIndex.addView(tmpTV);
            }
            this.mSideIndexHeight = sideIndex.getHeight();

            // Returning true keeps the whole touch sequence on the index, so each move jumps the
            // list as the finger slides.
            sideIndex.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mSideIndexX = event.getX();
                    mSideIndexY = event.getY();
                    displayListItem();
                    return true;
                }
            });
        }
    }

    /**
     * Serves two row types, letter headers and biographies, so the ListView only recycles a row
     * into a view of the same layout.
     */
    private class AlphabetListAdapter extends BaseAdapter {

        private static final int NORMAL_ROW = 0;
        private static final int SECTION_ROW = 1;

        private ArrayList<BiographyRow> mRows = new ArrayList<BiographyRow>();

        private ContentManager mContentManager;
        private Drawable mPlaceholderThumbnail;

        private ContentManager.ImageViewLoader mImageLoader;

        public AlphabetListAdapter(ContentManager contentManager) {
            mContentManager = contentManager;
            // ImageViewLoader is an inner class of ContentManager, so it is created from this
            // adapter's manager instance.
            mImageLoader = mContentManager.new ImageViewLoader();
            // Shared placeholder shown while a thumbnail loads, or when a row has no image URL.
            mPlaceholderThumbnail = getResources().getDrawable(R.drawable.layer_list_placeholder);
        }

        /**
         * Replaces the row list as a whole; the passed list is kept as is, not copied.
         */
        public void setRows(ArrayList<BiographyRow> rows) {
            mRows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public BiographyRow getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            int type = getItemViewType(position);
            switch (type) {
                case NORMAL_ROW:
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.list_row_biography, parent, false);
                    }

                    BiographyRow row = getItem(position);

                    ImageView bioPhoto = (ImageView) view.findViewById(R.id.biography_photo);
                    TextView bioTitle = (TextView) view.findViewById(R.id.biography_title);
                    TextView bioDesc = (TextView) view.findViewById(R.id.biography_description);
                    ImageView isFavorite = (ImageView) view.findViewById(R.id.is_favorite);
                    ImageView isDownloaded = (ImageView) view.findViewById(R.id.is_downloaded);

                    View divider = view.findViewById(R.id.divider);

                    if (row.content.isFavorite()) {
                        isFavorite.setVisibility(View.VISIBLE);
                    } else {
                        isFavorite.setVisibility(View.GONE);
                    }
                    if (row.content.isPersistent()) {
                        isDownloaded.setVisibility(View.VISIBLE);
                    } else {
                        isDownloaded.setVisibility(View.GONE);
                    }

                    // Reset first, because a recycled view may still show another row's photo. The
                    // request for this row's image is then queued with size arguments 150, 150.
                    bioPhoto.setImageDrawable(mPlaceholderThumbnail);
                    if (row.content.getImageUrl() != null) {
                        mImageLoader.getImage(mContentManager.new GetImageForImageViewTask(
                                BiographyActivity.this, row.content,
                                row.content.getImageUrl(), false, bioPhoto, 150, 150));
                    }

                    // Rows that close a section, and the very last row, drop their divider so no
                    // line sits above the next header or at the end.
                    if(row.lastChild || position == mRows.size() - 1) {
                        divider.setVisibility(View.GONE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (row.image != null) {
                        bioPhoto.setImageBitmap(row.image);
                    }
                    bioTitle.setText(row.title);
                    bioDesc.setText(row.content.getDescription());
                    break;
                // Header rows only show their letter; their content field is null and is never
                // read here.
                case SECTION_ROW:
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater
                                .inflate(R.layout.list_row_alphabetic_section, parent, false);
                    }

                    BiographyRow section = getItem(position);

                    TextView titleView = (TextView) view.findViewById(R.id.section_title);
                    titleView.setText(section.title);

                    break;
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Must return values below getViewTypeCount, here 0 or 1.
            return getItem(position).isSection ? SECTION_ROW : NORMAL_ROW;
        }
    }

    private abstract class Row {
    }

    /**
     * One list entry. It is a header when isSection is true (title is the letter, content is
     * null), otherwise a biography with its title and Content. lastChild marks the final biography
     * of a section.
     */
    private class BiographyRow extends Row {
        public boolean isSection = false;
        public boolean lastChild = false;
        public String title;
        public Content content;
        public Bitmap image;
    }

    /**
     * Sections follow runs of equal first characters in the order received, so the grouping is
     * alphabetical only when the result is sorted by title. onPostExecute runs on the UI thread,
     * where it may touch the views and the index fields.
     */
    private class LoadBiographiesTask extends AsyncTask<Void, Void, ArrayList<Content>> {

        @Override
        protected ArrayList<Content> doInBackground(Void... params) {
            return new ContentManager().getBiographies(BiographyActivity.this);
        }

        @Override
        protected void onPostExecute(ArrayList<Content> result) {
            super.onPostExecute(result);
            // A null result leaves the list and the side index empty.
            if (result != null) {
                ArrayList<BiographyRow> rows = new ArrayList<BiographyRow>();
                int start = 0;
                String previousLetter = null;
                Object[] tmpIndexItem = null;
                int sectionCounter = 0;
                for (Content item : result) {
                    // Letters are compared case-sensitively. Each title needs at least one
                    // character, as substring(0, 1) throws on an empty one.
                    String firstLetter = item.getTitle().substring(0, 1);

                    // A new letter closes the previous section. Trace: Anna, Adam, Bert gives rows
                    // [A header, Anna, Adam, B header, Bert]. On Bert, end is 2, the A entry
                    // becomes {A, 0, 2}, and start moves to 3, the position the B header is about
                    // to take.
                    if(previousLetter != null && !firstLetter.equals(previousLetter)) {
                        // Add the end point of the previous section
                        int end = rows.size() - 1;
                        tmpIndexItem = new Object[3];
                        tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);

                        tmpIndexItem[1] = start;
                        tmpIndexItem[2] = end;
                        mAlphabet.add(tmpIndexItem);
                        start = end + 1;
                    }

                    if(!firstLetter.equals(previousLetter)) {
                        // It's the start of a new section
                        BiographyRow section = new BiographyRow();
                        section.title = firstLetter;
                        section.isSection = true;
                        // The row just before the new header is flagged lastChild so getView hides
                        // its divider.
                        if(previousLetter != null && rows.size() > 1) {
                            BiographyRow prevRow = rows.get(rows.size() - 1);
                            prevRow.lastChild = true;
                            rows.set(rows.size() - 1, prevRow);
                        }
                        rows.add(section);
                        // start now equals the position at which the header was just added.
                        mSections.put(firstLetter.toUpperCase(Locale.UK), start);
                        sectionCounter++;
                    }


                    BiographyRow row = new BiographyRow();
                    row.title = item.getTitle();
                    row.content = item;

                    if ((result.size() + sectionCounter) == rows.size() - 1) {
                        row.lastChild = true;
                    }

                    rows.add(row);

                    previousLetter = firstLetter;
                }

                // The loop only closes a section when the next letter appears, so the last
                // section's entry is added here, ending at the last row.
                if (previousLetter != null) {
                    tmpIndexItem = new Object[3];
                    tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);

                    tmpIndexItem[1] = start;
                    tmpIndexItem[2] = rows.size() - 1;
                    mAlphabet.add(tmpIndexItem);
                }

                // setRows refreshes the list; updateList then needs the completed mAlphabet to
                // draw the index.
                mAlphabeticListAdapter.setRows(rows);
                updateList();
            }
        }
    }

    /**
     * Handles scrolls the activity receives outside the index by shifting the stored coordinates.
     * onScroll's distances are the previous minus the current position, hence the subtraction.
     */
    private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            mSideIndexX = mSideIndexX - distanceX;
            mSideIndexY = mSideIndexY - distanceY;

            // Nothing happens while either coordinate is negative.
            if (mSideIndexX >= 0 && mSideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
