/*
 * Exercises the media and map screens that open from a content detail. The detail helper starts a
 * detail activity for an item with a persistent flag. The action helper clicks one button in the
 * first row of that detail's related list and follows the activity it starts. The tests cover the
 * photo gallery, the audio overview and player, the video list, and the map online and offline.
 * setUp grants location and loads the content list before each test, and every helper relies on
 * that.
 */
package com.fenvono.europe;

import static com.fenvono.europe.AppTestSupport.grantLocation;
import static com.fenvono.europe.AppTestSupport.item;
import static com.fenvono.europe.AppTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The Robolectric application, used to build intents and to reach the files directory and the
     * content store.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        grantLocation();
        AppTestSupport.loadContentList(mContext);
    }

    @Test
    public void galleryPagesPhotosWithInfoThatATapToggles() {
        Activity gallery = action(detail(StoryDetailActivity.class, Content.TYPE_STORY, 1001, false), R.id.action_photos);
        assertTrue(gallery instanceof GalleryActivity);
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        // The adapter and its pages arrive after the activity starts, and page returns null until
        // a child with that title exists, so the test waits for both before counting.
        AppTestSupport.waitFor(() -> pager.getAdapter() != null && page(pager, "Paratroopers landing") != null);
        assertEquals(2, pager.getAdapter().getCount());
        View page = page(pager, "Paratroopers landing");
        assertEquals("Parachutes over the fields south-east of the city.", text(page, R.id.photo_description));
        assertEquals("Photo: city archive (placeholder)", text(page, R.id.photo_copyright));
        // page only finds pages that are current children of the pager, so both titles being found
        // means both pages are attached.
        assertTrue(page(pager, "Boats on the river bank") != null);

        View info = page.findViewById(R.id.photo_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // Each tap on the photo toggles the info panel: visible, then gone, then visible again.
        page.findViewById(R.id.photo).performClick();
        assertEquals(View.GONE, info.getVisibility());
        page.findViewById(R.id.photo).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void audioOverviewOpensThePlayerWhichPlaysAndPausesTheSavedFile() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 5000 ms duration, so preparing any data source succeeds, and the
        // create listener records each shadow so the test can inspect the player the activity
        // builds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Offline, as from the saved list: the flag must reach the player through the overview.
        new ContentManager().saveContentItemPersistent(mContext, item(Content.TYPE_STORY, 1001));
        // The detail opens with persistent true, and the intent checks below show that the flag
        // passes through to the player.
        Activity overview = action(detail(StoryDetailActivity.class, Content.TYPE_STORY, 1001, true), R.id.action_audio);
        assertTrue(overview instanceof MediaOverviewActivity);
        ListView list = overview.findViewById(R.id.audio_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Eyewitness account", text(list.getAdapter().getView(0, null, list), R.id.audio_title));
        // The row click carries id 3101, and the started intent must hold that content id together
        // with persistent true.
        list.performItemClick(null, 0, 3101);
        Intent intent = shadowOf(overview).peekNextStartedActivity();
        assertEquals(3101, ((Content) intent.getSerializableExtra("content")).getId());
        assertTrue(intent.getBooleanExtra("persistent", false));

        Activity audio = AppTestSupport.follow(overview);
        TextView playPause = audio.findViewById(R.id.audio_play_pause);
        // The play/pause control is disabled at first and becomes enabled once the player is
        // ready, so the assertions wait for it.
        AppTestSupport.waitFor(playPause::isEnabled);
        assertEquals("Eyewitness account", text(audio.getWindow().getDecorView(), R.id.audio_title));
        ShadowMediaPlayer player = players.get(0);
        File played = null;
        // Finds the saved file whose path equals the player's data source (if several match, the
        // last one wins), then compares its bytes with the stub audio to show that the player uses
        // the local copy.
        for (File file : mContext.getFilesDir().listFiles()) {
            if (DataSource.toDataSource(file.getAbsolutePath()).equals(player.getDataSource())) {
                played = file;
            }
        }
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/media/audio1.ogg").toPath()), Files.readAllBytes(played.toPath()));
        // Play/pause toggles both state and label: "Play", then STARTED with "Pause", then PAUSED
        // with "Play" again.
        assertEquals("Play", playPause.getText().toString());
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Pause", playPause.getText().toString());
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals("Play", playPause.getText().toString());
    }

    @Test
    public void videoOverviewOpensTheYouTubeUrl() {
        Activity overview = action(detail(StoryDetailActivity.class, Content.TYPE_STORY, 1002, false), R.id.action_videos);
        // The video overview reuses the audio_list view id and row layout.
        ListView list = overview.findViewById(R.id.audio_list);
        assertEquals("Film: the city after the raid", text(list.getAdapter().getView(0, null, list), R.id.audio_title));
        list.performItemClick(null, 0, 3202);
        // The view intent can be started after background work, so the test waits with peek, which
        // leaves the intent queued for the getNextStartedActivity call below.
        AppTestSupport.waitFor(() -> shadowOf(overview).peekNextStartedActivity() != null);
        Intent view = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=Raid1944vid", view.getDataString());
    }

    @Test
    public void mapShowsMarkersHighlightsNavigatesAndCloses() {
        Activity storyMap = action(detail(StoryDetailActivity.class, Content.TYPE_STORY, 1001, false), R.id.action_map);
        GoogleMap map = map(storyMap);
        // Story 1001's map holds three markers, and the navigate button stays hidden on a story
        // map.
        AppTestSupport.waitFor(() -> map.getMarkers().size() == 3);
        assertEquals(View.GONE, storyMap.findViewById(R.id.navigate).getVisibility());
        Marker spot = marker(map, "Valkhof viewpoint");
        Marker place = marker(map, "Waal road bridge");
        // Clicking a marker swaps its icon for the active drawable, and clicking another marker
        // resets the first one: a spot goes from mark_spot to mark_spot_active, and a place
        // becomes mark_poi_active.
        assertEquals(R.drawable.mark_spot, spot.getIcon().getResourceId());
        map.clickMarker(spot);
        assertEquals(R.drawable.mark_spot_active, spot.getIcon().getResourceId());
        map.clickMarker(place);
        assertEquals(R.drawable.mark_poi_active, place.getIcon().getResourceId());
        assertEquals(R.drawable.mark_spot, spot.getIcon().getResourceId());

        // A spot map shows its single marker on a normal map, navigate starts a walking-directions
        // view intent to the spot at 51.848,5.87, and close_map finishes the activity.
        Activity spotMap = action(detail(SpotDetailActivity.class, Content.TYPE_SPOT, 2001, false), R.id.action_map);
        AppTestSupport.waitFor(() -> map(spotMap).getMarkers().size() == 1);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(spotMap).getMapType());
        spotMap.findViewById(R.id.navigate).performClick();
        Intent directions = shadowOf(spotMap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?daddr=51.848,5.87&mode=walking", directions.getDataString());
        spotMap.findViewById(R.id.close_map).performClick();
        assertTrue(spotMap.isFinishing());
    }

    @Test
    public void offlineMapHasNoTilesAndTheSavedStaticMapOverlaid() {
        Activity online = detail(SpotDetailActivity.class, Content.TYPE_SPOT, 2001, false);
        // First the spot is downloaded from its online detail, and the test waits until the
        // progress dialog closes, so the offline detail below has saved data.
        shadowOf(online).clickMenuItem(R.id.action_mode_download);
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        Activity offlineMap = action(detail(SpotDetailActivity.class, Content.TYPE_SPOT, 2001, true), R.id.action_map);
        GoogleMap map = map(offlineMap);
        // Offline, the map type is NONE, so no tiles are drawn; one ground overlay and the spot's
        // single marker appear.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        AppTestSupport.waitFor(() -> map.getGroundOverlays().size() == 1);
        assertEquals(1, map.getMarkers().size());
    }

    // Opens a detail as the lists (persistent: as the offline list) do and waits until it has loaded.
    private Activity detail(Class<? extends DetailActivity> type, int contentType, long id, boolean persistent) {
        Intent intent = new Intent(mContext, type).putExtra("content", item(contentType, id)).putExtra("persistent", persistent);
        return AppTestSupport.startLoaded(intent);
    }

    /**
     * Clicks the given button in the first related row, which must be enabled, and returns the
     * activity that the click started.
     */
    private static Activity action(Activity detail, int button) {
        ListView list = detail.findViewById(R.id.poi_related_list);
        View actionButton = list.getAdapter().getView(0, null, list).findViewById(button);
        assertTrue(actionButton.isEnabled());
        actionButton.performClick();
        return AppTestSupport.follow(detail);
    }

    /**
     * Takes the map from the MapFragment registered under R.id.map.
     */
    private static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Returns the first marker with an equal title, or fails the test and names the title.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Scans only the pager's current children, so a page that is not laid out yields null and
     * callers have to wait for it.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.photo_title))) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }
}
