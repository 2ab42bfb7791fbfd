/*
 * Shows a content item's locations on a Google map with markers and, in offline mode, static map
 * images laid on top as ground overlays. onCreate reads the "content" and "persistent" intent
 * extras and starts LoadContentTask. That task fills mMapContent in the background, then on the UI
 * thread centres the camera on the first item and adds a marker for each located item. Each marker
 * is recorded in mMarkers with its content type, so the click listeners can switch it between its
 * normal and active icons. In offline mode GetLocationImagesTask sorts mMapContent by distance
 * from a camera target and overlays the nearest item's image; for stories it runs again whenever
 * the camera moves far enough, and each new run cancels the previous one.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.location.GoogleStaticMapManager;
import com.fenvono.europe.location.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapDetailActivity extends LREActivity {
	private GoogleMap mMap;
	
	private Content mParent;
	
	/**
	 * Maps each added marker to its content type; it stays null until the first marker is added.
	 */
	private HashMap<Marker, Integer> mMarkers;
	
	/**
	 * Filled by LoadContentTask on a background thread; GetLocationImagesTask later sorts it in
	 * place.
	 */
	private ArrayList<Content> mMapContent;
	
	/**
	 * Taken from the "persistent" extra; when set, base map tiles are hidden and static images are
	 * drawn instead.
	 */
	private boolean mOfflineMode;
	
	private GetLocationImagesTask mGetLocationImagesTask;
	private ArrayList<GroundOverlay> mGroundOverlays;
	
	/**
	 * Camera position used for the last image load; the camera change listener measures new
	 * targets against it.
	 */
	private CameraPosition mPreviousCameraPosition;
	
	/**
	 * Width and height in pixels requested when decoding map images; onCreate chooses it by screen
	 * density.
	 */
	private int mSampleSize = 320;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_map_detail);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Only xhigh and xxhigh densities get 640; medium and every other density, including high,
		// keep 320.
		switch(metrics.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			mSampleSize = 320;
			break;
			
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
			mSampleSize = 640;
			
			break;
			
			default:
				mSampleSize = 320;
		}
		
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		MapsInitializer.initialize(getApplicationContext());
		
		mMap.setMyLocationEnabled(true);
		
		Button navigateButton = (Button) findViewById(R.id.navigate);
		
		mParent = (Content) getIntent().getSerializableExtra("content");
		// Without a "content" extra nothing is loaded and no map listeners are set, so only the
		// close button does anything.
		if(mParent != null) {
    		// Stories have no single destination, so their directions button is hidden; other
    		// types get walking directions to their own coordinates.
    		if(mParent.getType() == Content.TYPE_STORY) {
    			navigateButton.setVisibility(View.GONE);
    		} else {
    			navigateButton.setEnabled(true);
    			navigateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "http://maps.google.com/maps?daddr=" + mParent.getLatitude() + "," + mParent.getLongitude() + "&mode=walking";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Setting the class sends the view intent straight to that activity
						// instead of resolving it among all handlers of the URL.
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
					}
				});
    		}
    		
			mOfflineMode = getIntent().getBooleanExtra("persistent", false);
			if(mOfflineMode) {
				// MAP_TYPE_NONE draws no base tiles, so the ground overlays are the only map
				// imagery.
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			}
    		
    		// The camera and markers are set in the task's onPostExecute, once loading has
    		// finished.
    		new LoadContentTask().execute();
    		
    		mMap.setOnMarkerClickListener(mOnMarkerClickListener);
    		mMap.setOnMapClickListener(mOnMapClickListener);
		}
		
		
		Button closeMapButton = (Button) findViewById(R.id.close_map);
		closeMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Resets every tracked marker to its normal icon by type; a marker of any type other than spot
	 * or POI keeps its current icon.
	 */
	public void clearMarkerSelection() {
		if(mMarkers == null) {
			return;
		}
		
		for(Map.Entry<Marker, Integer> entry : mMarkers.entrySet()) {
			Marker marker = entry.getKey();

			switch(entry.getValue()) {
			case Content.TYPE_SPOT:
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot));
				break;
			
			case Content.TYPE_POI:
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi));
				
				break;
			}
		}
	}
	
	/**
	 * Only content with a location gets a marker; the icon is left null for types other than spot
	 * and POI.
	 */
	private void addContentMarkerToMap(Content item) {
		if(item.hasLocation()) { 
	        LatLng geoLocation = new LatLng(item.getLatitude(), item.getLongitude());
	        
	        BitmapDescriptor icon = null;
	        switch(item.getType()) {
	        case Content.TYPE_SPOT:
	        	icon = BitmapDescriptorFactory.fromResource(R.drawable.mark_spot);
	        	
	        	break;
	        	
	        case Content.TYPE_POI:
	        	icon = BitmapDescriptorFactory.fromResource(R.drawable.mark_poi);
	        	
	        	break;
	        }
	        
	        Marker marker = mMap.addMarker(new MarkerOptions().title(item.getTitle())
	                .icon(icon).position(geoLocation));
	        
	        if(mMarkers == null) {
	        	mMarkers = new HashMap<Marker, Integer>();
	        }
	        mMarkers.put(marker, item.getType());
	        
		}
	}
	
	private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			clearMarkerSelection();
			
			int type = mMarkers.get(marker);
			
			switch(type) {
			case Content.TYPE_SPOT:
	        	marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot_active));
	        	
	        	break;
	        	
	        case Content.TYPE_POI:
	        	marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi_active));
	        	
	        	break;
	        }

			// Returning false lets the map go on with its default marker click behaviour after the
			// icon swap.
			return false;
		}
	};
	
	private GoogleMap.OnMapClickListener mOnMapClickListener = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng latLng) {
			clearMarkerSelection();
		}
	};
	
	private GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition position) {
			// The first camera change always loads. Later changes load only when the target has
			// moved by 0.03 degrees or more in latitude or longitude since the last load. For
			// example, moving from 52.00 to 52.02 does nothing, but 52.00 to 52.04 reloads. Small
			// moves leave mPreviousCameraPosition unchanged, so they add up until they pass the
			// threshold.
			if(mPreviousCameraPosition != null) {
				double dlat = Math.abs(mPreviousCameraPosition.target.latitude - position.target.latitude);
				double dlng = Math.abs(mPreviousCameraPosition.target.longitude - position.target.longitude);
				
				// Only refresh after a certain threshold
				if(!(dlat < 0.03 && dlng < 0.03)) {
					mPreviousCameraPosition = position;
					
					// A cancelled task's pending UI posts see isCancelled() and add no overlay.
					if(mGetLocationImagesTask != null) {
						mGetLocationImagesTask.cancel(true);
						mGetLocationImagesTask = null;
					}
					
					mGetLocationImagesTask = new GetLocationImagesTask(position);
					mGetLocationImagesTask.execute();
				}
			} else {
				mPreviousCameraPosition = position;
				if(mGetLocationImagesTask != null) {
					mGetLocationImagesTask.cancel(true);
					mGetLocationImagesTask = null;
				}
				
				mGetLocationImagesTask = new GetLocationImagesTask(position);
				mGetLocationImagesTask.execute();
			}
		}
	};
	
	/**
	 * Stories load all related content that has a location; any other type shows only itself, and
	 * only if it has coordinates.
	 */
	private class LoadContentTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if(mParent.getType() == Content.TYPE_STORY) {
				ContentManager manager = new ContentManager();
				mMapContent = manager.getRelatedContentWithLocation(MapDetailActivity.this, mParent, false);
			} else {
				if(mParent.hasLocation()) {
					mMapContent = new ArrayList<Content>();
					
					mMapContent.add(mParent);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			CameraPosition cameraPosition = null;
			
			// The camera is centred once, on the first item at zoom 10, and then every item is
			// passed to addContentMarkerToMap.
			if(mMapContent != null && mMapContent.size() > 0) {
				for(Content item : mMapContent) {
					if(cameraPosition == null) {
						LatLng geoLocation = new LatLng(item.getLatitude(), item.getLongitude());
						cameraPosition = new CameraPosition.Builder().target(geoLocation).zoom(10.0F).build();
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
					
					addContentMarkerToMap(item);
				}
			}
			
			// Offline stories reload images as the camera moves; other offline items load once for
			// the initial camera position; online mode loads no images.
			if(mOfflineMode && mParent.getType() == Content.TYPE_STORY) {
				mMap.setOnCameraChangeListener(mOnCameraChangeListener);
			} else {
				if(mOfflineMode && cameraPosition != null) {
					new GetLocationImagesTask(cameraPosition).execute();
				}
			}
		}
	}
	
	private class GetLocationImagesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * With a value of 1, the loop stops after the first located item in distance order.
		 */
		public static final int LOCATION_IMAGES_MAX = 1;
		
		private CameraPosition mCameraPosition;
		
		public GetLocationImagesTask(CameraPosition cameraPosition) {
			mCameraPosition = cameraPosition;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the background work starts, so overlays from the
			// previous position are gone before new ones arrive.
			if(mGroundOverlays != null) {
				for(GroundOverlay overlay : mGroundOverlays) {
					overlay.remove();
				}
				
				mGroundOverlays = null;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(mMapContent != null && mMapContent.size() > 0) {
				ContentManager contentManager = new ContentManager();
				
				if(mCameraPosition != null) {
					// The list is sorted nearest first to the camera target, so the image limit
					// keeps the closest items.
					Collections.sort(mMapContent, contentManager.new DistanceComparator(mCameraPosition.target.latitude, mCameraPosition.target.longitude));
				}
				
				// Only a limited number of images is loaded, nearest first
				for(int i = 0; mMapContent.size() > i; i++) {
					if(mMapContent.get(i).hasLocation()) {
						final Content content = mMapContent.get(i);
						String imageUrl = GoogleStaticMapManager.getMapUrl(mMapContent.get(i).getLatitude(), mMapContent.get(i).getLongitude(), mMapContent.get(i).getLanguage());
						// These are final locals so the Runnable, which runs later on the UI
						// thread, can capture them.
						final Bitmap bitmap = contentManager.getImageFile(MapDetailActivity.this, mMapContent.get(i), imageUrl, true, mSampleSize, mSampleSize);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A cancelled load posts nothing, so only the latest position's
								// overlay is added.
								if(content != null && bitmap != null && !isCancelled()) {
									// The bounds are those of a 640 by 640 static map at zoom 13
									// centred on the content, so the overlay covers the area the
									// image shows.
									LatLngBounds bounds = MercatorProjection.getBoundsForStaticMap(new LatLng(content.getLatitude(), content.getLongitude()), 13, 640, 640);
									
									if(mGroundOverlays == null) {
										mGroundOverlays = new ArrayList<GroundOverlay>();
									}
									
									mGroundOverlays.add(mMap.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(bitmap)).positionFromBounds(bounds)));
								}
							}
						});
						
						// Here i is a list index, not a count of images: with a maximum of 1, i >=
						// 0 holds at the first located item, so the loop breaks there.
						if(i >= LOCATION_IMAGES_MAX - 1) {
							break;
						}
					}
				}
			}
			
			return null;
		}
	}
}
