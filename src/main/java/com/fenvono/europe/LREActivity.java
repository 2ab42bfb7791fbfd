/*
 * Base activity for the app's screens. It sets the action bar logo, builds the navigation drawer
 * and sidebar menu when a subclass calls setupDefaultUI, tracks activity start and stop, and keeps
 * an address in the sidebar's location entry. In onCreate it first geocodes the default
 * coordinates from string resources and then builds a Google Play services client; onStart
 * connects the client and onStop disconnects it. Once connected, onConnected checks the location
 * permissions and subscribes to updates. Each new fix runs RetrieveAddressTask, whose result
 * replaces the sidebar location label and is passed to onAddressRetrieved for subclasses.
 */
package com.fenvono.europe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.DownloadTaskInterface;
import com.fenvono.europe.ui.utils.LREToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This Activity can be used as a Base Activity to all activities of this app.
 * The purpose of it is to initialize tracking and actionbar menu handling.
 * IN ORDER TO WORK, EVERY ACTIVITY SHOULD IT A PARENT.
 */
public abstract class LREActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener {

    /**
     * Request code passed to startResolutionForResult when the location settings check needs the
     * user to change settings.
     */
    public static final int REQUEST_CHECK_SETTINGS = 100;

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;


    /**
     * Creates the client and the location request, then asks the settings API whether the device
     * settings satisfy that request. It is called from onCreate, so the client exists before
     * onStart connects it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


        mLocationRequest = new LocationRequest();
        // Updates are wanted every 30000 ms (30 s) at balanced power accuracy, but are accepted as
        // often as every 5000 ms (5 s).
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().setAlwaysShow(true)
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                // Only RESOLUTION_REQUIRED is acted on: it opens the system dialog for changing
                // location settings, and the answer comes back to onActivityResult with
                // REQUEST_CHECK_SETTINGS. Other codes need no action here, because onConnected
                // requests updates whatever this check returns.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(LREActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Saves a list of content items persistently on a worker thread while a progress dialog is
     * shown, then notifies the listener. Execute it with a single list; only params[0] is read.
     */
    protected class DownloadContentTask extends AsyncTask<ArrayList<Content>, Void, Void> {

        private DownloadTaskInterface mListener;
        private ProgressDialog mDialog;
        /**
         * Set on the worker thread when any item fails, and read in onPostExecute after every item
         * has been tried.
         */
        private boolean mFailed = false;

        public DownloadContentTask(DownloadTaskInterface listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = new ProgressDialog(LREActivity.this);
            mDialog.setMessage(getString(R.string.downloading));
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The listener is told the task is done even when some items failed; the failure shows
            // only as a toast.
            mDialog.dismiss();
            if (mFailed) {
                new LREToast(LREActivity.this, getString(R.string.error_downloading), Toast.LENGTH_SHORT).show();
            }
            mListener.onDownloadTaskDone();
        }

