/*
 * Robolectric tests of ContentManager. They cover nearest-first ordering, including how
 * DistanceComparator places entries without coordinates, and saving an item for offline use, which
 * follows its relations and caches image, map and audio files. They also cover royalFlush and how
 * server error statuses and items unknown to the server are handled. Headers and list entries come
 * from CacheManagerTest's static helpers, and persistence and relation rows are read straight from
 * SQLite through query.
 */
package com.fenvono.europe;

import static com.fenvono.europe.CacheManagerTest.header;
import static com.fenvono.europe.CacheManagerTest.item;
import static com.fenvono.europe.CacheManagerTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Audio;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.favorite.FavoriteManager;
import com.fenvono.europe.location.GoogleStaticMapManager;
import com.fenvono.europe.persistent.PersistentManager;
import com.fenvono.europe.storage.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentManager manager = new ContentManager();
    /**
     * getCacheFileName returns a name when a file for the URL is cached and null otherwise; the
     * tests use this as their presence check.
     */
    private final CacheFileManager files = new CacheFileManager();

    @Test
    public void nearestFirstWithUnlocatedItemsBeforeAll() throws Exception {
        AppTestSupport.loadContentList(context);
        // Spots sorted by distance from the given point, nearest first.
        assertEquals(Arrays.asList("Café on the Waalkade", "Valkhof viewpoint", "Liberation museum"),
                titles(manager.getSpots(context, 51.8452, 5.8575)));
        assertEquals("Market square", manager.getNearbyContent(context, 51.838, 5.848).get(0).getTitle());

        List<Content> list = new ArrayList<Content>(Arrays.asList(located("Far", 51.82, 5.89),
                new Content(1, Content.TYPE_STORY, 1, "en", "A"), located("Near", 51.846, 5.858),
                new Content(2, Content.TYPE_STORY, 1, "en", "B")));
        // DistanceComparator is an inner class, hence manager.new. Entries without coordinates
        // sort before all located ones, and Collections.sort is stable, so A stays before B.
        Collections.sort(list, manager.new DistanceComparator(51.8452, 5.8575));
        assertEquals(Arrays.asList("A", "B", "Near", "Far"), titles(list));
    }

    @Test
    public void savingForOfflineFollowsRelationsByTypeAndUnflaggingClearsDependents() throws Exception {
        AppTestSupport.loadContentList(context);
        // a spot takes only its events, keywords, images and audio
        Content spot = header(context, 2001);
        // Saving spot 2001 persists it and 3004. It also caches the spot's image and a static map
        // for its coordinates and language.
        manager.saveContentItemPersistent(context, spot);
        assertEquals(ids(2001, 3004), persistentIds());
        assertNotNull(files.getCacheFileName(context, spot.getImageUrl(), true));
        assertNotNull(files.getCacheFileName(context, GoogleStaticMapManager.getMapUrl(51.848, 5.87, "en"), true));

        // a story takes every related non-story item and what each of those takes
        Content story = header(context, 1001);
        manager.saveContentItemPersistent(context, story);
        // Compared as sorted sets, so the order in which rows were written does not matter.
        assertEquals(ids(1001, 1101, 1102, 1201, 1202, 2001, 2101, 2102, 2201, 2202, 2203, 3001, 3002, 3004, 3006, 3101, 3201),
                persistentIds());
        // Offline content lists the story, biographies, spot and historical places but leaves out
        // events such as 2201 and media such as 3001, though those were persisted.
        assertEquals(Arrays.asList("Crossing the Waal", "Johanna de Vries", "Thomas Reed", "Valkhof viewpoint",
                "River crossing point", "Waal road bridge"), titles(manager.getOfflineContent(context)));
        // Audio details are read with expired entries allowed, then its file is checked for a
        // cache entry.
        Audio audio = (Audio) new CacheManager().getContentItem(context, header(context, 3101), true);
        assertNotNull(files.getCacheFileName(context, audio.getUrl(), true));
        assertNotNull(files.getCacheFileName(context, story.getImageUrl(), true));

        // Unflagging the story removes 1001, 1201, 1202, 3001, 3002, 3101 and 3201. The separately
        // saved spot with 3004, the biographies, the places, the events and 3006 stay.
        manager.flagContentPersistent(context, story, false);
        assertEquals(ids(1101, 1102, 2001, 2101, 2102, 2201, 2202, 2203, 3004, 3006), persistentIds());
    }

    @Test
    public void royalFlushClearsTheListItemsFilesAndOfflineContent() throws Exception {
        AppTestSupport.loadContentList(context);
        Content spot = header(context, 2001);
        manager.saveContentItemPersistent(context, spot);
        // getFileStreamPath resolves the cached name inside the app's private files directory, so
        // the real file can be checked after the flush.
        File image = context.getFileStreamPath(files.getCacheFileName(context, spot.getImageUrl(), true));

        // One flush clears the list, cached details, offline flags, stored files and the
        // URL-to-file records.
        manager.royalFlush(context);

        assertFalse(image.exists());
        assertFalse(manager.isContentAvailable(context));
        assertNull(manager.getOfflineContent(context));
        assertNull(manager.getStories(context));
        assertNull(files.getCacheFileName(context, spot.getImageUrl(), true));
    }

    @Test
    public void serverErrorsAndUnknownItems() throws Exception {
        AppTestSupport.loadContentList(context);
        Content story = header(context, 1001);
        // Resets the stamp so updateContentList really contacts the server instead of treating the
        // list as fresh.
        new CacheManager().resetContentListTimestamp(context);
        // Appends "missing/" to the content URL property so requests reach a path the test server
        // answers with an error status; the finally block runs AppTestSupport.server() even if an
        // assertion fails.
        System.setProperty("europe.content.url", System.getProperty("europe.content.url") + "missing/");
        try {
            assertThrows(ContentManager.InvalidResponseCodeException.class, () -> manager.updateContentList(context));
            assertThrows(ContentManager.InvalidResponseCodeException.class, () -> manager.getContentItem(context, story, false));
        } finally {
            AppTestSupport.server();
        }
        // A failed update leaves the old list of three stories in place.
        assertEquals(3, manager.getStories(context).size());
        // With true and no stored details for 1001, the call reports not found even though the
        // server works again.
        assertThrows(ContentManager.ContentItemNotFoundException.class, () -> manager.getContentItem(context, story, true));

        // 9999 is in the list but unknown to the server
        new CacheManager().saveContentList(context, "[" + item(1001, 10, "Story", null, null, 9999, 2001) + ","
                + item(9999, 20, "Gone", 1.0, 2.0, 2001) + "," + item(2001, 20, "Spot", 51.848, 5.87) + "]");
        Content gone = header(context, 9999);
        PersistentManager.flagContentPersistent(context, gone, true);
        FavoriteManager.flagContentFavorite(context, gone, true);
        // Fetching three headers returns two items, because the unknown 9999 is dropped rather
        // than failing the batch.
        ArrayList<ContentItem> items = manager.getContentItems(context,
                new ArrayList<Content>(Arrays.asList(header(context, 1001), gone, header(context, 2001))), false);
        assertEquals(2, items.size());
        // Dropping 9999 also removes it from the story's related content and from nearby content.
        assertEquals(Arrays.asList("Spot"), titles(items.get(0).getRelatedContent()));
        assertEquals(Arrays.asList("Spot"), titles(manager.getNearbyContent(context, 0, 0)));
        // Its persistent, favourite and relation rows are deleted too; the UNION must yield no
        // ids.
        assertEquals(0, query("SELECT content_id FROM content_persistent UNION SELECT content_id FROM content_favorite "
                + "UNION SELECT parent_id FROM content_relation WHERE parent_id = 9999").size());
        // A single fetch of the unknown item throws not found instead of returning null.
        assertThrows(ContentManager.ContentItemNotFoundException.class, () -> manager.getContentItem(context, gone, false));
    }

    private static Content located(String title, double latitude, double longitude) {
        // All located entries share id 3; only their titles tell them apart in the assertions.
        Content content = new Content(3, Content.TYPE_SPOT, 1, "en", title);
        content.setLatitude(latitude);
        content.setLongitude(longitude);
        return content;
    }

    private static TreeSet<Long> ids(long... ids) {
        TreeSet<Long> set = new TreeSet<Long>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    private TreeSet<Long> persistentIds() {
        return query("SELECT content_id FROM content_persistent");
    }

    /**
     * Reads the first column of each row as a long into a sorted set, so duplicates merge; the
     * cursor and database are closed before returning.
     */
    private TreeSet<Long> query(String sql) {
        SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        TreeSet<Long> set = new TreeSet<Long>();
        while (cursor.moveToNext()) {
            set.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        return set;
    }
}
