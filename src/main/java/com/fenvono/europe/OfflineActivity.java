/*
 * Lists content that is stored for offline use, grouped by content type in an expandable list,
 * opens a detail screen for a tapped item and lets the user unmark several items at once.
 * LoadOfflineContentTask fetches the items in the background and fills mGroupItems, which the
 * inner adapter reads directly. Edit mode is an ActionMode: while mActionMode is set, child taps
 * toggle entries in mToRemoveItems instead of navigating. The delete action clears each selected
 * item's persistent flag in the background and drops it from its group, then the mode ends and the
 * selection is cleared.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.ui.utils.LREToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OfflineActivity extends LREActivity {
	private ExpandableListView mOfflineList;
	private OfflineAdapter mOfflineAdapter;
	private ActionMode mActionMode;
	/**
	 * Selected rows in edit mode, keyed by the child's content id from getChildId. A row's
	 * selection therefore follows its item through view recycling, and a second tap on the same
	 * item finds and removes the entry. Each value keeps the group position needed to remove the
	 * item from its group on delete.
	 */
	private HashMap<Long, OfflineEntity> mToRemoveItems = new HashMap<Long, OfflineEntity>();
	
	/* Groups */
	private ArrayList<GroupEntity> mGroupItems = new ArrayList<GroupEntity>();
	
	/**
	 * One heading in the list: the type's label and grey icon, plus the items of that type in the
	 * order LoadOfflineContentTask met them.
	 */
	protected class GroupEntity {
		public String name;
		public Drawable icon;
		public ArrayList<Content> children = new ArrayList<Content>();
	}
	
	/**
	 * A pending removal: the selected content and the positions it had when tapped. Only
	 * groupPosition and childEntity are read on delete.
	 */
	protected class OfflineEntity {
		public int groupPosition;
		public int childPosition;
		public Content childEntity;
	}
	
	/*
	 *
	 * Activity lifecycle
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_offline);
		setupDefaultUI();
		
		setActionBarTitle(getString(R.string.offline_available));
		
		mOfflineList = (ExpandableListView) findViewById(R.id.offline_list);
		mOfflineAdapter = new OfflineAdapter(new ContentManager());
		mOfflineList.setAdapter(mOfflineAdapter);
		mOfflineList.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		
		mOfflineList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the tap, so groups stay expanded outside edit mode. In
				// edit mode, false lets the list expand or collapse the group as usual.
				return mActionMode == null;
			}
		});
		
		mOfflineList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// mActionMode is non-null only between onPrepareActionMode and
				// onDestroyActionMode, so this branch means edit mode.
				if (mActionMode != null) {
					// Refreshes the action mode through onPrepareActionMode before the tapped
					// row's selection is toggled.
					mActionMode.invalidate();
					mOfflineAdapter.selectItem(groupPosition, childPosition, v);
				} else {
					Content content = mOfflineAdapter.getChild(groupPosition, childPosition);
					Intent intent = null;
					// Only the four known types map to a screen. Any other type leaves intent
					// null, and the tap is consumed without navigating.
					switch (content.getType()) {
						case Content.TYPE_STORY: {
							intent = new Intent(OfflineActivity.this, StoryDetailActivity.class);
							break;
						}
						case Content.TYPE_BIO: {
							intent = new Intent(OfflineActivity.this, BiographyDetailActivity.class);
							break;
						}
						case Content.TYPE_SPOT: {
							intent = new Intent(OfflineActivity.this, SpotDetailActivity.class);
							break;
						}
						case Content.TYPE_POI: {
							intent = new Intent(OfflineActivity.this, PoiDetailActivity.class);
							break;
						}
					}
					
					if (intent != null) {
						// The detail screen receives the content object itself under "content",
						// with "persistent" set to true.
						intent.putExtra("content", content);
						intent.putExtra("persistent", true);
						startActivity(intent);
					}
				}
				return true;
			}
		});
		
		// Loading starts after the adapter is attached, so the list shows empty until
		// onPostExecute fills mGroupItems and notifies the adapter.
		new LoadOfflineContentTask().execute();
	}
	
	
	
	/*
	 * 
	 * Overrides
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.offline_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.action_edit_mode: {
				// mActionMode is not set here; it is assigned in
				// ActionModeCallback.onPrepareActionMode, which invalidate runs again.
				ActionMode actionMode = startActionMode(new ActionModeCallback());
				if (actionMode != null) {
					actionMode.invalidate();
				}
				handled = true;
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}

	
	
	
	/*
	 * 
	 * Classes
	 * 
	 */
	private class LoadOfflineContentTask extends AsyncTask<Void, Void, ArrayList<Content>> {

		@Override
		protected ArrayList<Content> doInBackground(Void... args) {
			ContentManager contentManager = new ContentManager();
			return contentManager.getOfflineContent(OfflineActivity.this);
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			// A null result ends the screen with a toast. An empty non-null list instead leaves
			// the screen open with no groups.
			if (result == null) {
				LREToast toast = new LREToast(OfflineActivity.this, getString(R.string.no_offline_content), Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				GroupEntity tmpGroup = null;
				int lastGroupType = -1;
				for (int i = 0; i < result.size(); i++) {
					Content item = result.get(i);
					// A new group starts whenever the type differs from the previous item's, so
					// the grouping depends on result order. For types STORY, STORY, BIO, STORY the
					// loop builds three groups: stories with two items, biographies with one, and
					// a second stories group with one.
					if (i == 0 || item.getType() != lastGroupType) {
						tmpGroup = new GroupEntity();
						lastGroupType = item.getType();
						// A type outside the four cases still gets a group, but its name and icon
						// stay null.
						switch (item.getType()) {
							case Content.TYPE_STORY: {
								tmpGroup.name = getString(R.string.stories);
								tmpGroup.icon = getResources().getDrawable(R.drawable.icon_story_grey);
								break;
							}
							case Content.TYPE_BIO: {
								tmpGroup.name = getString(R.string.biographies);
								tmpGroup.icon = getResources().getDrawable(R.drawable.icon_bio_grey);
								break;
							}
							case Content.TYPE_SPOT: {
								tmpGroup.name = getString(R.string.places_of_interest);
								tmpGroup.icon = getResources().getDrawable(R.drawable.icon_spot_grey);
								break;
							}
							case Content.TYPE_POI: {
								tmpGroup.name = getString(R.string.hystorical_locations);
								tmpGroup.icon = getResources().getDrawable(R.drawable.icon_poi_grey);
								break;
							}
						}
						mGroupItems.add(tmpGroup);
					}
					tmpGroup.children.add(item);
				}
				mOfflineAdapter.notifyDataSetChanged();
				// All groups start expanded once the data has been handed to the adapter.
				for (int i = 0; i < mGroupItems.size(); i++) {
					mOfflineList.expandGroup(i);
				}
			}
		}
	}
	
	/**
	 * Clears the persistent flag of one content item off the UI thread. Only the first argument is
	 * used, and null is ignored. Nothing is reported back, so the caller updates the list itself.
	 */
	private class DeletePersistentTask extends AsyncTask<Content, Void, Void> {
		@Override
		protected Void doInBackground(Content... contents) {
			Content content = contents[0];
			if (content != null) {
				ContentManager contentManager = new ContentManager();
				contentManager.flagContentPersistent(OfflineActivity.this, content, false);
			}
			return null;
		}
	}
	
	
	private class OfflineAdapter extends BaseExpandableListAdapter {

		ContentManager mContentManager;
		ContentManager.ImageViewLoader mImageLoader;
		Drawable mPlaceholderThumbnail;
		
		public OfflineAdapter(ContentManager contentManager) {
			mContentManager = contentManager;
			// One image loader is shared by all child rows of this adapter.
			mImageLoader = contentManager.new ImageViewLoader();
			mPlaceholderThumbnail = getResources().getDrawable(R.drawable.layer_list_placeholder);
		}
		
		@Override
		public int getGroupCount() {
			return mGroupItems.size();
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroupItems.get(groupPosition).children.size();
		}
		
		@Override
		public GroupEntity getGroup(int groupPosition) {
			return mGroupItems.get(groupPosition);
		}
		
		@Override
		public Content getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).children.get(childPosition);
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are the content ids, which mToRemoveItems uses as keys.
			return getChild(groupPosition, childPosition).getId();
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_row_offline_section, null);
			}
			
			ImageView sectionIcon = (ImageView) convertView.findViewById(R.id.offline_section_icon);
			TextView sectionTitle = (TextView) convertView.findViewById(R.id.offline_section_title);
			
			sectionIcon.setImageDrawable(mGroupItems.get(groupPosition).icon);
			sectionTitle.setText(getGroup(groupPosition).name);
			
			return convertView;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_row_offline, null);
			}
			
			Content content = getChild(groupPosition, childPosition);
			
			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.offline_thumbnail);
			TextView title = (TextView) convertView.findViewById(R.id.offline_title);
			
			// The placeholder is set first so a recycled row does not show the previous item's
			// image while the 150 by 150 thumbnail loads through the shared loader.
			thumbnail.setImageDrawable(mPlaceholderThumbnail);
			mImageLoader.getImage(mContentManager.new GetImageForImageViewTask(OfflineActivity.this, content, content.getImageUrl(), true, thumbnail, 150, 150));
			title.setText(content.getTitle());
			
			// The background is recomputed from the selection map on every bind, so a recycled row
			// shows the selection state of the item it now holds.
			if (mToRemoveItems.containsKey(getChildId(groupPosition, childPosition))) {
				convertView.setBackgroundColor(getResources().getColor(R.color.liberation_route_list_item_select));
			} else {
				convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			return convertView;
		}
		
		/**
		 * Toggles one child in the selection and recolours the tapped view directly, instead of
		 * refreshing the whole list. Tapping the same item twice adds its entry and then removes
		 * it.
		 */
		public void selectItem(int groupPosition, int childPosition, View view) {
			Long id = getChildId(groupPosition, childPosition);
			if (mToRemoveItems.containsKey(id)) {
				mToRemoveItems.remove(id);
				view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			} else {
				OfflineEntity entity = new OfflineEntity();
				entity.groupPosition = groupPosition;
				entity.childPosition = childPosition;
				entity.childEntity = getChild(groupPosition, childPosition);
				view.setBackgroundColor(getResources().getColor(R.color.liberation_route_list_item_select));
				mToRemoveItems.put(id, entity);
			}
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true; 
		}
	}
	
	
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.offline_actionbar_menu_edit_mode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// mActionMode is assigned only here, and that switches child taps in OfflineActivity
			// into selection.
			mActionMode = mode;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_delete_offline_content: {
					// Each selected item gets its own background task. The in-memory removal is by
					// object, so it holds even though earlier removals shift child positions in
					// the same group. Groups left with no children stay in the list.
					Iterator<OfflineEntity> iterator = mToRemoveItems.values().iterator();
					while (iterator.hasNext()) {
						OfflineEntity tmpEntity = iterator.next();
						new DeletePersistentTask().execute(tmpEntity.childEntity);
						mOfflineAdapter.getGroup(tmpEntity.groupPosition).children.remove(tmpEntity.childEntity);
					}
					
					// Ending the mode runs onDestroyActionMode, which clears the selection and
					// refreshes the list to show the removals.
					mode.finish();
					break;
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// With mActionMode cleared, child taps open detail screens again.
			mActionMode = null;
			mToRemoveItems.clear();
			mOfflineAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Labels the updates button, then reveals the bar by making its wrapper visible. Both views
	 * are looked up from the current layout on each call.
	 */
	public void enableUpdatesButton(int availableUpdates) {
		Button availableUpdatesButton = (Button) findViewById(R.id.available_updates_button);
		availableUpdatesButton.setText(getString(R.string.update_available));
		availableUpdatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		LinearLayout availableUpdatesWrapper = (LinearLayout) findViewById(R.id.available_updates_wrapper);
		availableUpdatesWrapper.setVisibility(View.VISIBLE);
	}
	
}
