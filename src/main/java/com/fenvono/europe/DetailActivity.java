/*
 * Base screen for showing one content entry and the content related to it. onCreate reads the
 * entry and a persistent-only flag from the launching intent, builds the related-list adapter and
 * starts LoadDetailDataTask in the background. When that task finishes it stores the loaded
 * ContentItem in mData and sorts the related entries. Stories, POIs, spots and biographies become
 * expandable groups in mGroups; audio, images, videos, keywords and events go into typed lists. It
 * then calls the subclass's setupLayout and refreshes the options menu, so the download action
 * appears only after loading succeeds. The action buttons and the related-list taps open other
 * screens, passing the same persistent flag on.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.DownloadTaskInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public abstract class DetailActivity extends LREActivity implements DownloadTaskInterface {
	/**
	 * Stays null until LoadDetailDataTask succeeds; onPrepareOptionsMenu uses that null check to
	 * hide the download menu while loading or after an error.
	 */
	protected ContentItem mData;
	/**
	 * Created in onCreate before the load task starts, because onPostExecute and
	 * onDownloadTaskDone call notifyDataSetChanged on it.
	 */
	protected BaseExpandableListAdapter mRelationsAdapter;

	/**
	 * Holds if we need to fetch only persistent data
	 */
	protected boolean mPersistentOnly = false;
	
	/**
	 * Holds the groups of related content shown in the related list
	 */
	protected ArrayList<GroupEntity> mGroups = new ArrayList<GroupEntity>();
	
	/**
	 * Typed buckets for related content. onPostExecute fills mAudio, mImages, mVideos, mKeywords
	 * and mEvents, while stories, POIs, spots and biographies go into the children of mGroups
	 * instead.
	 */
	protected ArrayList<Content> mBio = new ArrayList<Content>();
	protected ArrayList<Content> mStories = new ArrayList<Content>();
	protected ArrayList<Content> mPois = new ArrayList<Content>();
	protected ArrayList<Content> mSpots = new ArrayList<Content>();
	protected ArrayList<Content> mAudio = new ArrayList<Content>();
	protected ArrayList<Content> mVideos = new ArrayList<Content>();
	protected ArrayList<Content> mImages = new ArrayList<Content>();
	protected ArrayList<Content> mKeywords = new ArrayList<Content>();
	protected ArrayList<Content> mEvents = new ArrayList<Content>();

	/**
	 * The entry this screen was opened for, taken from the "content" extra; it is the input to the
	 * load task, the item the download action saves, and the source of the audio screen's title.
	 */
	protected Content mContent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContent = (Content) getIntent().getSerializableExtra("content");
		// Read before the load task starts, since doInBackground passes mPersistentOnly to
		// getContentItem.
		mPersistentOnly = getIntent().getBooleanExtra("persistent", false);
		
		mRelationsAdapter = new DetailRelatedAdapter(new ContentManager());
		
		// The task's onPostExecute looks up views by id before it calls setupLayout, so the
		// progress, error and list views must already be in the content view by the time loading
		// ends.
		new LoadDetailDataTask().execute(mContent);
		
		// Add the home button on the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops the menu items from being added a second time each time
		// invalidateOptionsMenu makes the menu prepare again.
		menu.clear();

		if (mData != null) {
			getMenuInflater().inflate(R.menu.poi_detail_action_menu, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_mode_download:
				// Only an entry not yet stored locally is downloaded. It is wrapped in a
				// one-element list because DownloadContentTask takes a list, and this activity is
				// passed as its DownloadTaskInterface.
				if (!mContent.isPersistent()) {
					ArrayList<Content> content = new ArrayList<Content>();
					content.add(mContent);
					new DownloadContentTask(this).execute(content);
				}
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Callables                                                                 //
	//////////////////////////////////////////////////////////////////////////////
	public void onDownloadTaskDone() {
		// Redraws the related rows so their downloaded markers reflect the new persistent state.
		mRelationsAdapter.notifyDataSetChanged();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Internal methods                                                          //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Method for loading the layout
	 */
	protected abstract void setupLayout();
	
	
	/**
	 * Expand all the groups in the related list
	 * @param listView
	 */
	protected void expandAllListItems(ExpandableListView listView) {
		// Expands every index from 0 to mGroups.size() - 1. This matches getGroupCount, so it
		// should run after the groups are filled and the adapter is attached to listView.
		for (int i = 0; i < mGroups.size(); i++) {
			listView.expandGroup(i);
		}
	}
	
	
	/**
	 * Add an entity to the groups
	 * @param group
	 */
	protected void addGroupItem(GroupEntity group) {
		// Null groups and groups with no children are dropped, so the list never shows an empty
		// section header. If an entry has no related biographies, for example, no Biographies
		// section appears.
		if (group != null && group.children != null && group.children.size() > 0) {
			mGroups.add(group);
		}
	}
	
	
	/**
	 * Format the timestamp (in seconds) to date
	 * @param time
	 * @return
	 */
	protected String formatDate(long time) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		// The timestamp is in seconds and Calendar wants milliseconds; 86400 becomes 86,400,000
		// ms, which formats as "02 January 1970" in a UTC time zone. Calendar.getInstance uses the
		// device's default time zone, so the day shown depends on it.
		cal.setTimeInMillis(time * 1000);
		return DateFormat.format("dd MMMM yyyy", cal).toString();
	}
	
	
	/**
	 * Setup the action buttons
	 * @param v
	 */
	protected void setupActionButtons(View v, final Content content) {
		// Map button, only for spots, pois and stories
		Button mapAction = (Button) v.findViewById(R.id.action_map);
		// The map button is enabled and wired only for these three types. For other types the code
		// leaves it in the state the layout gave it.
		if (content.getType() == Content.TYPE_SPOT || content.getType() == Content.TYPE_POI || content.getType() == Content.TYPE_STORY) {
			mapAction.setEnabled(true);
			
			mapAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailActivity.this, MapDetailActivity.class);
					intent.putExtra("content", content);
					intent.putExtra("persistent", mPersistentOnly);
					startActivity(intent);
				}
			});
		}
		
		// Photo button
		Button photosAction = (Button) v.findViewById(R.id.action_photos);
		// mImages is filled by onPostExecute, so this check is only meaningful once loading has
		// finished. The listener reads the list when it is clicked, not when it is created.
		if (mImages.size() > 0) {
			photosAction.setEnabled(true);
			
			photosAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailActivity.this, GalleryActivity.class);
					intent.putExtra("content", mImages);
					intent.putExtra("persistent", mPersistentOnly);
					startActivity(intent);
				}
			});
		}
		
		// Videos button
		Button videosAction = (Button) v.findViewById(R.id.action_videos);
		if (mVideos.size() > 0) {
			videosAction.setEnabled(true);
			
			videosAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailActivity.this, MediaOverviewActivity.class);
					intent.putExtra("content", mVideos);
					intent.putExtra("mediaType", Content.TYPE_VIDEO);
					intent.putExtra("persistent", mPersistentOnly);
					startActivity(intent);
				}
			});
		}
		
		// Audio button
		Button audioAction = (Button) v.findViewById(R.id.action_audio);
		if (mAudio.size() > 0) {
			audioAction.setEnabled(true);
			
			audioAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailActivity.this, MediaOverviewActivity.class);
					intent.putExtra("content", mAudio);
					intent.putExtra("mediaType", Content.TYPE_AUDIO);
					intent.putExtra("persistent", mPersistentOnly);
					// The title comes from the entry this screen shows (mContent), not from the
					// content argument passed to this method.
					intent.putExtra("title", mContent.getTitle());
					startActivity(intent);
				}
			});
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Listeners                                                                 //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Listens as an entity in the related list is pressed
	 */
	protected ExpandableListView.OnChildClickListener mOnRelatedItemClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Maps the tapped row's type to a detail screen. Types other than these four give no
			// intent, so nothing opens, yet the method still returns true and the click is always
			// marked as handled.
			Content content = (Content) mRelationsAdapter.getChild(groupPosition, childPosition);
			Intent intent = null;

			switch (content.getType()) {
				case Content.TYPE_STORY: // story
					intent = new Intent(DetailActivity.this, StoryDetailActivity.class);
					break;
				case Content.TYPE_POI: // poi
					intent = new Intent(DetailActivity.this, PoiDetailActivity.class);
					break;
				case Content.TYPE_BIO: // biography
					intent = new Intent(DetailActivity.this, BiographyDetailActivity.class);
					break;
				case Content.TYPE_SPOT: // spot
					intent = new Intent(DetailActivity.this, SpotDetailActivity.class);
					break;
			}

			if (intent != null) {
				intent.putExtra("persistent", mPersistentOnly);
				intent.putExtra("content", content);
				startActivity(intent);
			}

			return true;
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	// Classes																	 //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Adapter for the list of related content, grouped by content type
	 */
	protected class DetailRelatedAdapter extends BaseExpandableListAdapter {
		////////////////////////////////////////////////////////////////////////////////
		// Members                                                                   //
		//////////////////////////////////////////////////////////////////////////////
		private ContentManager mContentManager;
		private ContentManager.ImageViewLoader mImageLoader;
		private Drawable mPlaceholderThumbnail;
		
		
		////////////////////////////////////////////////////////////////////////////////
		// Constructors                                                              //
		//////////////////////////////////////////////////////////////////////////////
		public DetailRelatedAdapter(ContentManager contentManager) {
			// Keeps one ContentManager so the image loader and the image tasks built in
			// getChildView are inner instances of the same manager.
			mContentManager = contentManager;
			mImageLoader = mContentManager.new ImageViewLoader();
			// Loaded once here and reused for every row, so each bind can reset a thumbnail
			// without another resource lookup.
			mPlaceholderThumbnail = getResources().getDrawable(R.drawable.layer_list_placeholder);
		}
		
		////////////////////////////////////////////////////////////////////////////////
		// Callables                                                                 //
		//////////////////////////////////////////////////////////////////////////////
		@Override
		public int getGroupCount() {
			// The groups are read straight from the activity's mGroups, so after that list changes
			// the adapter needs notifyDataSetChanged.
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).children.size();
		}

		@Override
		public GroupEntity getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Content getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is the content's own id, not its position. Group ids are simply
			// positions.
			return getChild(groupPosition, childPosition).getId();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
			// A recycled header view is reused as it is; only its title and left icon are rebound.
			if (v == null) {
				LayoutInflater inf = getLayoutInflater();
				v = inf.inflate(R.layout.list_row_related_content_section, null);
			}

			TextView itemTitle = (TextView) v.findViewById(R.id.related_section_title);
			itemTitle.setText(getGroup(groupPosition).name);
			itemTitle.setCompoundDrawablesWithIntrinsicBounds(getGroup(groupPosition).icon, null, null, null);
			
			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
			// A new row gets its subviews looked up once and cached in a ChildHolder tag. Recycled
			// rows skip the lookups and go straight to binding.
			if (v == null) {
				LayoutInflater inf = getLayoutInflater();
				v = inf.inflate(R.layout.list_row_poi_related_content, null);
				
				ImageView thumbnail = (ImageView) v.findViewById(R.id.related_thumbnail);
				ImageView isFavorite = (ImageView) v.findViewById(R.id.is_favorite);
				ImageView isDownloaded = (ImageView) v.findViewById(R.id.is_downloaded);
				TextView title = (TextView) v.findViewById(R.id.related_title);
				View divider = v.findViewById(R.id.custom_divider);
				
				ChildHolder holder = new ChildHolder();
				holder.thumbnail = thumbnail;
				holder.isFavorite = isFavorite;
				holder.isDownloaded = isDownloaded;
				holder.title = title;
				holder.divider = divider;
				
				v.setTag(holder);
			}
			
			Content content = getChild(groupPosition, childPosition);
			ChildHolder holder = (ChildHolder) v.getTag();
			
			// Set the title
			holder.title.setText(content.getTitle());
			
			// Fetch the thumbnail
			holder.thumbnail.setImageDrawable(mPlaceholderThumbnail);
			// The placeholder is set before this check because a recycled row may still show
			// another item's thumbnail. A load is queued only for a non-empty URL, asking for a
			// 150 by 150 image into this row's ImageView.
			if (content.getImageUrl() != null && !content.getImageUrl().equals("")) {
				mImageLoader.getImage(mContentManager.new GetImageForImageViewTask(DetailActivity.this, content, content.getImageUrl(), false, holder.thumbnail, 150, 150));
			}
			
			// Set if is favorite or not
			if (content.isFavorite()) {
				// Both branches set visibility, so a recycled row cannot keep the favorite marker
				// of the item it showed before; the downloaded marker and the divider below follow
				// the same rule.
				holder.isFavorite.setVisibility(View.VISIBLE);
			} else {
				holder.isFavorite.setVisibility(View.GONE);
			}
			// Set if is downloaded or not
			if (content.isPersistent()) {
				holder.isDownloaded.setVisibility(View.VISIBLE);
			} else {
				holder.isDownloaded.setVisibility(View.GONE);
			}
			
			// Remove the divider for the last child
			if (isLastChild) {
				// Hiding the divider on a group's last child leaves no line between that row and
				// the next group header.
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		////////////////////////////////////////////////////////////////////////////////
		// Internal classes                                                          //
		//////////////////////////////////////////////////////////////////////////////
		/**
		 * Holds the views of a child row
		 */
		private class ChildHolder {
			public ImageView thumbnail;
			public ImageView isFavorite;
			public ImageView isDownloaded;
			public TextView title;
			public View divider;
		}
	}
	
	
	/**
	 * Loads the content item and sorts its related content by type
	 */
	protected class LoadDetailDataTask extends AsyncTask<Content, Void, Integer> {
		/**
		 * Status codes returned by doInBackground and checked in onPostExecute. Only OBJECT_LOADED
		 * and OBJECT_NOT_FOUND_ERROR get their own handling; the two other codes both show the
		 * network error view.
		 */
		private final static int CONNECTION_ERROR = 0;
		private final static int RESPONSE_ERROR = 1;
		private final static int OBJECT_NOT_FOUND_ERROR = 2;
		private final static int OBJECT_LOADED = 3;
		
		/**
		 * Written on the background thread and read in onPostExecute after the task completes. It
		 * stays null unless the load succeeds.
		 */
		private ContentItem mContentItem;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Content... params) {
			// Only the first argument is used; onCreate always passes exactly one Content.
			Content content = params[0];
			
			ContentManager contentManager = new ContentManager();
			// Each catch below sets its own code and success sets OBJECT_LOADED, so this starting
			// value is always overwritten. Exceptions other than the three caught ones are not
			// turned into a code.
			int result = 0;
			
			try {
				mContentItem = contentManager.getContentItem(DetailActivity.this, content, mPersistentOnly);
				result = OBJECT_LOADED;
			} catch (IOException e) {
				result = CONNECTION_ERROR;
			} catch (ContentManager.InvalidResponseCodeException e) {
				result = RESPONSE_ERROR;
			} catch (ContentManager.ContentItemNotFoundException e) {
				result = OBJECT_NOT_FOUND_ERROR;
			}
			
			return result;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Create the maps for each content type
			HashMap<Integer, GroupEntity> mapGroups = new HashMap<Integer, GroupEntity>();
			// The four types with a key here become list sections. Every other related type falls
			// through to the switch below, and types not named in that switch are dropped.
			mapGroups.put(Content.TYPE_STORY, new GroupEntity(getResources().getDrawable(R.drawable.icon_story_grey), getString(R.string.stories)));
			mapGroups.put(Content.TYPE_POI, new GroupEntity(getResources().getDrawable(R.drawable.icon_poi_grey), getString(R.string.hystorical_locations)));
			mapGroups.put(Content.TYPE_SPOT, new GroupEntity(getResources().getDrawable(R.drawable.icon_spot_grey), getString(R.string.places_of_interest)));
			mapGroups.put(Content.TYPE_BIO, new GroupEntity(getResources().getDrawable(R.drawable.icon_bio_grey), getString(R.string.biographies)));
			
			LinearLayout progressBar = (LinearLayout) findViewById(R.id.progress);
			// Runs on every outcome, so the progress view goes away whether the result is success,
			// not found or an error.
			progressBar.setVisibility(View.GONE);
			
			if (result == OBJECT_LOADED) {
				// Set the data object
				mData = mContentItem;
				
				// Populate the related entities map with contents for each category
				if (mContentItem.getRelatedContent() != null) {
					for (int i = 0; i < mContentItem.getRelatedContent().size(); i++) {
						Content c = mContentItem.getRelatedContent().get(i);
						
						// Grouped types go into the matching GroupEntity's children in the order
						// they arrive in getRelatedContent().
						if (mapGroups.containsKey(c.getType())) {
							mapGroups.get(c.getType()).children.add(c);
						} else {
							switch (c.getType()) {
								case Content.TYPE_AUDIO: // audio
									mAudio.add(c);
									break;
								case Content.TYPE_IMAGE: // image
									mImages.add(c);
									break;
								case Content.TYPE_VIDEO: // video
									mVideos.add(c);
									break;
								case Content.TYPE_KEYWORD: // keyword
									mKeywords.add(c);
									break;
								case Content.TYPE_POI_EVENT: // event
									mEvents.add(c);
									break;
							}
						}
					}
					
					// Sections are added in this fixed order, stories, spots, POIs and then
					// biographies, whatever order the related content arrived in. addGroupItem
					// skips any section left empty.
					addGroupItem(mapGroups.get(Content.TYPE_STORY));
					addGroupItem(mapGroups.get(Content.TYPE_SPOT));
					addGroupItem(mapGroups.get(Content.TYPE_POI));
					addGroupItem(mapGroups.get(Content.TYPE_BIO));
					
					mRelationsAdapter.notifyDataSetChanged();
				}
				
				// Setup the layout	
				setupLayout();
				
				// Refresh the options menu
				invalidateOptionsMenu();
				
				// Show the related list
				ExpandableListView list = (ExpandableListView) findViewById(R.id.poi_related_list);
				list.setVisibility(View.VISIBLE);
			} else if (result == OBJECT_NOT_FOUND_ERROR) {
				LinearLayout notAvailable = (LinearLayout) findViewById(R.id.notAvailable);
				notAvailable.setVisibility(View.VISIBLE);
			} else {
				// Reached for both CONNECTION_ERROR and RESPONSE_ERROR.
				LinearLayout error = (LinearLayout) findViewById(R.id.networkError);
				error.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Simple class to hold the group entities
	 */
	protected class GroupEntity {
		public Drawable icon;
		public String name;
		/**
		 * Always non-null from construction, so addGroupItem's children check only matters for a
		 * group whose list has been replaced. The no-argument constructor leaves icon and name
		 * null.
		 */
		public ArrayList<Content> children = new ArrayList<Content>();
		
		public GroupEntity() {}
		public GroupEntity(Drawable icon, String name) {
			this.icon = icon;
			this.name = name;
		}
	}
}
