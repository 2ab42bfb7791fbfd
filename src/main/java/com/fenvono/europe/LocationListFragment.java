package com.fenvono.europe;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.DownloadTaskInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Nearby content list with a multi-select action mode for downloading. It is told through
 * DownloadTaskInterface when a download has finished.
 */
public class LocationListFragment extends ListFragment implements DownloadTaskInterface {

	private LocationsAdapter mAdapter;

	private ArrayList<Content> mContentItems = new ArrayList<Content>();
	private LatLng mLocation;
	private ActionMode mActionMode;
	private int mSelectedAmount = 0;

	/**
	 * Keys are list positions written as decimal strings, for example "0" or "3". The values are
	 * the items that were at those positions when selected.
	 */
	private HashMap<String, Content> mToDownloadItems = new HashMap<String, Content>();

	public static LocationListFragment newInstance() {
		LocationListFragment fragment = new LocationListFragment();
		return fragment;
	}

	public void updateLocation(LatLng latLng) {
		this.mLocation = latLng;
	}

	public void updateContentItems(ArrayList<Content> contentItems) {

		// The list is kept by reference, not copied, so clearContentItems also empties the list
		// the caller passed in.
		this.mContentItems = contentItems;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		// getListView throws while the fragment's view does not exist, hence the visibility check.
		if (isVisible()) {
			if (mContentItems.size() == 0) {
				getListView().getEmptyView().findViewById(R.id.empty_loader).setVisibility(View.GONE);
				getListView().getEmptyView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
			} else {
				getListView().getEmptyView().findViewById(R.id.empty_loader).setVisibility(View.VISIBLE);
				getListView().getEmptyView().findViewById(R.id.empty_text).setVisibility(View.GONE);
			}
		}
	}

