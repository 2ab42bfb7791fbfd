/*
 * Shows points of interest in a multi-column grid around a reference position. The position starts
 * from default coordinates in string resources and is replaced by the device's last known location
 * once the location client connects. Each new position starts a LoadPointsOfInterestTask, which
 * fetches content off the main thread and hands the list to POIAdapter. Tapping a tile opens
 * PoiDetailActivity with that Content as the "content" extra. The same latitude and longitude
 * fields drive both the query and the distance text in every row.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import java.util.ArrayList;

/**
 * An activity to display points of interest
 */
public class PointsOfInterestActivity extends LREActivity {
	/**
	 * Created once in onCreate and reused by every load task; the tasks only swap the list it
	 * holds.
	 */
	private POIAdapter mPOIAdapter;
	/**
	 * The reference position, written on the main thread by onCreate and the location callbacks
	 * and read by getView for each row's distance.
	 */
	private double mLatitude, mLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_points_of_interest);

		mPOIAdapter = new POIAdapter(new ContentManager());
		TextView headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText(getString(R.string.visit_hystorical_locations));
		MultiColumnListView pointsOfInterest = (MultiColumnListView) findViewById(R.id.multi_column_list);
		pointsOfInterest.setAdapter(mPOIAdapter);
		pointsOfInterest.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped Content object itself is passed as the extra, which putExtra accepts
				// only because Content is Parcelable or Serializable.
				Intent detailIntent = new Intent(PointsOfInterestActivity.this,
						PoiDetailActivity.class);
				detailIntent.putExtra("content",
						mPOIAdapter.getItem(position));
				startActivity(detailIntent);
			}
		});

		setupDefaultUI();
		setActionBarTitle(getString(R.string.hystorical_locations));

		// Parsed from string resources; a value that is not a number throws NumberFormatException
		// here and ends onCreate.
		mLatitude = Double
				.parseDouble(getString(R.string.default_latitude));
		mLongitude = Double.parseDouble(getString(R.string.default_longitude));

		// Loads at once with the default position so the grid fills before any location fix
		// arrives.
		new LoadPointsOfInterestTask().execute(mLatitude, mLongitude);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);

		// The last known location can be null, for example when there is no recent fix; then the
		// default-position results stay on screen.
		Location lastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (lastLocation != null) {
			mLatitude = lastLocation.getLatitude();
			mLongitude = lastLocation.getLongitude();
			new LoadPointsOfInterestTask().execute(mLatitude, mLongitude);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Only update the results if no position is known yet
		if (location != null && mLatitude == 0.0 && mLongitude == 0.0) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			new LoadPointsOfInterestTask().execute(mLatitude, mLongitude);
		}
	}

	private class LoadPointsOfInterestTask extends
			AsyncTask<Double, Void, ArrayList<Content>> {
		@Override
		protected ArrayList<Content> doInBackground(Double... params) {
			ContentManager contentManager = new ContentManager();
			return contentManager.getPointsOfInterest(
					PointsOfInterestActivity.this, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			// A null result keeps the list already shown instead of emptying it. Several tasks may
			// be in flight at once, and the one that finishes last sets the list.
			if (result != null) {
				mPOIAdapter.setContentAndNotify(result);
			}
		}
	}

	/**
	 * List adapter for the Points of Interest
	 */
	public class POIAdapter extends BaseAdapter {
		private ArrayList<Content> mContent;
		private ContentManager.ImageViewLoader mImageLoader;
		private ContentManager mContentManager;
		private Drawable mPlaceholderThumbnail;

		public POIAdapter(ContentManager contentManager) {
			mContent = new ArrayList<Content>();
			mContentManager = contentManager;
			mImageLoader = mContentManager.new ImageViewLoader();
			mPlaceholderThumbnail = getResources().getDrawable(R.drawable.layer_list_placeholder);
		}

		/**
		 * Keeps the given list itself rather than a copy, then asks the list view to redraw.
		 */
		public void setContentAndNotify(ArrayList<Content> content) {
			mContent = content;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public Content getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view state below is set on each call, including hiding
			// badges and resetting the thumbnail; otherwise a reused row would keep the previous
			// item's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_row_point_of_interest, null, false);
			}

			Content content = getItem(position);
			ImageView thumbnail = (ImageView) convertView
					.findViewById(R.id.poi_image);
			ImageView isFavorite = (ImageView) convertView
					.findViewById(R.id.is_favorite);
			ImageView isDownloaded = (ImageView) convertView
					.findViewById(R.id.is_downloaded);

			// Set the correct visibility for favorite and downloaded state
			if (content.isFavorite()) {
				isFavorite.setVisibility(View.VISIBLE);
			} else {
				isFavorite.setVisibility(View.GONE);
			}
			if (content.isPersistent()) {
				isDownloaded.setVisibility(View.VISIBLE);
			} else {
				isDownloaded.setVisibility(View.GONE);
			}

			// Handle image
			thumbnail.setImageDrawable(mPlaceholderThumbnail);

			// Content without an image URL keeps the placeholder; otherwise the shared loader
			// fetches a 150 by 150 image into this row's ImageView.
			if (content.getImageUrl() != null) {
				mImageLoader
						.getImage(mContentManager.new GetImageForImageViewTask(
								PointsOfInterestActivity.this, content,
								content.getImageUrl(), false,
								thumbnail, 150, 150));
			}

			// Handle title
			TextView titleText = (TextView) convertView
					.findViewById(R.id.poi_title);
			// Handle distance
			TextView distanceText = (TextView) convertView
					.findViewById(R.id.poi_distance);

			// Add the data to the views
			titleText.setText(content.getTitle());
			// Distance is measured from whatever position is stored when the row is drawn, so rows
			// drawn after a location update use the new coordinates.
			distanceText.setText(content.getDistanceFormatted(mLatitude,
					mLongitude));

			return convertView;
		}
	}
}
