/*
 * Lists spots in a multi-column grid around a reference position. The position starts as default
 * coordinates from string resources and moves to the device's last known location once the
 * location client connects. The screen reuses the points-of-interest layout and row. Each position
 * change starts a LoadSpotsTask, whose result replaces the SpotsAdapter list on the main thread.
 * Tapping a tile opens SpotDetailActivity with that Content as the "content" extra.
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
 * An activity to display spots
 */
public class SpotActivity extends LREActivity {
	private SpotsAdapter mSpotsAdapter;
	/**
	 * Shared by the load tasks and getView, so the distances shown in rows follow the stored
	 * position.
	 */
	private double mLatitude, mLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same layout as the points-of-interest screen; the title and header text set here make it
		// show spots.
		setContentView(R.layout.layout_points_of_interest);
		setupDefaultUI();
		setActionBarTitle(getString(R.string.place_of_interest));

		TextView headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText(getString(R.string.visit_hystorical_places));

		// Built before the grid is wired up, because the click listener and the load tasks reach
		// it through this field.
		mSpotsAdapter = new SpotsAdapter(new ContentManager());
		MultiColumnListView spotsList = (MultiColumnListView) findViewById(R.id.multi_column_list);
		spotsList.setAdapter(mSpotsAdapter);
		spotsList.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				Intent detailIntent = new Intent(SpotActivity.this,
						SpotDetailActivity.class);
				detailIntent.putExtra("content",
						mSpotsAdapter.getItem(position));
				startActivity(detailIntent);
			}
		});

		// A resource value that does not parse as a number throws here and ends onCreate.
		mLatitude = Double
				.parseDouble(getString(R.string.default_latitude));
		mLongitude = Double.parseDouble(getString(R.string.default_longitude));

		// The first load uses the default position so the grid is filled before any fix arrives.
		new LoadSpotsTask().execute(mLatitude, mLongitude);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);

		// A null last location leaves the default-position results in place.
		Location lastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (lastLocation != null) {
			mLatitude = lastLocation.getLatitude();
			mLongitude = lastLocation.getLongitude();
			new LoadSpotsTask().execute(mLatitude, mLongitude);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Only update the results if no position is known yet
		if (location != null && mLatitude == 0.0 && mLongitude == 0.0) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			new LoadSpotsTask().execute(mLatitude, mLongitude);
		}
	}

	private class LoadSpotsTask extends
			AsyncTask<Double, Void, ArrayList<Content>> {
		@Override
		protected ArrayList<Content> doInBackground(Double... params) {
			// Load the spots for the given position
			ContentManager contentManager = new ContentManager();
			// The latitude comes first and the longitude second, matching the order given to
			// execute.
			return contentManager.getSpots(SpotActivity.this, params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			// A null result keeps the current list; when several loads overlap, the one finishing
			// last decides what is shown.
			if (result != null) {
				mSpotsAdapter.setContentAndNotify(result);
			}
		}
	}

	public class SpotsAdapter extends BaseAdapter {
		private ArrayList<Content> mContent;
		private ContentManager.ImageViewLoader mImageLoader;
		private Drawable mPlaceholderThumbnail;
		private ContentManager mContentManager;

		public SpotsAdapter(ContentManager contentManager) {
			// Starts empty, so the count is 0 until the first load finishes.
			mContent = new ArrayList<Content>();
			mContentManager = contentManager;
			mImageLoader = mContentManager.new ImageViewLoader();
			// Loaded once and shown in every row while that row's image is fetched.
			mPlaceholderThumbnail = getResources().getDrawable(
					R.drawable.layer_list_placeholder);
		}

		public void setContentAndNotify(ArrayList<Content> content) {
			// Stores the list reference itself and triggers a redraw.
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
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_row_point_of_interest, null, false);
			}

			ImageView image = (ImageView) convertView
					.findViewById(R.id.poi_image);
			TextView title = (TextView) convertView
					.findViewById(R.id.poi_title);
			TextView distance = (TextView) convertView
					.findViewById(R.id.poi_distance);
			ImageView isPersistent = (ImageView) convertView
					.findViewById(R.id.is_downloaded);
			ImageView isFavorite = (ImageView) convertView
					.findViewById(R.id.is_favorite);
			Content content = getItem(position);

			// The placeholder is set first so that a recycled row does not show the previous
			// spot's picture while the new one loads.
			image.setImageDrawable(mPlaceholderThumbnail);

			// The ImageViewLoader handles the loading of the image
			if (content.getImageUrl() != null) {
				// Skipped when there is no image URL, which leaves the placeholder showing.
				mImageLoader
						.getImage(mContentManager.new GetImageForImageViewTask(
								SpotActivity.this, content,
								content.getImageUrl(), false, image, 150, 150));
			}
			title.setText(content.getTitle());
			distance.setText(content
					.getDistanceFormatted(mLatitude, mLongitude));

			// Both branches set the visibility because the row may be recycled from an item in the
			// other state.
			if (content.isPersistent()) {
				isPersistent.setVisibility(View.VISIBLE);
			} else {
				isPersistent.setVisibility(View.GONE);
			}
			if (content.isFavorite()) {
				isFavorite.setVisibility(View.VISIBLE);
			} else {
				isFavorite.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
