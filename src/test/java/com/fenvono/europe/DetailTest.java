/*
 * Robolectric UI tests of the story, spot, historical-place and biography detail screens, each
 * opened with a Content extra through AppTestSupport.startLoaded. Field values, related-content
 * groups and the enabled state of the map, photos, videos and audio actions are read from the
 * header row and groups of the poi_related_list expandable list. Other tests check row recycling
 * and child-click navigation, share intents, download for offline use, and the difference between
 * an item the server doesn't know and an unreachable server. Before each test, setUp grants
 * location and loads the content list.
 */
package com.fenvono.europe;

import static com.fenvono.europe.AppTestSupport.grantLocation;
import static com.fenvono.europe.AppTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.favorite.FavoriteManager;
import com.fenvono.europe.persistent.PersistentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Location is granted before any screen opens, and the content list is loaded so headers
        // can be looked up by id.
        grantLocation();
        AppTestSupport.loadContentList(mContext);
    }

    @Test
    public void storyDetailShowsDatesRelatedGroupsAndActions() {
        // Flags 2102 as favourite and downloaded before opening, so its related row shows both
        // marks.
        Content crossing = item(Content.TYPE_POI, 2102);
        FavoriteManager.flagContentFavorite(mContext, crossing, true);
        PersistentManager.flagContentPersistent(mContext, crossing, true);
        Activity story = open(StoryDetailActivity.class, item(Content.TYPE_STORY, 1001));
        assertEquals("Crossing the Waal", text(story, R.id.story_title));
        assertEquals("17 September 1944 / 20 September 1944", text(story, R.id.story_date));
        assertTrue(text(story, R.id.story_description).startsWith("On 17 September 1944"));
        // Groups appear in this order, each expanded, with children in the listed order.
        assertGroups(story, "Places of interest: Valkhof viewpoint",
                "Historical locations: River crossing point, Waal road bridge",
                "Biographies: Johanna de Vries, Thomas Reed");
        // The four flags are map, photos, videos and audio; the story enables all four.
        assertActions(story, true, true, true, true);

        ExpandableListView list = story.findViewById(R.id.poi_related_list);
        // The crossing's row, recycled for the bridge, drops its favourite and downloaded marks.
        View recycled = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.is_downloaded).getVisibility());
        // Binding the same row to the bridge (group 1, child 1) must hide both marks, so the
        // adapter has to reset them on every bind.
        list.getExpandableListAdapter().getChildView(1, 1, true, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.is_favorite).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.is_downloaded).getVisibility());
        // Clicks the bridge through its flat list position; follow returns the screen started
        // next, which must be the place screen for 2101.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        Activity place = AppTestSupport.follow(story);
        assertTrue(place instanceof PoiDetailActivity);
        assertEquals(2101, ((Content) place.getIntent().getSerializableExtra("content")).getId());
    }

    @Test
    public void spotDetailShowsTheRowsItHasAndHidesTheOthers() {
        Activity museum = open(SpotDetailActivity.class, item(Content.TYPE_SPOT, 2002));
        assertEquals("Liberation museum", text(museum, R.id.story_title));
        assertEquals("Café and shop; the building is accessible by wheelchair.", text(museum, R.id.story_tourist_description));
        assertEquals("Museumweg 1, Nijmegen", text(museum, R.id.address_text_view));
        assertEquals("Tue–Sun 10:00–17:00", text(museum, R.id.opening_hours_text_view));
        assertEquals("+31 24 000 1944", text(museum, R.id.phone_text_view));
        assertEquals("https://museum.example/", text(museum, R.id.website_text_view));
        assertGroups(museum, "Places of interest: Valkhof viewpoint", "Biographies: Thomas Reed");
        assertActions(museum, true, true, false, false);

        Activity cafe = open(SpotDetailActivity.class, item(Content.TYPE_SPOT, 2003));
        assertEquals("+31 24 000 1945", text(cafe, R.id.phone_text_view));
        // The café has only a phone number, so only its wrapper shows and the other four are gone.
        assertEquals(View.VISIBLE, header(cafe, R.id.phone_wrapper).getVisibility());
        for (int id : new int[] { R.id.tourist_wrapper, R.id.address_wrapper, R.id.opening_hours_wrapper, R.id.website_wrapper }) {
            assertEquals(View.GONE, header(cafe, id).getVisibility());
        }
        // A spot with no images disables photos while keeping map.
        assertActions(cafe, true, false, false, false);
    }

    @Test
    public void historicalPlaceDetailShowsEventsKeywordsAndTouristInformation() {
        Activity bridge = open(PoiDetailActivity.class, item(Content.TYPE_POI, 2101));
        ViewGroup events = (ViewGroup) header(bridge, R.id.events);
        // Events are added to the header after opening, so the test polls until both event rows
        // exist.
        AppTestSupport.waitFor(() -> events.getChildCount() == 2);
        // The first event names the screen; later ones get their own title.
        assertEquals("The bridge is taken", text(bridge, R.id.poi_title));
        assertEquals("20 September 1944", ((TextView) events.getChildAt(0).findViewById(R.id.event_start_date)).getText().toString());
        assertEquals("Under fire", ((TextView) events.getChildAt(1).findViewById(R.id.event_title)).getText().toString());
        assertEquals("02 October 1944", ((TextView) events.getChildAt(1).findViewById(R.id.event_start_date)).getText().toString());

        ViewGroup keywords = (ViewGroup) header(bridge, R.id.keywords);
        assertEquals(2, keywords.getChildCount());
        assertEquals("Bridges", ((TextView) keywords.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("Market Garden", ((TextView) keywords.getChildAt(1).findViewById(R.id.label)).getText().toString());
        assertEquals("A footpath crosses the bridge on both sides.", text(bridge, R.id.poi_tourist_information_description));
        // A place with no related entries has no groups at all.
        assertGroups(bridge);
        assertActions(bridge, true, true, false, false);
    }

    @Test
    public void biographyDetailShowsLifeDatesAndRelated() {
        Activity johanna = open(BiographyDetailActivity.class, item(Content.TYPE_BIO, 1101));
        assertEquals("Johanna de Vries", text(johanna, R.id.bio_title));
        assertEquals("02 July 1921", text(johanna, R.id.bio_born));
        assertEquals("30 November 1998", text(johanna, R.id.bio_died));
        assertGroups(johanna, "Places of interest: Valkhof viewpoint", "Biographies: Thomas Reed");
        assertActions(johanna, false, true, false, false);

        Activity hendrik = open(BiographyDetailActivity.class, item(Content.TYPE_BIO, 1103));
        // With no birth date the whole born row is hidden, while the death date still shows.
        assertEquals(View.GONE, header(hendrik, R.id.born_view).getVisibility());
        assertEquals("19 January 1982", text(hendrik, R.id.bio_died));
    }

    @Test
    public void shareSendsTheShareUrlAndDownloadSavesForOffline() {
        // Each row holds the screen class, the item to open and the share URL expected for it.
        Object[][] details = {
                { StoryDetailActivity.class, item(Content.TYPE_STORY, 1001), "https://www.fenvono.example/en/stories/1001" },
                { SpotDetailActivity.class, item(Content.TYPE_SPOT, 2001), "https://www.fenvono.example/en/spots/2001" },
                { PoiDetailActivity.class, item(Content.TYPE_POI, 2101), "https://www.fenvono.example/en/places/2101" },
                { BiographyDetailActivity.class, item(Content.TYPE_BIO, 1101), "https://www.fenvono.example/en/biographies/1101" } };
        for (Object[] detail : details) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<? extends DetailActivity>) detail[0], (Content) detail[1]);
            // Share starts a chooser wrapping an ACTION_SEND intent whose text is the item's share
            // URL.
            shadowOf(activity).clickMenuItem(R.id.action_mode_share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(detail[2], send.getStringExtra(Intent.EXTRA_TEXT));
        }

        Content spot = item(Content.TYPE_SPOT, 2002);
        Activity museum = open(SpotDetailActivity.class, spot);
        // Before download the spot is not persistent; afterwards a fresh lookup reads the flag,
        // and the image is cached.
        assertFalse(spot.isPersistent());
        shadowOf(museum).clickMenuItem(R.id.action_mode_download);
        // The download shows a dialog; waiting until it closes ensures saving has finished.
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(item(Content.TYPE_SPOT, 2002).isPersistent());
        assertNotNull(new CacheFileManager().getCacheFileName(mContext, spot.getImageUrl(), true));
    }

    @Test
    public void unknownItemIsNotAvailableAndUnreachableServerANetworkError() {
        // An id the server doesn't know shows notAvailable and keeps networkError hidden.
        Activity unknown = open(SpotDetailActivity.class, new Content(2999, Content.TYPE_SPOT, 1, "en", "Nowhere"));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.notAvailable).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.networkError).getVisibility());

        // Port 1 on loopback refuses connections, so loading fails with a network error instead of
        // not found.
        System.setProperty("europe.content.url", "http://127.0.0.1:1/api/outputapi/");
        Activity offline = open(SpotDetailActivity.class, item(Content.TYPE_SPOT, 2002));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.networkError).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.notAvailable).getVisibility());
    }

    private Activity open(Class<? extends DetailActivity> type, Content content) {
        // The item goes in the "content" extra, which the screens read back with
        // getSerializableExtra.
        return AppTestSupport.startLoaded(new Intent(mContext, type).putExtra("content", content));
    }

    private static View header(Activity activity, int id) {
        ExpandableListView list = activity.findViewById(R.id.poi_related_list);
        // Position 0 of the flat adapter is the header row; passing no convert view builds a fresh
        // view from current data.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) header(activity, id)).getText().toString();
    }

    /**
     * Checks that the group count matches and that every group is expanded. Each group is rendered
     * as "Title: child, child", so calling with no groups asserts that none exist.
     */
    private static void assertGroups(Activity activity, String... groups) {
        ExpandableListView list = activity.findViewById(R.id.poi_related_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(groups.length, adapter.getGroupCount());
        for (int g = 0; g < groups.length; g++) {
            assertTrue(list.isGroupExpanded(g));
            StringBuilder shown = new StringBuilder(((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.related_section_title)).getText() + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.append(c == 0 ? " " : ", ").append(((Content) adapter.getChild(g, c)).getTitle());
            }
            assertEquals(groups[g], shown.toString());
        }
    }

    /**
     * Compares the enabled state of the four header actions with the expected flags, in the order
     * map, photos, videos, audio.
     */
    private static void assertActions(Activity activity, boolean map, boolean photos, boolean videos, boolean audio) {
        assertEquals(map, header(activity, R.id.action_map).isEnabled());
        assertEquals(photos, header(activity, R.id.action_photos).isEnabled());
        assertEquals(videos, header(activity, R.id.action_videos).isEnabled());
        assertEquals(audio, header(activity, R.id.action_audio).isEnabled());
    }
}
