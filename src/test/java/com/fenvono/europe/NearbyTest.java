package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.text.Spanned;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.Image;
import com.fenvono.europe.location.GoogleStaticMapManager;
import com.fenvono.europe.ui.views.TypefaceSpan;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearbyTest.Places.class)
public class NearbyTest {

    @Before
    public void loadList() throws Exception {
        Places.PLACES.clear();
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listIsSortedByDistanceWithBigFirstRowAndTapOpensDetail() {
        Activity nearby = nearby();
        assertEquals(Arrays.asList("Café on the Waalkade", "Market square", "Valkhof viewpoint",
                "Waal road bridge", "River crossing point", "Liberation museum"), titles(nearby));
        ListView list = list(nearby);
        View first = list.getChildAt(0);
        assertEquals("Café on the Waalkade", text(first, R.id.location_title));
        assertTrue(first.getHeight() > list.getChildAt(1).getHeight());

        list.performItemClick(first, 0, 2003);
        assertOpened(nearby, SpotDetailActivity.class, 2003);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertOpened(nearby, PoiDetailActivity.class, 2103);
    }

    @Test
    public void mapShowsMarkersAndInfoWindow() {
        Activity nearby = nearby();
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_map_fragment));
        AppTestSupport.waitFor(() -> nearby.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof LocationMapFragment);
        LocationMapFragment fragment = (LocationMapFragment) nearby.getFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap map = fragment.getMap();
        // Each item has a marker at its place (the app draws the set twice: see the report).
        Set<String> placed = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            placed.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        assertEquals(new HashSet<>(Arrays.asList("Café on the Waalkade 51.8452,5.8575", "Market square 51.838,5.848",
                "Valkhof viewpoint 51.848,5.87", "Waal road bridge 51.852,5.867", "River crossing point 51.854,5.83",
                "Liberation museum 51.82,5.89")), placed);

        Marker market = map.getMarkers().get(1);
        assertTrue(map.clickMarker(market));
        View window = fragment.getView().findViewById(R.id.location_info_wrapper);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Market square", text(window, R.id.location_title));
        assertEquals(R.drawable.mark_poi_active, market.getIcon().getResourceId());
        window.performClick();
        assertOpened(nearby, PoiDetailActivity.class, 2103);

