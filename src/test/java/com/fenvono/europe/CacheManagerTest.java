/*
 * Robolectric tests of CacheManager's rules. They cover when the content list counts as expired,
 * held as a seconds timestamp in default shared preferences, and when an incoming list replaces
 * the stored one. They also cover how item details cached in SQLite expire, related-content
 * filtering and counts, distance ordering across the 180th meridian, search, cleanup and
 * per-language favourites. Tests set state up with AppTestSupport loaders, or write timestamps
 * straight into preferences and the per-type detail tables. The helpers at the end build JSON list
 * entries, find cached headers by id, and reduce result lists to titles or favourite flags so
 * assertions can compare plain lists.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.Image;
import com.fenvono.europe.content.PointOfInterest;
import com.fenvono.europe.content.PointOfInterestEvent;
import com.fenvono.europe.content.Spot;
import com.fenvono.europe.content.Story;
import com.fenvono.europe.content.Video;
import com.fenvono.europe.favorite.FavoriteManager;
import com.fenvono.europe.persistent.PersistentManager;
import com.fenvono.europe.storage.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Robolectric runner supplies a simulated application, so the context, shared preferences and
 * SQLite database work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager is built with no arguments and every call takes the context, so tests steer it
     * by writing preferences and database rows directly.
     */
    private final CacheManager cache = new CacheManager();
    /**
     * The same default preferences that hold KEY_CONTENT_LIST_CACHE_TIMESTAMP and
     * KEY_CONTENT_LIST_DEVICE_LANGUAGE, which the tests overwrite.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void contentListExpiresAfterOneHourAndIsOnlyDownloadedThen() throws Exception {
        // With nothing stored yet, the list counts as both expired and unavailable.
        assertTrue(cache.isContentListExpired(context));
        assertFalse(cache.isContentListAvailable(context));
        // stored exactly one hour ago: still fresh within the same second, one second more: expired
        boolean checked = false;
        // Timestamps are whole seconds, so both checks must run within one clock second. For
        // example, with now = 10000, a stored 6400 is exactly 3600 seconds old and must read
        // fresh, while 6399 is 3601 old and must read expired. If the clock reached 10001 between
        // steps, the first case could read expired, so that pass is thrown away and retried.
        while (!checked) {
            long now = CacheManager.getCurrentTimestamp();
            setListTimestamp(now - 3600);
            boolean fresh = !cache.isContentListExpired(context);
            setListTimestamp(now - 3601);
            boolean expired = cache.isContentListExpired(context);
            if (CacheManager.getCurrentTimestamp() == now) {
                assertTrue(fresh);
                assertTrue(expired);
                checked = true;
            }
        }

        // A list stamped a minute ago is fresh, so loading downloads nothing, and with no list
        // ever saved getContentByType returns null.
        setListTimestamp(CacheManager.getCurrentTimestamp() - 60);
        AppTestSupport.loadContentList(context);
        assertNull(cache.getContentByType(context, Content.TYPE_STORY));

        // Once the stamp is 3601 seconds old, loading downloads the fixture list. It then holds
        // three stories, carries a new timestamp and records language "en".
        setListTimestamp(CacheManager.getCurrentTimestamp() - 3601);
        AppTestSupport.loadContentList(context);
        assertEquals(3, cache.getContentByType(context, Content.TYPE_STORY).size());
        assertFalse(cache.isContentListExpired(context));
        assertEquals("en", cache.getContentListLanguage(context));
        assertFalse(cache.didDeviceLanguageChange(context));
        // Changing the stored device-language value away from what loading wrote makes
        // didDeviceLanguageChange report a change.
        prefs.edit().putString(CacheManager.KEY_CONTENT_LIST_DEVICE_LANGUAGE, "nl").commit();
        assertTrue(cache.didDeviceLanguageChange(context));
    }

    @Test
    public void listWithAnIncompleteEntryOrNoEntriesLeavesTheOldList() {
        // Seeds a one-spot list and backdates its stamp to 5, so any later overwrite of the
        // timestamp would show.
        cache.saveContentList(context, "[" + item(1, 20, "Old", 1.0, 2.0) + "]");
        setListTimestamp(5);

        // The second entry lacks Title, coordinates and Relations. One incomplete entry rejects
        // the whole list, including the valid "New" entry.
        cache.saveContentList(context, "[" + item(2, 20, "New", 1.0, 2.0) + ",{\"Id\":3,\"Type\":20,\"Revision\":1,\"Language\":\"en\"}]");
        assertEquals(Arrays.asList("Old"), titles(cache.getContentByType(context, Content.TYPE_SPOT)));
        // An empty array is rejected too; the stamp still being 5 proves neither rejected save
        // touched the timestamp.
        cache.saveContentList(context, "[]");
        assertEquals(Arrays.asList("Old"), titles(cache.getContentByType(context, Content.TYPE_SPOT)));
        assertEquals(5, prefs.getLong(CacheManager.KEY_CONTENT_LIST_CACHE_TIMESTAMP, 0));

        // A fully valid list replaces the old one and restamps it with the current time.
        cache.saveContentList(context, "[" + item(2, 20, "New", 1.0, 2.0) + "]");
        assertEquals(Arrays.asList("New"), titles(cache.getContentByType(context, Content.TYPE_SPOT)));
        assertFalse(cache.isContentListExpired(context));
    }

    @Test
    public void foundDetailsAreSavedPerTypeAndExpireAfterOneHour() throws Exception {
        AppTestSupport.loadContentList(context);
        ContentManager manager = new ContentManager();
        // Asks for one story, spot, historical place, event, image and video; results come back in
        // request order, each as the subclass matching its header.
        ArrayList<ContentItem> items = manager.getContentItems(context,
                headers(1001, 2001, 2101, 2201, 3001, 3201), false);
        assertEquals(6, items.size());
        Story story = (Story) items.get(0);
        assertTrue(story.getContent().startsWith("On 17 September 1944"));
        // The begin date is in Unix seconds, negative because it lies before 1970.
        assertEquals(-798033600L, story.getBeginTimestamp());
        assertEquals(11, story.getRelatedContent().size());
        Spot spot = (Spot) items.get(1);
        assertEquals("Open daily from sunrise to sunset", spot.getOpeningHours());
        assertEquals("Valkhofpark, Nijmegen", spot.getAddress());
        assertEquals("https://valkhof.example/", spot.getWebsite());
        assertEquals("A footpath crosses the bridge on both sides.", ((PointOfInterest) items.get(2)).getTouristInformation());
        assertTrue(((PointOfInterestEvent) items.get(3)).getContent().startsWith("In the evening"));
        Image image = (Image) items.get(4);
        // Only the suffix is checked, because the media path is combined with a server address.
        assertTrue(image.getUrl().endsWith("/media/photo1.png"));
        assertEquals("Photo: city archive (placeholder)", image.getCopyright());
        assertEquals("https://www.youtube.com/watch?v=Waal1944vid", ((Video) items.get(5)).getUrl());

        Content header = story.getContentHeader();
        // Fetching details caches them. Backdating by exactly 3600 seconds already expires them,
        // unlike the list, which stays fresh at exactly one hour.
        assertTrue(cache.isContentItemCached(context, header, false));
        setDetailTimestamp("story", 1001, CacheManager.getCurrentTimestamp() - 3600);
        assertFalse(cache.isContentItemCached(context, header, false));
        // With false an expired entry is hidden; with true the stale copy is still returned.
        assertNull(cache.getContentItem(context, header, false));
        assertNotNull(cache.getContentItem(context, header, true));
        // an expired item is downloaded again
        manager.getContentItem(context, header, false);
        assertTrue(cache.isContentItemCached(context, header, false));
    }

    @Test
    public void relatedContentIsFilteredByPersistenceAndCountedByType() throws Exception {
        AppTestSupport.loadContentList(context);
        // Fetches details for biographies 1101 and 1102 only. Then 1101 (with details) and 2001
        // (without details) are flagged persistent.
        new ContentManager().getContentItems(context, headers(1101, 1102), false);
        PersistentManager.flagContentPersistent(context, header(1101), true);
        PersistentManager.flagContentPersistent(context, header(2001), true);

        // Without the persistence filter, all eleven related entries of story 1001 come back.
        assertEquals(11, cache.getRelatedContent(context, 1001, false).size());
        // persistent-only: flagged and with details (2001 has none, 1102 is not flagged)
        assertEquals(Arrays.asList("Johanna de Vries"), titles(cache.getRelatedContent(context, 1001, true)));

        // Counts are longs per kind. The eleven related entries include kinds these three fields
        // do not count, so 2 + 1 + 2 = 5.
        CacheManager.RelatedContentCount count = cache.getRelatedContentCount(context, 1001);
        assertEquals(Arrays.asList(2L, 1L, 2L), Arrays.asList(count.biographies, count.spots, count.pois));
        // A kind with no related entries reports 0 rather than being left out.
        count = cache.getRelatedContentCount(context, 1003);
        assertEquals(Arrays.asList(1L, 1L, 0L), Arrays.asList(count.biographies, count.spots, count.pois));
    }

    @Test
    public void nearestOrderWrapsAroundThe180thMeridian() {
        // Spots at longitudes 179.9, -179.9 and 170.0, a type-21 entry at -179.0, an unlocated
        // spot and a story; null coordinates become the literal null via %s.
        cache.saveContentList(context, "[" + item(1, 20, "East", 0.0, 179.9) + "," + item(2, 20, "West", 0.0, -179.9) + ","
                + item(3, 20, "Far", 0.0, 170.0) + "," + item(4, 21, "Place", 0.0, -179.0) + ","
                + item(5, 20, "Nowhere", null, null) + "," + item(6, 10, "Story", null, null) + "]");

        // From longitude -179.95, West is 0.05° away and East 0.15° across the meridian, where a
        // plain difference would give 359.85; Far is 10.05° away. The unlocated spot is left out.
        assertEquals(Arrays.asList("West", "East", "Far"),
                titles(cache.getContentByTypeAndDistance(context, Content.TYPE_SPOT, 0, -179.95)));
        // Nearby content mixes spots with the type-21 place and skips the story and the unlocated
        // spot; Place at 0.95° falls between East and Far.
        assertEquals(Arrays.asList("West", "East", "Place", "Far"), titles(cache.getNearbyContent(context, 0, -179.95)));
        // From 179.95 the distances flip: East 0.05°, West 0.15°, Place 0.05 + 1.0 = 1.05°, Far
        // 9.95°.
        assertEquals(Arrays.asList("East", "West", "Place", "Far"), titles(cache.getNearbyContent(context, 0, 179.95)));
    }

    @Test
    public void searchFindsStoriesBiographiesAndPlacesByTitleOrAddress() throws Exception {
        AppTestSupport.loadContentList(context);
        // "Market" is also a keyword and an image title: only the place is found
        assertEquals(Arrays.asList("Market square"), titles(cache.searchContent(context, "market")));
        // A match on the address, not the title, also counts.
        assertEquals(Arrays.asList("Liberation museum"), titles(cache.searchContent(context, "Museumweg")));
        // Matching ignores case.
        assertEquals(Arrays.asList("Johanna de Vries"), titles(cache.searchContent(context, "johanna")));
        // No match yields null, not an empty list.
        assertNull(cache.searchContent(context, "Amsterdam"));
    }

    @Test
    public void cleanupKeepsPersistentAndFreshItemsAndRemovesExpiredOnes() throws Exception {
        AppTestSupport.loadContentList(context);
        // Spots 2001 to 2003 get details; 2001 is also persistent, and 2001 and 2002 are backdated
        // two hours so both are expired.
        new ContentManager().getContentItems(context, headers(2001, 2002, 2003), false);
        PersistentManager.flagContentPersistent(context, header(2001), true);
        long old = CacheManager.getCurrentTimestamp() - 7200;
        setDetailTimestamp("spot", 2001, old);
        setDetailTimestamp("spot", 2002, old);

        new ContentManager().cleanup(context);

        // Checking with true ignores expiry, so it tests whether the row still exists. Cleanup
        // kept persistent 2001, deleted expired 2002 and left fresh 2003.
        assertTrue(cache.isContentItemCached(context, header(2001), true));
        assertFalse(cache.isContentItemCached(context, header(2002), true));
        assertTrue(cache.isContentItemCached(context, header(2003), false));
        // Cleanup removes only cached details; the list headers of all three spots remain.
        assertEquals(3, cache.getContentByType(context, Content.TYPE_SPOT).size());
    }

    @Test
    public void favouritesAreFlaggedPerLanguage() throws Exception {
        AppTestSupport.loadContentList(context);
        Content spot = header(2001);
        // Flagging twice is harmless, and a favourite stored under "nl" does not mark the English
        // entry. The marked third entry is 2001, since unflagging 2001 clears it.
        FavoriteManager.flagContentFavorite(context, spot, true);
        FavoriteManager.flagContentFavorite(context, spot, true);
        FavoriteManager.flagContentFavorite(context, new Content(2002, Content.TYPE_SPOT, 1, "nl", "x"), true);
        assertEquals(Arrays.asList(false, false, true), favourites(cache.getContentByType(context, Content.TYPE_SPOT)));

        // A single unflag clears the mark even after a double flag, so flags are not counted.
        FavoriteManager.flagContentFavorite(context, spot, false);
        assertEquals(Arrays.asList(false, false, false), favourites(cache.getContentByType(context, Content.TYPE_SPOT)));
    }

    private void setListTimestamp(long timestamp) {
        // commit writes synchronously, so the next cache read sees the new stamp.
        prefs.edit().putLong(CacheManager.KEY_CONTENT_LIST_CACHE_TIMESTAMP, timestamp).commit();
    }

    /**
     * Detail tables are named per type, for example "story" and "spot". The name is concatenated
     * because SQL parameters can bind only values, not identifiers.
     */
    private void setDetailTimestamp(String table, long id, long timestamp) {
        SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
        db.execSQL("UPDATE " + table + " SET cache_timestamp = ? WHERE id = ?", new Object[] { timestamp, id });
        db.close();
    }

    private Content header(long id) {
        return header(context, id);
    }

    /** The cached header of an item, as the app passes it around. */
    static Content header(Context context, long id) {
        // Scans every listed type code and returns the first header whose id matches. Types with
        // no list yield null and are skipped; an id found nowhere fails the test with an
        // AssertionError.
        for (int type : new int[] { 10, 11, 12, 20, 21, 22, 30, 31, 32 }) {
            ArrayList<Content> list = new CacheManager().getContentByType(context, type);
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i).getId() == id) {
                    return list.get(i);
                }
            }
        }
        throw new AssertionError("not cached: " + id);
    }

    private ArrayList<Content> headers(long... ids) {
        ArrayList<Content> list = new ArrayList<Content>();
        // Headers are added in argument order, which fixes the order of returned detail items.
        for (long id : ids) {
            list.add(header(id));
        }
        return list;
    }

    /**
     * Builds one list entry with Revision 1 and Language "en". The title goes in unescaped, so it
     * must not contain quotes, and Locale.ROOT keeps %d free of locale-specific digits. For
     * example, item(9, 20, "A", 1.0, 2.0, 5, 6) gives
     * ..."Latitude":1.0,"Longitude":2.0,"Relations":[5,6]}.
     */
    static String item(long id, int type, String title, Double latitude, Double longitude, long... relations) {
        StringBuilder related = new StringBuilder();
        for (long child : relations) {
            related.append(related.length() > 0 ? "," : "").append(child);
        }
        return String.format(Locale.ROOT, "{\"Id\":%d,\"Type\":%d,\"Revision\":1,\"Language\":\"en\",\"Title\":\"%s\","
                + "\"Latitude\":%s,\"Longitude\":%s,\"Relations\":[%s]}", id, type, title, latitude, longitude, related);
    }

    /**
     * Keeps list order, so assertions on titles also check ordering.
     */
    static List<String> titles(List<Content> list) {
        List<String> titles = new ArrayList<String>();
        for (Content content : list) {
            titles.add(content.getTitle());
        }
        return titles;
    }

    /**
     * Collects isFavorite per entry in list order, for comparison with expected flag lists.
     */
    private static List<Boolean> favourites(List<Content> list) {
        List<Boolean> flags = new ArrayList<Boolean>();
        for (Content content : list) {
            flags.add(content.isFavorite());
        }
        return flags;
    }
}
