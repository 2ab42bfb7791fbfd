/*
 * Shows one spot as a header above an expandable list of related content. The header holds an
 * image, title, description and optional tourist, address, opening-hours, phone and website rows.
 * onCreate builds the header and the list and wires in the inherited relations adapter and
 * child-click listener. setupLayout later fills the header from mContent and from mData, which it
 * reads as a Spot. The share action sends the spot's share URL as plain text through a chooser.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.Spot;

import java.util.Locale;

/**
 * Class that will show the user a Spot page
 */
public class SpotDetailActivity extends DetailActivity {
	/**
	 * Inflated once in onCreate and read again by setupLayout, so onCreate has to run first.
	 */
	private View mHeaderView;
	private ExpandableListView mRelatedContentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_detail);

		setActionBarTitle(getString(R.string.places_of_interest));

		// Initialize the header view
		mHeaderView = getLayoutInflater().inflate(
				R.layout.list_header_spot_detail, null);
		// The header is added before setAdapter, the order older ListView versions require.
		// Passing false makes the header unselectable.
		mRelatedContentList = (ExpandableListView) findViewById(R.id.poi_related_list);
		// Add header view to the list
		mRelatedContentList.addHeaderView(mHeaderView, null, false);
		// Add an adapter with related content
		mRelatedContentList.setAdapter(mRelationsAdapter);
		// Make groups unclickable
		mRelatedContentList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					// Returning true consumes the group click, so groups neither collapse nor
					// expand and stay as expandAllListItems leaves them.
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Make groups unclickable
						return true;
					}
				});
		// Handle clicks in the expandable list view
		mRelatedContentList.setOnChildClickListener(mOnRelatedItemClickListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The share case reads mData as a Spot. Afterwards every item, share included, still
		// reaches super.onOptionsItemSelected.
		case R.id.action_mode_share:
			// Code to handle the share button
			Spot spotData = (Spot) mData;

			// Create the intent and start it
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, spotData.getShareUrl());
			startActivity(Intent.createChooser(sharingIntent, "Share URL"));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setupLayout() {
		// Without both mContent and mData the header stays unfilled, but the list is still
		// expanded and the action buttons are still set up below.
		if (mContent != null && mData != null) {
			Spot spotData = (Spot) mData;
			ContentManager contentManager = new ContentManager();

			ImageView photoView = (ImageView) mHeaderView
					.findViewById(R.id.story_image);
			TextView titleView = (TextView) mHeaderView
					.findViewById(R.id.story_title);
			TextView descView = (TextView) mHeaderView
					.findViewById(R.id.story_description);
			TextView touristView = (TextView) mHeaderView
					.findViewById(R.id.story_tourist_description);

			// Load image in the background
			if (mContent.getImageUrl() != null) {
				// Requests a 1000 by 1000 image in the background and forwards mPersistentOnly to
				// the task.
				contentManager.new GetImageForImageViewTask(this, mContent,
						mContent.getImageUrl(), mPersistentOnly, photoView,
						1000, 1000).execute();
			}

			// The title and description are set only when they are non-null and non-empty;
			// otherwise the layout's own text stays.
			if (mContent.getTitle() != null
					&& !mContent.getTitle().equals("")) {
				titleView.setText(mContent.getTitle());
			}
			if (spotData.getContent() != null
					&& !spotData.getContent().equals("")) {
				descView.setText(spotData.getContent());
			}
			// A missing or empty tourist text hides its whole wrapper, not just the text view.
			if (spotData.getTouristInformation() != null
					&& !spotData.getTouristInformation().equals("")) {
				touristView.setText(spotData.getTouristInformation());
			} else {
				LinearLayout touristWrapper = (LinearLayout) mHeaderView
						.findViewById(R.id.tourist_wrapper);
				touristWrapper.setVisibility(View.GONE);
			}

			// Address, opening hours, phone and website are checked for null only, so an empty
			// string still shows its row with no text.
			if (spotData.getAddress() == null) {
				LinearLayout wrapper = (LinearLayout) mHeaderView
						.findViewById(R.id.address_wrapper);
				wrapper.setVisibility(View.GONE);
			} else {
				TextView addressTextView = (TextView) mHeaderView
						.findViewById(R.id.address_text_view);
				addressTextView.setText(spotData.getAddress());
			}

			if (spotData.getOpeningHours() == null) {
				LinearLayout wrapper = (LinearLayout) mHeaderView
						.findViewById(R.id.opening_hours_wrapper);
				wrapper.setVisibility(View.GONE);
			} else {
				TextView openingHoursTextView = (TextView) mHeaderView
						.findViewById(R.id.opening_hours_text_view);
				openingHoursTextView.setText(spotData.getOpeningHours());
			}

			if (spotData.getPhone() == null) {
				LinearLayout wrapper = (LinearLayout) mHeaderView
						.findViewById(R.id.phone_wrapper);
				wrapper.setVisibility(View.GONE);
			} else {
				TextView phoneTextView = (TextView) mHeaderView
						.findViewById(R.id.phone_text_view);
				phoneTextView.setText(spotData.getPhone());
			}

			if (spotData.getWebsite() == null) {
				LinearLayout wrapper = (LinearLayout) mHeaderView
						.findViewById(R.id.website_wrapper);
				wrapper.setVisibility(View.GONE);
			} else {
				TextView websiteTextView = (TextView) mHeaderView
						.findViewById(R.id.website_text_view);
				websiteTextView.setText(spotData.getWebsite());
			}

			// Display the related heading
			TextView relatedHeadingView = (TextView) mHeaderView
					.findViewById(R.id.related_heading);
			// The heading is made visible only when there are related groups. The place label is
			// lowercased with the default locale before it is inserted into the related_items
			// string.
			if (mGroups.size() > 0) {
				relatedHeadingView.setVisibility(View.VISIBLE);
				relatedHeadingView.setText(getString(R.string.related_items,
						getString(R.string.place_of_interest).toLowerCase(
								Locale.getDefault())));
			}
		}

		// Expand all list items
		expandAllListItems(mRelatedContentList);

		// Add the action buttons
		setupActionButtons(mHeaderView, mContent);
	}
}