        @Override
        protected Void doInBackground(ArrayList<Content>... params) {
            ArrayList<Content> contentItems = params[0];
            // A failure on one item does not stop the loop, so the remaining items are still
            // saved. A new ContentManager is created for each item.
            for (int i = 0; i < contentItems.size(); i++) {
                ContentManager contentManager = new ContentManager();
                try {
                    contentManager.saveContentItemPersistent(LREActivity.this, contentItems.get(i));
                } catch (IOException e) {
                    e.printStackTrace();
                    mFailed = true;
                } catch (ContentManager.InvalidResponseCodeException e) {
                    e.printStackTrace();
                    mFailed = true;
                }
            }
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All results, including the one for REQUEST_CHECK_SETTINGS, are only passed on to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Customizes the action bar logo, looks up the address of the default
     * location and builds the Google API client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Customize action bar logo.
        if (getActionBar() != null) {
            getActionBar().setIcon(getResources().getDrawable(R.drawable.actionbar_logo));
        }

        // Geocodes the default coordinates, parsed from string resources, so the sidebar can show
        // an address before any location fix arrives. A non-numeric resource value makes
        // parseDouble throw NumberFormatException here.
        new RetrieveAddressTask().execute(Double.parseDouble(getString(R.string.default_latitude)),
                Double.parseDouble(getString(R.string.default_longitude)));

        // Initializing GPS stuff
        buildGoogleApiClient();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Always flush memory when an activity is paused.
        CacheFileManager.flushMemoryCache();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client is connected here and disconnected in onStop, matching the activity's visible
        // lifetime. onConnected follows once the connection is made.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();

        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle stays null until setupDefaultUI runs, so subclasses that never call it
        // skip drawer handling here, in onPostCreate and in onOptionsItemSelected.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    NavUtils.navigateUpFromSameTask(this);
                    handled = true;
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * This activity will set the action bar title.
     *
     * @param title The Title to be set.
     */
    public void setActionBarTitle(String title) {
        // Replaces the standard title with a custom view and hides the built-in title, setting the
        // custom view again on every call. The activity must have an action bar.
        getActionBar().setCustomView(R.layout.view_action_bar_title);
        TextView actionBarTitle = (TextView) getActionBar().getCustomView()
                .findViewById(R.id.action_bar_title);
        actionBarTitle.setText(title);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Initializes the navigation drawer, the action bar and the sidebar menu buttons.
     */
    protected void setupDefaultUI() {

        // The layout must contain drawer_layout and all eight sidebar views looked up below, so
        // call this after setContentView.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The overridden drawer callbacks only delegate to the toggle.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Padding is applied only when a view with the home id is found.
        ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
        if (homeIcon != null) {
            homeIcon.setPadding(7, 0, 7, 0);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // All eight sidebar entries share menuClickListener, which dispatches on the view id.
        findViewById(R.id.sidebar_search).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_user_location).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_story).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_spot).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_point_of_interest).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_biography).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_available_offline).setOnClickListener(menuClickListener);
        findViewById(R.id.sidebar_about_app).setOnClickListener(menuClickListener);
    }

    /**
     * Handles clicks on the sidebar menu items by starting the activity that
     * belongs to the clicked item.
     */
    protected View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each known id opens its activity on top of the current one without finishing it;
            // other ids are ignored.
            switch (view.getId()) {
                case R.id.sidebar_search: {
                    Intent intent = new Intent(LREActivity.this, SearchActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_user_location: {
                    Intent intent = new Intent(LREActivity.this, LocationActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_story: {
                    Intent intent = new Intent(LREActivity.this, StoryActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_point_of_interest: {
                    Intent intent = new Intent(LREActivity.this, PointsOfInterestActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_spot: {
                    Intent intent = new Intent(LREActivity.this, SpotActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_biography: {
                    Intent intent = new Intent(LREActivity.this, BiographyActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_available_offline: {
                    Intent intent = new Intent(LREActivity.this, OfflineActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.sidebar_about_app: {
                    Intent intent = new Intent(LREActivity.this, AboutAppActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Turns a latitude and a longitude into the first address line of the best match. Pass
     * latitude first, then longitude; only those two params are read.
     */
    protected class RetrieveAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            Geocoder geocoder = new Geocoder(LREActivity.this, Locale.getDefault());
            try {
                // At most one result is requested. An empty list, a geocoder failure or a null
                // first line all lead to a null result, because get(0) on an empty list throws and
                // every exception is caught.
                List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 1);
                Address address = addressList.get(0);
                if (address.getAddressLine(0) != null) {
                    return address.getAddressLine(0);
                }
            } catch (Exception e) {
                // Do nothing. Null will be returned.
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty result leaves the sidebar label unchanged and skips the subclass
            // hook. The label lookup returns null when the current layout has no sidebar location
            // entry.
            if (result != null && result.length() > 0) {
                Button locMenuItem = (Button) findViewById(R.id.sidebar_user_location);
                if (locMenuItem != null) {
                    locMenuItem.setText(result);
                }
                onAddressRetrieved(result);
            }
        }
    }

    /**
     * Any derived class should override this classes so it is noticed when an address is retrieved
     * from coordinates.
     * @param address The first address line of the retrieved address.
     */
    protected void onAddressRetrieved(String address) {

    }

    @Override
    public void onConnected(Bundle bundle) {

        // On Android 6.0 and later, permissions are checked before subscribing: coarse first with
        // request code 1, then fine with code 2, one request at a time. Each request returns
        // early, and onRequestPermissionsResult subscribes if the permission is granted. Older
        // versions subscribe directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCoarseCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionFineCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCoarseCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            } else if (permissionFineCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                return;
            }
        }
        // Every fix is delivered to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix, about every 30 s under the request, starts a separate geocoding task, and the
        // results update the sidebar label in the order the tasks finish.
        new RetrieveAddressTask().execute(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles the two codes used by onConnected. A grant for either one subscribes to updates
        // with the same request.
        if (requestCode == 1 || requestCode == 2) {
            // The result arrays are empty when the request was cancelled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }
}
