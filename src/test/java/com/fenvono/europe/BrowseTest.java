/*
 * Drives each browse screen as a user would, against the local content server. Each test first
 * downloads the content list through the app, then builds the screen, waits for its background
 * loading, checks the rows or cards, and clicks one to check which detail screen opens and with
 * which item. The stories test without a downloaded list checks the error path instead.
 */
package com.fenvono.europe;

import static com.fenvono.europe.AppTestSupport.grantLocation;
import static com.fenvono.europe.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.favorite.FavoriteManager;
import com.fenvono.europe.persistent.PersistentManager;
import com.huewu.pla.lib.MultiColumnListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        // Granted before any screen is built, because the screens ask for location once their
        // location client connects.
        grantLocation();
        AppTestSupport.server();
    }

    @Test
    public void storiesShowCardsWithRelatedCountsAndOpenTheStory() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
        Activity stories = Robolectric.buildActivity(StoryActivity.class).setup().get();
        ViewPager pager = stories.findViewById(R.id.story_pager);
        // Cards are bound in the background; waiting for a count of 3 ensures every story is in
        // the adapter before paging.
        AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 3);
        // With the default off-screen limit of one page, selecting page 1 keeps pages 0 to 2
        // attached as children, so card() can find both stories.
        pager.setCurrentItem(1);
        AppTestSupport.waitFor(() -> card(pager, "Crossing the Waal") != null && card(pager, "A winter at the front") != null);

        View card = card(pager, "Crossing the Waal");
        assertEquals("How the bridges of Nijmegen were taken in September 1944.", text(card, R.id.story_sub_title));
        // The three counters show related spots, historical places and biographies as plain
        // numbers.
        assertEquals("1", text(card, R.id.story_related_spots));
        assertEquals("2", text(card, R.id.story_related_pois));
        assertEquals("2", text(card, R.id.story_related_biographys));
        int blue = stories.getResources().getColor(R.color.liberation_route_main_blue);
        // A non-zero counter is drawn in the main blue.
        assertEquals(blue, ((TextView) card.findViewById(R.id.story_related_pois)).getCurrentTextColor());
        // A story without related places keeps the plain zero.
        TextView winterPois = card(pager, "A winter at the front").findViewById(R.id.story_related_pois);
        assertEquals("0", winterPois.getText().toString());
        assertTrue(winterPois.getCurrentTextColor() != blue);

        card.performClick();
        // follow waits for the click's intent and builds the detail screen from it, so its extras
        // are the ones the card sent.
        Activity detail = AppTestSupport.follow(stories);
        assertTrue(detail instanceof StoryDetailActivity);
        assertEquals(1001, ((Content) detail.getIntent().getSerializableExtra("content")).getId());
    }

    @Test
    public void storiesWithoutContentListToastAndClose() {
        // This test loads no content list, so the screen finds no stories.
        Activity stories = Robolectric.buildActivity(StoryActivity.class).setup().get();
        AppTestSupport.waitFor(stories::isFinishing);
        // The app's custom toast puts its message in toast_text.
        assertEquals("*No stories found*", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
    }

    @Test
    public void spotsAndHistoricalPlacesListNearestFirstAndOpenTheDetail() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
        Activity spots = Robolectric.buildActivity(SpotActivity.class).setup().get();
        // assertRows waits until the list has exactly three rows, then checks their titles in
        // order.
        assertRows(spots, "Café on the Waalkade", "Valkhof viewpoint", "Liberation museum");
        ((MultiColumnListView) spots.findViewById(R.id.multi_column_list)).getRowView(1).performClick();
        // The click on the second row must start the detail screen with item 2001.
        Activity spot = AppTestSupport.follow(spots);
        assertTrue(spot instanceof SpotDetailActivity);
        assertEquals(2001, ((Content) spot.getIntent().getSerializableExtra("content")).getId());

        Activity places = Robolectric.buildActivity(PointsOfInterestActivity.class).setup().get();
        assertRows(places, "Market square", "Waal road bridge", "River crossing point");
        ((MultiColumnListView) places.findViewById(R.id.multi_column_list)).getRowView(2).performClick();
        // The third place row must lead to item 2102.
        Activity place = AppTestSupport.follow(places);
        assertTrue(place instanceof PoiDetailActivity);
        assertEquals(2102, ((Content) place.getIntent().getSerializableExtra("content")).getId());
    }

    @Test
    public void biographiesInLetterSectionsWithSideIndexAndOpenTheDetail() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
        Content hendrik = AppTestSupport.item(Content.TYPE_BIO, 1103);
        // Flagging the same biography as both favourite and persistent gives its row both marks,
        // which the recycling check below must see removed.
        FavoriteManager.flagContentFavorite(RuntimeEnvironment.getApplication(), hendrik, true);
        PersistentManager.flagContentPersistent(RuntimeEnvironment.getApplication(), hendrik, true);
        Activity bios = Robolectric.buildActivity(BiographyActivity.class).setup().get();
        // The custom view is the only title in the action bar.
        assertEquals(0, bios.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        ListView list = bios.findViewById(R.id.biographies_list);
        // Eight rows: a section header and one biography for each of four letters.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 8);
        // Titles sort as written, so the lower-case "van Dijk" gets the last section.
        String[] rows = { "H", "Hendrik Smit", "J", "Johanna de Vries", "T", "Thomas Reed", "v", "van Dijk, Anna" };
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Even positions are section headers and odd positions are biography rows, so the view
            // id to read alternates.
            assertEquals(rows[i], text(row, i % 2 == 0 ? R.id.section_title : R.id.biography_title));
        }
        // Hendrik's row, recycled for Johanna, drops his favourite and downloaded marks.
        View recycled = list.getAdapter().getView(1, null, list);
        // Passing this view back as convertView for position 3 checks that binding resets the
        // marks rather than only setting them.
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.is_favorite).getVisibility());
        list.getAdapter().getView(3, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.is_favorite).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.is_downloaded).getVisibility());

        LinearLayout index = bios.findViewById(R.id.sideIndex);
        // The index needs a height before touches can map to letters, and it needs one child per
        // section, four here.
        AppTestSupport.waitFor(() -> index.getHeight() > 0 && index.getChildCount() == 4);
        assertEquals("V", ((TextView) index.getChildAt(3)).getText().toString());
        // Each touch lands in the middle of a quarter: letter 3 at fraction 0.875 of the height
        // selects position 6, the header of its section. Going from last to first makes every
        // touch change the selection.
        for (int letter = 3; letter >= 0; letter--) {
            touch(index, (letter + 0.5f) / 4);
            assertEquals(2 * letter, list.getSelectedItemPosition());
        }
        // A finger dragged above the index selects nothing.
        touch(index, -0.5f);
        // The loop ended on letter 0, so position 0 here also shows that the out-of-range touch
        // changed nothing.
        assertEquals(0, list.getSelectedItemPosition());

        // Position 3 is the row of item 1101, as the detail screen's extra confirms.
        list.performItemClick(null, 3, 3);
        Activity bio = AppTestSupport.follow(bios);
        assertTrue(bio instanceof BiographyDetailActivity);
        assertEquals(1101, ((Content) bio.getIntent().getSerializableExtra("content")).getId());
    }

    @Test
    public void searchFindsTitlesAndAddressesWithTypeIconsClearsAndOpens() throws Exception {
        AppTestSupport.loadContentList(RuntimeEnvironment.getApplication());
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = search.findViewById(R.id.search_query);
        ListView results = search.findViewById(R.id.search_results);

        query.setText("Waal");
        // Titles of a spot, a story and a historical place all match, each shown with the grey
        // icon of its type.
        waitForResults(results, 3, "Café on the Waalkade");
        assertResult(results, 0, "Café on the Waalkade", R.drawable.icon_spot_grey);
        assertResult(results, 1, "Crossing the Waal", R.drawable.icon_story_grey);
        assertResult(results, 2, "Waal road bridge", R.drawable.icon_poi_grey);

        // By address only; keywords (type 12, "Market Garden") are not searched.
        query.setText("Markt");
        waitForResults(results, 1, "Market square");
        assertResult(results, 0, "Market square", R.drawable.icon_poi_grey);
        query.setText("Vries");
        waitForResults(results, 1, "Johanna de Vries");
        assertResult(results, 0, "Johanna de Vries", R.drawable.icon_bio_grey);

        query.setText("");
        // Clearing the query empties the results at once, with no wait.
        assertEquals(0, results.getAdapter().getCount());

        query.setText("museum");
        waitForResults(results, 1, "Liberation museum");
        // Position 0 is the only result, and the detail screen must receive item 2002.
        results.performItemClick(null, 0, 2002);
        Activity spot = AppTestSupport.follow(search);
        assertTrue(spot instanceof SpotDetailActivity);
        assertEquals(2002, ((Content) spot.getIntent().getSerializableExtra("content")).getId());
    }

    /**
     * Sends a single ACTION_DOWN at x = 10 and y = height times fraction; a negative fraction puts
     * the point above the view.
     */
    private static void touch(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, view.getHeight() * fraction, 0));
    }

    /**
     * Checking the first title as well as the count tells a new query's results apart from an
     * earlier list of the same size.
     */
    private static void waitForResults(ListView results, int count, String first) {
        AppTestSupport.waitFor(() -> results.getAdapter().getCount() == count
                && first.equals(((Content) results.getAdapter().getItem(0)).getTitle()));
    }

    /**
     * Waits for the exact row count before reading any row, because rows arrive in the background.
     */
    private static void assertRows(Activity activity, String... titles) {
        MultiColumnListView list = activity.findViewById(R.id.multi_column_list);
        AppTestSupport.waitFor(() -> list.getRowCount() == titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getRowView(i), R.id.poi_title));
        }
    }

    private static void assertResult(ListView results, int position, String title, int icon) {
        // Each result row is a single TextView whose type icon is its left compound drawable, at
        // index 0.
        TextView row = (TextView) results.getAdapter().getView(position, null, results);
        assertEquals(title, row.getText().toString());
        assertEquals(icon, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    /**
     * Looks only at attached pager children and returns null when no card has the title, which
     * lets it serve as a wait condition.
     */
    private static View card(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (title.equals(text(child, R.id.story_title))) {
                return child;
            }
        }
        return null;
    }
}
