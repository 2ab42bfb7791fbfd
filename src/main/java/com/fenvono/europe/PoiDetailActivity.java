/*
 * Shows one point of interest as a header view above an expandable list of related content, whose
 * groups, adapter and click handling come from DetailActivity. setupLayout fills the header from
 * mData with keywords, optional tourist information and the related heading, and starts
 * LoadEventsTask on mEvents. That task fetches the event items in the background. On success
 * setupEvents loads the photo and adds one row per event to the header; on failure only a toast is
 * shown.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.PointOfInterest;
import com.fenvono.europe.content.PointOfInterestEvent;
import com.fenvono.europe.ui.utils.LREToast;
import com.fenvono.europe.ui.views.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PoiDetailActivity extends DetailActivity {

	private PointOfInterest mPoi;
	
	private View mHeaderView;
	private ExpandableListView mRelatedContentList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_detail);
		
		setActionBarTitle(getString(R.string.hystorical_locations));
		
		mHeaderView = getLayoutInflater().inflate(R.layout.list_header_detail, null);
		mRelatedContentList = (ExpandableListView) findViewById(R.id.poi_related_list);
		// The header is added before setAdapter and is not selectable, so taps on it never reach
		// the group or child listeners.
		mRelatedContentList.addHeaderView(mHeaderView, null, false);
		mRelatedContentList.setAdapter(mRelationsAdapter);
		mRelatedContentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming every group click keeps the related groups from collapsing.
				return true;
			}
		});
		mRelatedContentList.setOnChildClickListener(mOnRelatedItemClickListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Shares the point's share URL as plain text through a chooser. The item still falls
			// through to super, whose result is returned.
			case R.id.action_mode_share: {
				PointOfInterest poi = (PointOfInterest) mData;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
				i.putExtra(Intent.EXTRA_TEXT, poi.getShareUrl());
				startActivity(Intent.createChooser(i, "Share URL"));
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void setupLayout() {
		// Nothing in this block runs until both the content and its data are present. Expanding
		// the list and setting up the action buttons below run either way.
		if (mContent != null && mData != null) {
			for (int i = 0; i < mGroups.size(); i++) {
				mRelatedContentList.expandGroup(i);
			}
			new LoadEventsTask().execute(mEvents);
			
			if (mData != null) {
				mPoi = (PointOfInterest) mData;
				
				/* Setup keywords */
				FlowLayout keywordsView = (FlowLayout) mHeaderView.findViewById(R.id.keywords);
				for (int i = 0; i < mKeywords.size(); i++) {
					View labelViewWrapper = getLayoutInflater().inflate(R.layout.view_label, null);
					TextView labelView = (TextView) labelViewWrapper.findViewById(R.id.label);
					labelView.setText(mKeywords.get(i).getTitle());
					keywordsView.addView(labelViewWrapper);
				}
				
				/* Setup optional tourist information */
				TextView touristInfoDescView = (TextView) mHeaderView.findViewById(R.id.poi_tourist_information_description);
				// Null and empty tourist information are treated alike, and the whole tourist
				// section is hidden.
				if (mPoi.getTouristInformation() == null || mPoi.getTouristInformation().equals("")) {
					LinearLayout touristInfoWrapper = (LinearLayout) mHeaderView.findViewById(R.id.tourist_wrapper);
					touristInfoWrapper.setVisibility(View.GONE);
				} else {
					touristInfoDescView.setText(mPoi.getTouristInformation());
				}
			}
			
			TextView relatedHeadingView = (TextView) mHeaderView.findViewById(R.id.related_heading);
			// The related heading appears only when there is at least one related group. Its text
			// takes the singular location label, lowercased in the default locale.
			if (mGroups.size() > 0) {
				relatedHeadingView.setVisibility(View.VISIBLE);
				relatedHeadingView.setText(getString(R.string.related_items, getString(R.string.hystorical_location).toLowerCase(Locale.getDefault())));
			}
		}
		
		expandAllListItems(mRelatedContentList);
		
		setupActionButtons(mHeaderView, mContent);
	}
	
	
	/**
	 * Every item must be a PointOfInterestEvent. events[i] is read alongside mEvents[i] for the
	 * title, so both lists must match in length and order.
	 */
	protected void setupEvents(ArrayList<ContentItem> events) {
		ContentManager contentManager = new ContentManager();
		LinearLayout eventsWrapperView = (LinearLayout) mHeaderView.findViewById(R.id.events);
		// The photo is requested at 1000 by 1000 only when an image URL exists, and
		// mPersistentOnly is passed through to the image task.
		if (mContent.getImageUrl() != null) {
			ImageView photoView = (ImageView) mHeaderView.findViewById(R.id.poi_image);
			contentManager.new GetImageForImageViewTask(this, mContent, mContent.getImageUrl(), mPersistentOnly, photoView, 1000, 1000).execute();
		}
		
		for (int i = 0; i < events.size(); i++) {
			PointOfInterestEvent contentItem = (PointOfInterestEvent) events.get(i);
			View event = getLayoutInflater().inflate(R.layout.view_event, null);
			// The first event titles the page: a non-empty title replaces the header title, its
			// own title row is hidden, and its description shows only when non-empty. Later events
			// fill their own title and description rows unconditionally.
			if (i == 0) {
				TextView titleView = (TextView) mHeaderView.findViewById(R.id.poi_title);
				TextView eventTitleView = (TextView) event.findViewById(R.id.event_title);
				eventTitleView.setVisibility(View.GONE);
				
				if (mEvents.get(i).getTitle() != null && !mEvents.get(i).getTitle().equals("")) {
					titleView.setText(mEvents.get(i).getTitle());
				}
				
				TextView eventDescriptionView = (TextView) event.findViewById(R.id.event_description);
				if (contentItem.getContent() != null && !contentItem.getContent().equals("")) {
					eventDescriptionView.setVisibility(View.VISIBLE);
					eventDescriptionView.setText(contentItem.getContent());
				}
			} else {
				TextView eventDescriptionView = (TextView) event.findViewById(R.id.event_description);
				TextView eventTitleView = (TextView) event.findViewById(R.id.event_title);
				eventTitleView.setText(mEvents.get(i).getTitle());
				eventDescriptionView.setText(contentItem.getContent());
			}
			
			TextView eventStartDate = (TextView) event.findViewById(R.id.event_start_date);
			// Every event row, the first included, shows its begin timestamp formatted through
			// formatDate.
			eventStartDate.setText(formatDate(contentItem.getBeginTimestamp()));
			
			eventsWrapperView.addView(event);
		}
	}
	
	
	/*
	 * 
	 * Tasks
	 * 
	 */
	private class LoadEventsTask extends AsyncTask<ArrayList<Content>, Void, ArrayList<ContentItem>> {
		@Override
		protected ArrayList<ContentItem> doInBackground(ArrayList<Content>... args) {
			ContentManager contentManager = new ContentManager();
			// The single argument is the list passed from setupLayout, mEvents.
			ArrayList<Content> contentList = args[0];

			try {
				return contentManager.getContentItems(PoiDetailActivity.this, contentList, mPersistentOnly);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ContentManager.InvalidResponseCodeException e) {
				e.printStackTrace();
			} catch (ContentManager.ContentItemNotFoundException e) {
				e.printStackTrace();
			}
			
			// Any of these failures returns null, and onPostExecute then builds no events and no
			// photo, and shows a toast instead.
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ContentItem> result) {
			super.onPostExecute(result);
			if (result != null) {
				setupEvents(result);
			} else {
				new LREToast(PoiDetailActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
