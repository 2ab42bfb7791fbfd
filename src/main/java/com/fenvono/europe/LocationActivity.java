package com.fenvono.europe;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;

/**
 * Shows nearby content as a list or a map. Only one fragment fills content_frame at a time, but
 * both receive every location and content update, so switching views needs no reload.
 */
public class LocationActivity extends LREActivity {
	private static final int ACTIVE_STATE_LIST = 1;
	private static final int ACTIVE_STATE_MAP = 2;
	/**
	 * Selects which menu onCreateOptionsMenu inflates. Being static, the value is shared by every
	 * instance of this activity.
	 */
	private static int ACTIVE_STATE;
	
	private static final int LOCATION_SEARCH_REQUEST_CODE = 1111;

	private LatLng mLocation;
	private LocationListFragment mLocationListFragment;
	private LocationMapFragment mLocationMapFragment;
	
	/**
	 * Becomes true once the user picks a place from search and never resets in this activity. From
	 * then on, location fixes and address lookups no longer replace the chosen location or its
	 * title.
	 */
	private boolean mLocationOverwritten = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_location);
		setupDefaultUI();
		
		// Initialize ActionBar
		setActionBarTitle(getString(R.string.location));
		
		TextView searchQueryView = (TextView) findViewById(R.id.location_search_query);
		searchQueryView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocationActivity.this, LocationSearchActivity.class);
				startActivityForResult(intent, LOCATION_SEARCH_REQUEST_CODE);
			}
		});
														
		// Initialize Fragments
		mLocationListFragment = LocationListFragment.newInstance();
		mLocationMapFragment = LocationMapFragment.newInstance();		
		
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mLocationListFragment)
                .commit();
        ACTIVE_STATE = ACTIVE_STATE_LIST;

        // Starts from the default coordinates in resources so content and address can load before
        // any fix arrives. parseDouble throws if these strings are not numeric.
        mLocation = new LatLng(Double.parseDouble(getString(R.string.default_latitude)), Double.parseDouble(getString(R.string.default_longitude)));        
                		
		// Load Nearby Content Items
		new LoadContentItemsTask().execute(mLocation.latitude, mLocation.longitude);
		
		// Retrieve Address
		new RetrieveAddressTask().execute(mLocation.latitude, mLocation.longitude);
		
		// Update location
		mLocationListFragment.updateLocation(mLocation);
		mLocationMapFragment.updateLocation(mLocation);
		
		// Rate Dialog
		AppRate.with(this)
	      .setInstallDays(2) 
	      .setLaunchTimes(3)
	      .setRemindInterval(1)
	      .setShowLaterButton(true) 
	      .setDebug(false)
	      .monitor();
		 
		AppRate.showRateDialogIfMeetsConditions(this);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result carrying a "latlng" extra changes anything; a cancelled search leaves
		// the current location in place.
		if(resultCode == RESULT_OK){
			if (data != null && data.hasExtra("latlng")) {
				mLocationOverwritten = true;
				mLocation = data.getParcelableExtra("latlng");
				String locationTitle = data.getStringExtra("locationTitle");
								
				TextView searchQueryView = (TextView) findViewById(R.id.location_search_query);
				// The title from search replaces the address text, so no address lookup is started
				// here.
				searchQueryView.setText(locationTitle);
				
				// Load Nearby Content Items
				new LoadContentItemsTask().execute(mLocation.latitude, mLocation.longitude);
				
				// Update location		
				mLocationListFragment.updateLocation(mLocation);
				mLocationMapFragment.updateLocation(mLocation);
			}
		}
	}

	/**
	 * Params must be latitude then longitude. onPostExecute runs on the UI thread, so it can touch
	 * the fragments directly.
	 */
	private class LoadContentItemsTask extends AsyncTask<Double, Void, ArrayList<Content>> {
		@Override
		protected ArrayList<Content> doInBackground(Double... params) {
			double latitude = params[0];
			double longitude = params[1];
			ContentManager contentManager = new ContentManager();
			return contentManager.getNearbyContent(LocationActivity.this, latitude, longitude);
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			// A null result clears both views rather than leaving items from an earlier location;
			// an empty list goes through the update path instead.
			if (result == null) {
				mLocationListFragment.clearContentItems();
				mLocationMapFragment.clearContentItems();
			} else {
				mLocationListFragment.updateContentItems(result);
		        mLocationMapFragment.updateContentItems(result);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so that switching state never leaves both menus inflated together.
		menu.clear();
		switch (ACTIVE_STATE){
		case ACTIVE_STATE_LIST:
			getMenuInflater().inflate(R.menu.location_overview_menu, menu);
			break;
		case ACTIVE_STATE_MAP:
			getMenuInflater().inflate(R.menu.location_map_menu, menu);
			break;
		}		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_show_map_fragment:
			getFragmentManager()
				.beginTransaction()					
				.replace(R.id.content_frame, mLocationMapFragment)
				.commit();			
			ACTIVE_STATE = ACTIVE_STATE_MAP;
			// Makes the system call onCreateOptionsMenu again, so the menu matches the new
			// ACTIVE_STATE.
			invalidateOptionsMenu();
			break;
		case R.id.action_show_overview_fragment:
			getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, mLocationListFragment)					
				.commit();			
			ACTIVE_STATE = ACTIVE_STATE_LIST;
			invalidateOptionsMenu();
			break;
		case R.id.action_mode_download:
				// The callback is an inner class of the list fragment, so it shares that
				// fragment's selection state.
				ActionMode actionMode = startActionMode(mLocationListFragment.new ActionModeCallback());
				if (actionMode != null) {
					actionMode.invalidate();
				}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void showAllData() {
		// Load Nearby Content Items
		new LoadContentItemsTask().execute(mLocation.latitude, mLocation.longitude);

	}
	
	/*
	 ******************************
	 *  Location Handling methods * 
	 ******************************
	 */

	@Override
	public void onConnected(Bundle data) {
		super.onConnected(data);
		// getLastLocation returns null when no fix is known yet; that case is skipped below.
		Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (!mLocationOverwritten && location != null) {
			mLocation = new LatLng(location.getLatitude(), location.getLongitude());
			mLocationListFragment.updateLocation(mLocation);
			mLocationMapFragment.updateLocation(mLocation);

			// Retrieve Address
			new RetrieveAddressTask().execute(location.getLatitude(), location.getLongitude());
			// Load Nearby Content Items
			new LoadContentItemsTask().execute(mLocation.latitude, mLocation.longitude);
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if (!mLocationOverwritten && location != null) {
			mLocation = new LatLng(location.getLatitude(), location.getLongitude());
			mLocationListFragment.updateLocation(mLocation);
			mLocationMapFragment.updateLocation(mLocation);

			// Retrieve Address
			new RetrieveAddressTask().execute(location.getLatitude(), location.getLongitude());
			// Load Nearby Content Items
			new LoadContentItemsTask().execute(mLocation.latitude, mLocation.longitude);
		}
	}
	
	@Override
	protected void onAddressRetrieved(String address) {
		super.onAddressRetrieved(address);
		// The address only replaces the search field text while the user has not chosen a place.
		if (!mLocationOverwritten) {
			TextView searchQueryView = (TextView) findViewById(R.id.location_search_query);
			searchQueryView.setText(address);
		}
	}
	
}
