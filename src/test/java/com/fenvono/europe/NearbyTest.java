/*
 * Tests the nearby screen: its list sorted by distance, its map fragment with markers and an info
 * window, and its multi-select download mode. The nearby helper builds LocationActivity and waits
 * for at least two list rows. nearby, list, titles and text are static so that NearbyLocationTest
 * can reuse them, and that class's fix simulates a location to reorder the items. loadList loads
 * the content list before each test.
 */
package com.fenvono.europe;

import static com.fenvono.europe.NearbyLocationTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.Image;
import com.fenvono.europe.location.GoogleStaticMapManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    @Before
    public void loadList() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listIsSortedByDistanceWithBigFirstRowAndTapOpensDetail() {
        Activity nearby = nearby();
        // The expected order is nearest first, and the first row is drawn taller than the rows
        // below it.
        assertEquals(Arrays.asList("Café on the Waalkade", "Market square", "Valkhof viewpoint",
                "Waal road bridge", "River crossing point", "Liberation museum"), titles(nearby));
        ListView list = list(nearby);
        View first = list.getChildAt(0);
        assertEquals("Café on the Waalkade", text(first, R.id.location_title));
        assertTrue(first.getHeight() > list.getChildAt(1).getHeight());

        // A spot row opens SpotDetailActivity and a point-of-interest row opens PoiDetailActivity,
        // each with the row's item as the content extra.
        list.performItemClick(first, 0, 2003);
        assertOpened(nearby, SpotDetailActivity.class, 2003);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertOpened(nearby, PoiDetailActivity.class, 2103);
    }

    @Test
    public void mapShowsMarkersAndInfoWindow() {
        AppTestSupport.grantLocation();
        Activity nearby = nearby();
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_map_fragment));
        // The map menu item swaps content_frame for a LocationMapFragment, and that can land
        // later, so the test waits before reading it.
        AppTestSupport.waitFor(() -> nearby.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof LocationMapFragment);
        LocationMapFragment fragment = (LocationMapFragment) nearby.getFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap map = fragment.getMap();
        // placed lists the markers in marker order, and that order matches the list order shown
        // above.
        assertEquals(Arrays.asList("Café on the Waalkade 51.8452,5.8575", "Market square 51.838,5.848",
                "Valkhof viewpoint 51.848,5.87", "Waal road bridge 51.852,5.867", "River crossing point 51.854,5.83",
                "Liberation museum 51.82,5.89"), placed(map));

        // A fix by the museum reorders the items while the map is shown: one marker per item stays.
        fix(51.8201, 5.8899);
        AppTestSupport.waitFor(() -> placed(map).get(0).startsWith("Liberation museum"));
        // Still six markers after the reorder, so reloading the items replaces markers instead of
        // adding new ones.
        assertEquals(6, map.getMarkers().size());

        // The index in placed equals the index in getMarkers, because both walk the same marker
        // list.
        Marker market = map.getMarkers().get(placed(map).indexOf("Market square 51.838,5.848"));
        // The click is consumed, the info window shows the market, and the marker's icon switches
        // to mark_poi_active.
        assertTrue(map.clickMarker(market));
        View window = fragment.getView().findViewById(R.id.location_info_wrapper);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Market square", text(window, R.id.location_title));
        assertEquals(R.drawable.mark_poi_active, market.getIcon().getResourceId());
        // Tapping the info window opens the detail of the selected marker's item, 2103.
        window.performClick();
        assertOpened(nearby, PoiDetailActivity.class, 2103);

        // A tap on empty map hides the window and resets the marker icon to mark_poi.
        map.clickMap(new LatLng(51.9, 5.9));
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(R.drawable.mark_poi, market.getIcon().getResourceId());

        // A reload that finds no list clears the map while a marker is selected; a tap on the map then is harmless.
        map.clickMarker(market);
        fragment.clearContentItems();
        map.clickMap(new LatLng(51.9, 5.9));
        assertEquals(View.GONE, window.getVisibility());
    }

    /**
     * Builds "title lat,lng" strings using Java's double formatting, for example "Market square
     * 51.838,5.848".
     */
    private static List<String> placed(GoogleMap map) {
        List<String> placed = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            placed.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        return placed;
    }

    @Test
    public void selectedRowsAreDownloadedWithTheirDependents() {
        AppTestSupport.grantLocation();
        Activity nearby = nearby();
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_mode_download));
        ListView list = list(nearby);
        View decor = nearby.getWindow().getDecorView();
        AppTestSupport.waitFor(() -> shows(decor, "0 selected"));
        // In download mode each click toggles a row: clicking row 0 and then row 1 three times
        // moves the count 1, 2, 1, 2.
        list.performItemClick(list.getChildAt(0), 0, 2003);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertTrue(shows(decor, "1 selected"));
        list.performItemClick(list.getChildAt(1), 1, 2103);
        assertTrue(shows(decor, "2 selected"));
        // The action mode bar is found by the platform id action_context_bar, and its download
        // button starts the download.
        View modeBar = decor.findViewById(Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
        modeBar.findViewById(R.id.action_mode_download).performClick();
        // The download is done once the selection label is gone and a progress dialog has appeared
        // and closed.
        AppTestSupport.waitFor(() -> !shows(decor, "2 selected") && ShadowProgressDialog.getLatestDialog() != null
                && !ShadowProgressDialog.getLatestDialog().isShowing());

        CacheManager cache = new CacheManager();
        Set<Long> saved = new HashSet<>();
        String photo = null;
        // Collects the ids of all persistent items and of item 2103's related items, and takes the
        // photo URL from the related image.
        for (Content item : cache.getPersistentContent(nearby)) {
            saved.add(item.getId());
        }
        for (Content item : cache.getRelatedContent(nearby, 2103, true)) {
            saved.add(item.getId());
            if (item.getType() == Content.TYPE_IMAGE) {
                photo = ((Image) cache.getContentItem(nearby, item, true)).getUrl();
            }
        }
        // 2003 and 2103 were selected; 1203, 2204 and 3005 are dependents saved along with them.
        assertEquals(new HashSet<>(Arrays.asList(2003L, 2103L, 1203L, 2204L, 3005L)), saved);
        Content market = (Content) list.getItemAtPosition(1);
        CacheFileManager files = new CacheFileManager();
        // Each of these URLs must have a cached file: the market's image, the related photo, and
        // the static map at the market's coordinates in English.
        for (String url : Arrays.asList(market.getImageUrl(), photo,
                GoogleStaticMapManager.getMapUrl(market.getLatitude(), market.getLongitude(), "en"))) {
            assertNotNull(url, files.getCacheFileName(nearby, url, true));
        }
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.is_downloaded).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.is_downloaded).getVisibility());

        // A fix by the museum reorders the list while the museum is selected: no other row is marked.
        Dialog first = ShadowProgressDialog.getLatestDialog();
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_mode_download));
        AppTestSupport.waitFor(() -> shows(decor, "0 selected"));
        // Row 5 is the museum before the fix; getView builds the row even when it is off screen.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 2001);
        fix(51.8201, 5.8899);
        AppTestSupport.waitFor(() -> "Liberation museum".equals(((Content) list.getItemAtPosition(0)).getTitle()));
        modeBar.findViewById(R.id.action_mode_download).performClick();
        AppTestSupport.waitFor(() -> ShadowProgressDialog.getLatestDialog() != first
                && !ShadowProgressDialog.getLatestDialog().isShowing());
        // After the fix, position 5 holds the crossing point, and it must stay unsaved, which
        // shows that the selection follows the item and not its position.
        Content farthest = (Content) list.getItemAtPosition(5);
        assertEquals("River crossing point", farthest.getTitle());
        assertFalse(farthest.isPersistent());
    }

    /**
     * Searches the view tree depth first for a shown TextView whose text equals the given string
     * exactly.
     */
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

    /**
     * Takes the next started intent off the queue, then checks its activity class and the id of
     * its content extra.
     */
    private static void assertOpened(Activity from, Class<?> type, long id) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(id, ((Content) intent.getSerializableExtra("content")).getId());
    }

    static Activity nearby() {
        Activity nearby = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The list may not exist yet, so it is null-checked before the test waits for more than
        // one laid-out row.
        AppTestSupport.waitFor(() -> list(nearby) != null && list(nearby).getChildCount() > 1);
        return nearby;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.add(((Content) list(activity).getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
