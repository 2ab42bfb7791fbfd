/*
 * Tests how the nearby screen gets its origin, either from a searched place or from a location fix
 * after permission is granted. The Places shadow replaces Geocoder with lookups in the static
 * PLACES list. loadList clears that list before each test, and each test fills it with add. fix
 * simulates a location and runs the main looper, and settle waits for background tasks already
 * queued. nearby, titles and text are borrowed from NearbyTest.
 */
package com.fenvono.europe;

import static com.fenvono.europe.AppTestSupport.grantLocation;
import static com.fenvono.europe.NearbyTest.nearby;
import static com.fenvono.europe.NearbyTest.text;
import static com.fenvono.europe.NearbyTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.ui.views.TypefaceSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearbyLocationTest.Places.class)
public class NearbyLocationTest {

    @Before
    public void loadList() throws Exception {
        // PLACES is static, so without this clear the addresses from one test would stay for the
        // next.
        Places.PLACES.clear();
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
    }

    @Test
    public void otherLocationIsSearchedPickedAndKeptOverLaterFixes() {
        Places.add("Hunnerberg", 51.8201, 5.8899);
        Places.add("Waalkade 5", 51.8453, 5.8574);
        // Permission is granted before nearby() so the activity starts with location access.
        grantLocation();
        Activity nearby = nearby();
        nearby.findViewById(R.id.location_search_query).performClick();
        // The search screen is requested for a result, and the test builds it by hand from that
        // same intent.
        Intent request = shadowOf(nearby).getNextStartedActivityForResult().intent;
        Activity search = Robolectric.buildActivity(LocationSearchActivity.class, request).setup().get();
        // The action bar title must be Spanned, with exactly one TypefaceSpan covering its first
        // character.
        assertTrue(((Spanned) search.getActionBar().getTitle()).getSpans(0, 1, TypefaceSpan.class).length == 1);

        ((TextView) search.findViewById(R.id.location_search_query)).setText("Hunner");
        ListView places = search.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> places.getChildCount() == 1);
        assertEquals("Hunnerberg, Nijmegen, Netherlands", text(places.getChildAt(0), R.id.location_title));
        places.performItemClick(places.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());

        // Hands the search result back to the nearby screen, as if the search activity had
        // returned.
        shadowOf(nearby).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The museum at 51.82,5.89 is closest to Hunnerberg at 51.8201,5.8899, so it rises to the
        // top once the searched place becomes the origin.
        AppTestSupport.waitFor(() -> titles(nearby).get(0).equals("Liberation museum"));
        TextView title = nearby.findViewById(R.id.location_search_query);
        assertEquals("Hunnerberg, Nijmegen, Netherlands", title.getText().toString());

        // A fix still reaches the activity (the sidebar shows its address) but moves nothing.
        fix(51.8453, 5.8574);
        // Waits for the background work started by the fix, so the sidebar address has been looked
        // up before the assertions run.
        settle();
        assertEquals("Waalkade 5", ((TextView) nearby.findViewById(R.id.sidebar_user_location)).getText().toString());
        assertEquals("Hunnerberg, Nijmegen, Netherlands", title.getText().toString());
        assertEquals("Liberation museum", titles(nearby).get(0));
    }

    @Test
    public void fixAfterPermissionReloadsNearbyContentAndAddress() {
        Places.add("Hunnerberg", 51.8201, 5.8899);
        Activity nearby = nearby();
        // Without a grant, the activity requests permission with request code 1; the test then
        // grants it and replays the result with that code.
        AppTestSupport.waitFor(() -> shadowOf(nearby).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(nearby).getLastRequestedPermission().requestCode);
        grantLocation();
        nearby.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The fix lies exactly on Hunnerberg (difference 0 < 0.001), so reverse lookup returns it,
        // and the field shows only the address line.
        fix(51.8201, 5.8899);
        AppTestSupport.waitFor(() -> titles(nearby).get(0).equals("Liberation museum"));
        TextView address = nearby.findViewById(R.id.location_search_query);
        AppTestSupport.waitFor(() -> address.getText().toString().equals("Hunnerberg"));
        assertEquals("Hunnerberg", ((TextView) nearby.findViewById(R.id.sidebar_user_location)).getText().toString());
    }

    private static void settle() {
        // Waits until the background tasks started so far have finished (they run one at a time).
        boolean[] done = {false};
        // An empty task queued behind the earlier ones: since tasks run one at a time, its
        // onPostExecute runs only after they finish, and done is an array so the lambda can see
        // the change.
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

    /**
     * Builds a GPS location stamped with the current time, passes it to the shadow
     * LocationManager, and idles the main looper so listeners run before the call returns.
     */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Geocoder of the host: answers names and coordinates from a list of places. (Robolectric's
     * ShadowGeocoder keeps its answers per Geocoder, and the app makes its own.)
     */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * A copy-on-write list lets lookups from background threads iterate over it safely while a
         * test adds places.
         */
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
                // A place matches when the sum of its latitude and longitude differences is under
                // 0.001 degrees. For example, a query at 51.8453,5.8574 matches "Waalkade 5"
                // (difference 0) but not Hunnerberg (0.0252 + 0.0325). max is ignored.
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
                // A case-sensitive prefix match on the first address line; max and the four
                // bounding values are ignored.
                if (place.getAddressLine(0).startsWith(name)) {
                    found.add(place);
                }
            }
            return found;
        }
    }
}
