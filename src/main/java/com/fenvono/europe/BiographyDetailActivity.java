/*
 * Shows one biography: a header view with photo, title, text and born and died dates above an
 * always expanded list of related content. The list adapter, the child click handler and the
 * fields mContent, mData and mGroups come from DetailActivity. setupLayout fills the header from
 * them and leaves it unfilled while either content field is null. The share action sends the
 * biography's share URL as plain text through a chooser.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvono.europe.content.Biography;
import com.fenvono.europe.content.ContentManager;

import java.util.Locale;

public class BiographyDetailActivity extends DetailActivity {

    private ExpandableListView mRelatedContentList;
    private View mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_detail);
        setActionBarTitle(getString(R.string.biographies));

        mHeaderView = getLayoutInflater().inflate(R.layout.list_header_biography_detail, null);
        mRelatedContentList = (ExpandableListView) findViewById(R.id.poi_related_list);
        // The header is added before setAdapter, which older ListView releases require. false
        // makes it unselectable.
        mRelatedContentList.addHeaderView(mHeaderView, null, false);
        mRelatedContentList.setAdapter(mRelationsAdapter);
        // Returning true marks every group click as handled, so tapping cannot collapse or expand
        // groups and they stay as expandAllListItems leaves them.
        mRelatedContentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                return true;
            }
        });
        mRelatedContentList.setOnChildClickListener(mOnRelatedItemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mode_share:
                // mData must hold a Biography here, or the cast throws.
                Biography bio = (Biography) mData;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                i.putExtra(Intent.EXTRA_TEXT, bio.getShareUrl());
                startActivity(Intent.createChooser(i, "Share URL"));

                break;

            default:
                break;
        }
        // Reached for every item, the share action included, so the parent also handles each
        // selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupLayout() {
        if (mContent != null && mData != null) {
            Biography bio = (Biography) mData;
            ContentManager contentManager = new ContentManager();

            // Find the views on the header
            ImageView photoView = (ImageView) mHeaderView.findViewById(R.id.bio_image);
            TextView titleView = (TextView) mHeaderView.findViewById(R.id.bio_title);
            TextView descView = (TextView) mHeaderView.findViewById(R.id.bio_description);
            TextView bornView = (TextView) mHeaderView.findViewById(R.id.bio_born);
            TextView diedView = (TextView) mHeaderView.findViewById(R.id.bio_died);
            TextView relatedHeadingView = (TextView) mHeaderView.findViewById(R.id.related_heading);

            if(mContent.getImageUrl() != null && !mContent.getImageUrl().equals("")) {
                // The image loads asynchronously with size arguments 1000, 1000, and
                // mPersistentOnly is passed through to the task.
                contentManager.new GetImageForImageViewTask(this, mContent, mContent.getImageUrl(),
                        mPersistentOnly, photoView, 1000, 1000).execute();
            }

            if(mContent.getTitle() != null && !mContent.getTitle().equals("")) {
                titleView.setText(mContent.getTitle());
            }

            if(bio.getContent() != null && !bio.getContent().equals("")) {
                descView.setText(bio.getContent());
            }

            // The born and died rows are hidden entirely when no timestamp exists, rather than
            // showing an empty value.
            if(bio.isBeginTimestampAvailable()) {
                bornView.setText(formatDate(bio.getBeginTimestamp()));
            } else {
                mHeaderView.findViewById(R.id.born_view).setVisibility(View.GONE);
            }

            if(bio.isEndTimestampAvailable()) {
                diedView.setText(formatDate(bio.getEndTimestamp()));
            } else {
                mHeaderView.findViewById(R.id.died_view).setVisibility(View.GONE);
            }

            // The heading appears only when there is at least one related group. Its text fills
            // related_items with the biography label lowercased in the device locale.
            if(mGroups.size() > 0) {
                relatedHeadingView.setVisibility(View.VISIBLE);
                relatedHeadingView.setText(getString(R.string.related_items, getString(R.string.biography).toLowerCase(Locale.getDefault())));
            }
        }
        expandAllListItems(mRelatedContentList);
        setupActionButtons(mHeaderView, mContent);
    }
}