	public void clearContentItems() {
		this.mContentItems.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	// ======= //
	// METHODS //
	// ======= //

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment requires this layout to contain a ListView with id android:id/list.
		return inflater.inflate(R.layout.fragment_location_overview, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initialize ListView
		mAdapter = new LocationsAdapter(new ContentManager());
		getListView().setAdapter(mAdapter);
		// Drops the bitmap of rows moving to the scrap heap so recycled rows do not hold on to
		// large images. Every row layout must contain location_thumbnail.
		getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				ImageView imageView = (ImageView) view.findViewById(R.id.location_thumbnail);
				imageView.setImageBitmap(null);
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Outside the action mode a tap opens the detail screen, and types other than 20
				// and 21 do nothing. Inside it, a tap toggles the row's selection.
				if (mActionMode == null) {

					Content item = mAdapter.getItem(position);

					// 20: spot, 21: point of interest
					switch (item.getType()) {
					case Content.TYPE_SPOT:
						Intent spotDetailIntent = new Intent(getActivity(), SpotDetailActivity.class);
						spotDetailIntent.putExtra("content", item);
						startActivity(spotDetailIntent);
						break;

					case Content.TYPE_POI:
						Intent poiDetailIntent = new Intent(getActivity(), PoiDetailActivity.class);
						poiDetailIntent.putExtra("content", item);
						startActivity(poiDetailIntent);

						break;
					default:
						break;
					}
				} else {
					mAdapter.selectItem(position, parent, view);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_mode_download:
			ActionMode actionMode = getActivity().startActionMode(new ActionModeCallback());
			if (actionMode != null) {
				actionMode.invalidate();
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDownloadTaskDone() {
		mAdapter.notifyDataSetChanged();
	}

	// ================ //
	// ListView Adapter //
	// ================ //

	private class LocationsAdapter extends BaseAdapter {

		/**
		 * Position 0 uses a larger layout. Two view types make the ListView reuse a big row only
		 * for position 0.
		 */
		private static final int FIRST_ROW = 0;
		private static final int NORMAL_ROW = 1;

		private ContentManager mContentManager;
		private ContentManager.ImageViewLoader mImageLoader;

		private Drawable mPlaceholderThumbnail;

		public LocationsAdapter(ContentManager contentManager) {
			this.mContentManager = contentManager;
			this.mImageLoader = mContentManager.new ImageViewLoader();
			mPlaceholderThumbnail = getActivity().getResources().getDrawable(R.drawable.layer_list_placeholder);
		}

		@Override
		public int getCount() {
			return mContentItems.size();
		}

		@Override
		public Content getItem(int position) {
			return mContentItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mContentItems.get(position).getId();
		}

		/**
		 * Only called while the action mode is running, so mActionMode is non-null here.
		 * mSelectedAmount follows the size of mToDownloadItems.
		 */
		public void selectItem(int position, View listView, View view) {
			if (mToDownloadItems.containsKey(Integer.toString(position))) {
				mToDownloadItems.remove(Integer.toString(position));
				view.setBackgroundColor(getResources().getColor(android.R.color.white));
				// The big first-row layout also reflects selection through the activated state.
				if (position == 0) {
					view.setActivated(false);
				}
				mSelectedAmount--;

			} else {
				mToDownloadItems.put(Integer.toString(position), getItem(position));
				view.setBackgroundColor(getResources().getColor(R.color.liberation_route_main_green_30));
				if (position == 0) {
					view.setActivated(true);
				}
				mSelectedAmount++;
			}
			mActionMode.setTitle(getString(R.string.selected, mSelectedAmount));
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return FIRST_ROW;
			} else {
				return NORMAL_ROW;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int type = getItemViewType(position);

			// A convertView always has the same view type as the position, so inflating by type
			// only when it is null is enough.
			if (view == null) {
				switch (type) {
				case FIRST_ROW:
					view = getActivity().getLayoutInflater().inflate(R.layout.list_row_location_big, null);
					break;
				case NORMAL_ROW:
					view = getActivity().getLayoutInflater().inflate(R.layout.list_row_location, null);
					break;
				}

			}

			ImageView thumbnail = (ImageView) view.findViewById(R.id.location_thumbnail);
			TextView title = (TextView) view.findViewById(R.id.location_title);
			TextView typeView = (TextView) view.findViewById(R.id.location_type);
			TextView distance = (TextView) view.findViewById(R.id.location_distance);
			ImageView isFavorite = (ImageView) view.findViewById(R.id.is_favorite);
			ImageView isDownloaded = (ImageView) view.findViewById(R.id.is_downloaded);

			// Check if the ListView row is selected
			if (mToDownloadItems.containsKey(Integer.toString(position))) {
				view.setBackgroundColor(getResources().getColor(R.color.liberation_route_main_green_30));
				if (position == 0) {
					view.setActivated(true);
				}
			} else {
				view.setBackgroundColor(getResources().getColor(android.R.color.white));
				if (position == 0) {
					view.setActivated(false);
				}
			}

			Content item = getItem(position);

			// Set Content values

			// Thumbnail Image
			thumbnail.setImageDrawable(mPlaceholderThumbnail);
			if (item.getImageUrl() != null) {
				if (type == FIRST_ROW) {
					mImageLoader.getImage(mContentManager.new GetImageForImageViewTask(getActivity(), item, item.getImageUrl(), false, thumbnail, 1000, 1000));
				} else {
					mImageLoader.getImage(mContentManager.new GetImageForImageViewTask(getActivity(), item, item.getImageUrl(), false, thumbnail, 150, 150));
				}
			}

			// Title
			title.setText(item.getTitle());

			// Type (20: spot, 21: point of interest)

			switch (item.getType()) {
			case Content.TYPE_SPOT:
				if (type == FIRST_ROW) {
					typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_spot_small, 0, 0, 0);
				} else {
					typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_spot_small_grey, 0, 0, 0);
				}
				typeView.setText(getString(R.string.place_of_interest));
				break;

			case Content.TYPE_POI:
				if (type == FIRST_ROW) {
					typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_poi_small, 0, 0, 0);
				} else {
					typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_poi_small_grey, 0, 0, 0);
				}
				typeView.setText(getString(R.string.hystorical_location));
				break;

			default:
				break;
			}

			// Favorites & Downloaded
			if (item.isFavorite()) {
				isFavorite.setVisibility(View.VISIBLE);
			} else {
				isFavorite.setVisibility(View.GONE);
			}

			if (item.isPersistent()) {
				isDownloaded.setVisibility(View.VISIBLE);
			} else {
				isDownloaded.setVisibility(View.GONE);
			}

			// The distance is only filled once a location has been set.
			if (mLocation != null) {
				distance.setText(item.getDistanceFormatted(mLocation.latitude, mLocation.longitude));
			}

			return view;
		}

	}

	public class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.location_menu_edit_mode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The mode is captured here rather than in onCreateActionMode, which is why callers
			// invalidate() right after startActionMode.
			mActionMode = mode;
			mActionMode.setTitle(getString(R.string.selected, mSelectedAmount));
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_mode_download:

				ArrayList<Content> items = new ArrayList<Content>();
				for (Map.Entry<String, Content> entry : mToDownloadItems.entrySet()) {
					items.add(entry.getValue());
					// The selected item itself is marked persistent before the download runs, so
					// its row shows as downloaded right away.
					entry.getValue().isPersistent(true);
				}
				if (items != null) {
					((LREActivity) getActivity()).new DownloadContentTask(LocationListFragment.this).execute(items);
				}
				break;
			default:
				break;
			}
			// Finishing triggers onDestroyActionMode, which clears the selection, so the items are
			// collected before this call.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting this makes taps open details again, and the refresh repaints all rows
			// white.
			mActionMode = null;
			mToDownloadItems.clear();
			mSelectedAmount = 0;
			// Update the ListView
			mAdapter.notifyDataSetChanged();
		}

	}
}
