/*
 * Shows one story's details in an ExpandableListView. A non-selectable header holds the image,
 * title, text, date range, related heading and action buttons, and the related content appears
 * below as groups that stay expanded. onCreate builds the list with the inherited
 * mRelationsAdapter. The setupLayout override fills the header from mContent and mData cast to
 * Story. The share menu item sends the story's share URL.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.Story;

import java.util.Locale;

public class StoryDetailActivity extends DetailActivity {
    private View mHeaderView;
    private ExpandableListView mRelatedContentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_detail);
        setActionBarTitle(getString(R.string.stories));

        // Inflated with a null parent so the list can take it over as its header view.
        mHeaderView = getLayoutInflater().inflate(R.layout.list_header_story_detail, null);
        mRelatedContentList = (ExpandableListView) findViewById(R.id.poi_related_list);
        // The header is added before setAdapter, the order older ListView versions require, and
        // false keeps the header from being selectable.
        mRelatedContentList.addHeaderView(mHeaderView, null, false);
        mRelatedContentList.setAdapter(mRelationsAdapter);

        // Returning true consumes group clicks, so groups can never be collapsed by tapping.
        mRelatedContentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, final View v, final int groupPosition, final long id) {
                // always keep group expanded
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mode_share:
                // Sends the story's share URL as plain text through a chooser; the event still
                // falls through to the super call below.
                Story story = (Story) mData;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                i.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
                startActivity(Intent.createChooser(i, "Share URL"));
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupLayout() {
        // Header fields are filled only when both the content and the story data are present; the
        // related heading, expansion, action buttons and child listener are set up regardless.
        if (mContent != null && mData != null) {
            Story story = (Story) mData;

            ContentManager contentManager = new ContentManager();

            ImageView photoView = (ImageView) mHeaderView.findViewById(R.id.story_image);
            TextView titleView = (TextView) mHeaderView.findViewById(R.id.story_title);
            TextView descView = (TextView) mHeaderView.findViewById(R.id.story_description);
            TextView dateView = (TextView) mHeaderView.findViewById(R.id.story_date);

            // A null or empty image URL, title or story text leaves the matching view at its
            // layout default.
            if (mContent.getImageUrl() != null && !mContent.getImageUrl().equals("")) {
                ContentManager.GetImageForImageViewTask task = contentManager.new GetImageForImageViewTask(this, mContent, mContent.getImageUrl(), mPersistentOnly, photoView, 1000, 1000);
                task.execute();
            }

            if (mContent.getTitle() != null && !mContent.getTitle().equals("")) {
                titleView.setText(mContent.getTitle());
            }

            if (story.getContent() != null && !story.getContent().equals("")) {
                descView.setText(story.getContent());
            }

            // Builds the date line: with both dates it is "A / B", with only one it is that date
            // alone, and with neither it is empty, which clears the date view.
            long startStory = story.getBeginTimestamp();
            long endStory = story.getEndTimestamp();
            String storyDate = "";

            if (story.isBeginTimestampAvailable()) {
                storyDate = storyDate + formatDate(startStory);
            }

            if (story.isEndTimestampAvailable()) {
                if (storyDate.length() > 0){
                    storyDate = storyDate + " / ";
                }
                storyDate = storyDate + formatDate(endStory);
            }

            dateView.setText(storyDate);
        }

        // show related content header
        TextView relatedHeadingView = (TextView) mHeaderView.findViewById(R.id.related_heading);
        // The heading is shown only when there is at least one related group; otherwise it keeps
        // its layout visibility.
        if (mGroups.size() > 0) {
            relatedHeadingView.setVisibility(View.VISIBLE);
            relatedHeadingView.setText(
                getString(R.string.related_items, getString(R.string.story).toLowerCase(Locale.getDefault()))
            );
        }

        // Always expand whole group list
        expandAllListItems(mRelatedContentList);

        // setup action buttons
        setupActionButtons(mHeaderView, mContent);

        // The child click listener is attached after the related groups are set up, so taps go to
        // mOnRelatedItemClickListener.
        mRelatedContentList.setOnChildClickListener(mOnRelatedItemClickListener);
    }
}