        map.clickMap(new LatLng(51.9, 5.9));
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(R.drawable.mark_poi, market.getIcon().getResourceId());
    }

    @Test
    public void otherLocationIsSearchedPickedAndKeptOverLaterFixes() {
        Places.add("Hunnerberg", 51.8201, 5.8899);
        Places.add("Waalkade 5", 51.8453, 5.8574);
        grantLocation();
        Activity nearby = nearby();
        nearby.findViewById(R.id.location_search_query).performClick();
        Intent request = shadowOf(nearby).getNextStartedActivityForResult().intent;
        Activity search = Robolectric.buildActivity(LocationSearchActivity.class, request).setup().get();
        assertTrue(((Spanned) search.getActionBar().getTitle()).getSpans(0, 1, TypefaceSpan.class).length == 1);

        ((TextView) search.findViewById(R.id.location_search_query)).setText("Hunner");
        ListView places = search.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> places.getChildCount() == 1);
        assertEquals("Hunnerberg, Nijmegen, Netherlands", text(places.getChildAt(0), R.id.location_title));
        places.performItemClick(places.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());

        shadowOf(nearby).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        AppTestSupport.waitFor(() -> titles(nearby).get(0).equals("Liberation museum"));
        TextView title = nearby.findViewById(R.id.location_search_query);
        assertEquals("Hunnerberg, Nijmegen, Netherlands", title.getText().toString());

        // A fix still reaches the activity (the sidebar shows its address) but moves nothing.
        fix(51.8453, 5.8574);
        TextView sidebar = nearby.findViewById(R.id.sidebar_user_location);
        settle();
        assertEquals("Waalkade 5", sidebar.getText().toString());
        assertEquals("Hunnerberg, Nijmegen, Netherlands", title.getText().toString());
        assertEquals("Liberation museum", titles(nearby).get(0));
    }

    @Test
    public void fixAfterPermissionReloadsNearbyContentAndAddress() {
        Places.add("Hunnerberg", 51.8201, 5.8899);
        Activity nearby = nearby();
        AppTestSupport.waitFor(() -> shadowOf(nearby).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(nearby).getLastRequestedPermission().requestCode);
        grantLocation();
        nearby.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        fix(51.8201, 5.8899);
        AppTestSupport.waitFor(() -> titles(nearby).get(0).equals("Liberation museum"));
        TextView address = nearby.findViewById(R.id.location_search_query);
        AppTestSupport.waitFor(() -> address.getText().toString().equals("Hunnerberg"));
        assertEquals("Hunnerberg", ((TextView) nearby.findViewById(R.id.sidebar_user_location)).getText().toString());
    }

    @Test
    public void selectedRowsAreDownloadedWithTheirDependents() {
        Activity nearby = nearby();
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_mode_download));
        ListView list = list(nearby);
        View decor = nearby.getWindow().getDecorView();
        AppTestSupport.waitFor(() -> shows(decor, "0 selected"));
        list.performItemClick(list.getChildAt(0), 0, 2003);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertTrue(shows(decor, "1 selected"));
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertTrue(shows(decor, "2 selected"));
        View modeBar = decor.findViewById(Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
        modeBar.findViewById(R.id.action_mode_download).performClick();
        AppTestSupport.waitFor(() -> !shows(decor, "2 selected") && ShadowProgressDialog.getLatestDialog() != null
                && !ShadowProgressDialog.getLatestDialog().isShowing());

        CacheManager cache = new CacheManager();
        Set<Long> saved = new HashSet<>();
        String photo = null;
        for (Content item : cache.getPersistentContent(nearby)) {
            saved.add(item.getId());
        }
        for (Content item : cache.getRelatedContent(nearby, 2103, true)) {
            saved.add(item.getId());
            if (item.getType() == Content.TYPE_IMAGE) {
                photo = ((Image) cache.getContentItem(nearby, item, true)).getUrl();
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(2003L, 2103L, 1203L, 2204L, 3005L)), saved);
        Content market = (Content) list.getItemAtPosition(1);
        CacheFileManager files = new CacheFileManager();
        for (String url : Arrays.asList(market.getImageUrl(), photo,
                GoogleStaticMapManager.getMapUrl(market.getLatitude(), market.getLongitude(), "en"))) {
            assertNotNull(url, files.getCacheFileName(nearby, url, true));
        }
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.is_downloaded).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.is_downloaded).getVisibility());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void settle() {
        // Waits until the background tasks started so far have finished (they run one at a time).
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        AppTestSupport.waitFor(() -> done[0]);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Geocoder of the host: answers names and coordinates from a list of places. (Robolectric's
     * ShadowGeocoder keeps its answers per Geocoder, and the app makes its own.)
     */
    @Implements(Geocoder.class)
    public static class Places {
        private static final List<Address> PLACES = new CopyOnWriteArrayList<>();

        static void add(String street, double latitude, double longitude) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, street);
            address.setLocality("Nijmegen");
            address.setCountryName("Netherlands");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            PLACES.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                if (Math.abs(place.getLatitude() - latitude) + Math.abs(place.getLongitude() - longitude) < 0.001) {
                    found.add(place);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                if (place.getAddressLine(0).startsWith(name)) {
                    found.add(place);
                }
            }
            return found;
        }
    }

    private static void assertOpened(Activity from, Class<?> type, long id) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(id, ((Content) intent.getSerializableExtra("content")).getId());
    }

    private static Activity nearby() {
        Activity nearby = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AppTestSupport.waitFor(() -> list(nearby) != null && list(nearby).getChildCount() > 1);
        return nearby;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.add(((Content) list(activity).getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
