/*
 * Shows one marker per content item on a map, highlights a tapped marker and fills an info panel
 * with that item's thumbnail, title, type label and distance from the stored location; tapping the
 * panel opens a detail screen for the item. Callers push data through updateLocation and
 * updateContentItems, and each of them defers map work through getMapAsync until the map is ready.
 * The content list, the marker-to-index map, the active marker and the info panel are shared by
 * all callbacks, and renderMarkers resets them together so that marker indices stay in step with
 * the list. onCreateView wraps the map in an inflated layout and registers the click listeners,
 * while onActivityCreated creates the content manager that marker taps use to load thumbnails.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationMapFragment extends MapFragment implements OnMapReadyCallback {

    /**
     * Reference point for the camera in moveToLocation and for the distance shown in the info
     * panel; it stays null until updateLocation is called.
     */
    private LatLng mLocation;
    /**
     * Maps each marker to its index in mContentItems; renderMarkers rebuilds it from the current
     * list.
     */
    private HashMap<Marker, Integer> mMarkers = new HashMap<>();
    /**
     * After updateContentItems this is the caller's own list, so clearContentItems, which clears
     * it in place, also empties the caller's list.
     */
    private ArrayList<Content> mContentItems = new ArrayList<>();
    /**
     * Marker currently shown with its active icon, or null when nothing is selected; renderMarkers
     * and clearContentItems reset it because the markers it could point to are removed.
     */
    private Marker mActiveMarker;
    /**
     * Assigned on the first marker tap, so hideInfoWindow and the map click handler do nothing
     * before any marker has been tapped.
     */
    private LinearLayout mActiveInfoWindow;
    /**
     * Created in onActivityCreated and used only to start the thumbnail task when a marker becomes
     * active.
     */
    private ContentManager mContentManager;

    public static LocationMapFragment newInstance(){
        return new LocationMapFragment();
    }

    /**
     * Stores the location first, because both renderMarkers and moveToLocation read mLocation once
     * the map is ready.
     */
    public void updateLocation(LatLng location) {
        mLocation = location;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                renderMarkers();
                moveToLocation();
            }
        });
    }

    /**
     * Keeps the caller's list by reference, not as a copy. The markers are redrawn from it once
     * the map is ready.
     */
    public void updateContentItems(ArrayList<Content> content) {
        mContentItems = content;
        // Hides the panel right away, because its marker will be replaced and renderMarkers only
        // runs once the map is ready.
        hideInfoWindow();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                renderMarkers();
            }
        });
    }

    /**
     * Drops the list, the marker index and the selection at once, but the drawn markers are
     * removed only when the map is ready, so the map may briefly show markers that no longer have
     * an index entry.
     */
    public void clearContentItems() {
        mContentItems.clear();
        mMarkers.clear();
        mActiveMarker = null;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.clear();
            }
        });

        hideInfoWindow();
    }

    private void hideInfoWindow() {
        if (mActiveInfoWindow != null) mActiveInfoWindow.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent; the map view is added to it at index 0 below,
        // so it is drawn beneath the layout's own children such as the info panel.
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_location_map, null);
        // Registers this fragment's onMapReady, which draws the markers and moves the camera if a
        // location is already known.
        getMapAsync(this);
        // A separate ready callback attaches the click listeners, because the GoogleMap instance
        // is only available here.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Setup callbacks
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latlng) {
                        // If there is an active info wnidow, close it, and reset the icon to non-active.
                        if (mActiveMarker != null && mActiveInfoWindow != null) {
                            // Finds the active marker's item through its stored index; the switch
                            // restores the inactive icon only for spot and POI items, and other
                            // types keep their current icon.
                            Content activeContentItem = mContentItems.get(mMarkers.get(mActiveMarker));
                            switch (activeContentItem.getType()) {
                                case Content.TYPE_SPOT:
                                    mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot));
                                    break;
                                case Content.TYPE_POI:
                                    mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi));
                                    break;
                            }
                            mActiveMarker = null;
                            mActiveInfoWindow.setVisibility(View.GONE);
                        }
                    }
                });
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // Looked up on every tap from the inflated layout, which also assigns the
                        // panel that hideInfoWindow and the map click handler later use.
                        mActiveInfoWindow = (LinearLayout) view.findViewById(R.id.location_info_wrapper);

                        // Get the marker's content item
                        final Content content = mContentItems.get(mMarkers.get(marker));

                        // Markers are compared by id: tapping the active marker again toggles it
                        // off, while tapping any other marker moves the selection to it.
                        if (mActiveMarker != null && mActiveMarker.getId().equals(marker.getId())) {
                            // If this marker was active, then hide the info window and set the marker back to inactive.
                            // Reset the marker icon.
                            switch (content.getType()) {
                                case Content.TYPE_SPOT:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot));
                                    break;
                                case Content.TYPE_POI:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi));
                                    break;
                            }

                            // Close the info window.
                            hideInfoWindow();
                            mActiveMarker = null;
                        } else {
                            // If the marker was not active, then show the info window

                            // Close the currently active marker first, if there is one.
                            if (mActiveMarker != null) {
                                // Restores the previously active marker's inactive icon before the
                                // selection moves, so at most one marker shows an active icon.
                                Content activeContentItem = mContentItems.get(mMarkers.get(mActiveMarker));
                                switch (activeContentItem.getType()) {
                                    case Content.TYPE_SPOT:
                                        mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot));
                                        break;
                                    case Content.TYPE_POI:
                                        mActiveMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi));
                                        break;
                                }
                            }

                            // Set this marker as active.
                            mActiveMarker = marker;

                            // Set this marker's active icon.
                            switch (content.getType()) {
                                case Content.TYPE_SPOT:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_spot_active));
                                    break;
                                case Content.TYPE_POI:
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_poi_active));
                                    break;
                            }

                            // Load the markers thumbnail.
                            ImageView thumbnail = (ImageView) view.findViewById(R.id.location_thumbnail);
                            // Starts the content manager's image task with the item, its image URL
                            // and the thumbnail view, at a size of 150 by 150.
                            mContentManager.new GetImageForImageViewTask(getActivity(), content, content.getImageUrl(), false, thumbnail, 150, 150).execute();

                            // Title
                            TextView title = (TextView) view.findViewById(R.id.location_title);
                            title.setText(content.getTitle());

                            // Type
                            TextView type = (TextView) view.findViewById(R.id.location_type);
                            // Spot items are labelled with the place_of_interest string and POI
                            // items with the hystorical_event string; other types leave the
                            // previous label in place.
                            switch (content.getType()) {
                                case Content.TYPE_SPOT:
                                    type.setText(getString(R.string.place_of_interest));
                                    break;
                                case Content.TYPE_POI:
                                    type.setText(getString(R.string.hystorical_event));
                                    break;
                            }

                            // Distance
                            TextView distance = (TextView) view.findViewById(R.id.location_distance);
                            // Distance is measured from mLocation, the point set by
                            // updateLocation, and not from the marker that was tapped.
                            distance.setText(content.getDistanceFormatted(mLocation.latitude, mLocation.longitude));

                            // Make info window visible
                            mActiveInfoWindow.setVisibility(View.VISIBLE);

                            // Detail on click
                            mActiveInfoWindow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (content.getType()) {
                                        case Content.TYPE_SPOT:
                                            Intent spotDetailIntent = new Intent(getActivity(), SpotDetailActivity.class);
                                            // The whole item is passed under the "content" key,
                                            // which SpotDetailActivity and PoiDetailActivity read
                                            // back.
                                            spotDetailIntent.putExtra("content", content);
                                            startActivity(spotDetailIntent);
                                            break;
                                        case Content.TYPE_POI:
                                            Intent poiDetailIntent = new Intent(getActivity(), PoiDetailActivity.class);
                                            poiDetailIntent.putExtra("content", content);
                                            startActivity(poiDetailIntent);
                                            break;
                                    }
                                }
                            });
                        }

                        // Returning true consumes the tap, so the map neither centres on the
                        // marker nor opens its built-in info window, and the custom panel is used
                        // instead.
                        return true;
                    }
                });
            }
        });

        // Index 0 puts the map below the panel and the other views that are already in the layout.
        view.addView(mapView, 0);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView; marker taps depend on it, and those can only
        // arrive after the listeners have been registered.
        mContentManager = new ContentManager();
    }

    /**
     * Jumps to mLocation at zoom level 10 without animation; mLocation must be set before the
     * ready callback runs.
     */
    public void moveToLocation() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mLocation)
                        .zoom(10.f)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                googleMap.moveCamera(cameraUpdate);
            }
        });
    }

    /**
     * Must run only when the map is ready, because it uses getMap(). Each call first removes the
     * old markers and their index, so the map holds one marker per item.
     */
    public void renderMarkers() {
        getMap().clear();
        mMarkers.clear();
        // The old active marker was removed by clear, so the selection and the panel are reset
        // together with it.
        mActiveMarker = null;
        hideInfoWindow();
        // Put markers on map
        for (int i = 0; i < mContentItems.size(); i++) {
            Content content = mContentItems.get(i);

            LatLng latlng = new LatLng(content.getLatitude(), content.getLongitude());

            // Type 20 uses the spot marker, type 21 the point of interest marker
            BitmapDescriptor icon = null;
            switch (content.getType()) {
                case Content.TYPE_SPOT:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.mark_spot);
                    break;
                case Content.TYPE_POI:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.mark_poi);
                    break;
            }

            // Each marker takes its item's title and position, plus the icon picked for its type.
            Marker marker = getMap().addMarker(new MarkerOptions()
                    .position(latlng)
                    .title(content.getTitle())
                    .icon(icon));

            // Stores the list index i, which is how the click handlers find the item behind a
            // marker.
            mMarkers.put(marker, i);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Markers are drawn for whatever list is set, even an empty one; the camera moves only
        // once a location is known, since moveToLocation needs a target.
        renderMarkers();
        if (mLocation != null) {
            moveToLocation();
        }
    }
}
