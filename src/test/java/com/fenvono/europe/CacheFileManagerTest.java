/*
 * Checks the file cache against the media files under stubs/data. It covers one download and one
 * content_file row per URL, expiry that hides a file unless persistent copies are asked for,
 * forgetting rows whose file is gone, the two cleanup passes, and the power-of-two sample size.
 * Rows are counted and aged directly in the database.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.persistent.PersistentManager;
import com.fenvono.europe.storage.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CacheFileManager files = new CacheFileManager();
    private String media;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // Media URLs sit beside the content API: the api/outputapi/ part of the content URL
        // becomes media/.
        media = System.getProperty("europe.content.url").replace("api/outputapi/", "media/");
    }

    @Test
    public void aFileIsCachedOncePerUrlAndWhenExpiredServedOnlyAsPersistent() throws Exception {
        Content image = new Content(3001, Content.TYPE_IMAGE, 1, "en", "Photo");
        String url = media + "photo1.png";
        files.saveFile(context, image, url, false);
        String name = files.getCacheFileName(context, url, false);
        // The cached file must hold exactly the bytes of the file under stubs/data.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/media/photo1.png")),
                Files.readAllBytes(context.getFileStreamPath(name).toPath()));
        files.saveFile(context, image, url, false);
        // Saving the same URL again adds no second row.
        assertEquals(1, rows());
        // A file the player cannot read gives no player, and the one made for it is released.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created, so that its released state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Makes setting that file as a data source throw, as an unreadable audio file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context.getFileStreamPath(name).getAbsolutePath()), new IOException("not audio"));
        assertNull(files.getAudioFile(context, url, false));
        // END is the state a player reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        files.saveFile(context, image, media + "photo2.png", false);
        // A different URL gets its own file name.
        assertFalse(name.equals(files.getCacheFileName(context, media + "photo2.png", false)));
        // a failed download registers nothing
        files.saveFile(context, image, media + "missing.png", false);
        assertNull(files.getCacheFileName(context, media + "missing.png", true));
        // Two rows remain, for photo1 and photo2.
        assertEquals(2, rows());

        // Aging by exactly the policy length already counts as expired for a plain lookup, while
        // the persistent lookup still returns the name.
        age(CacheFileManager.CACHE_POLICY_FILE);
        assertNull(files.getCacheFileName(context, url, false));
        assertEquals(name, files.getCacheFileName(context, url, true));
        // a file gone from disk is forgotten
        assertTrue(context.getFileStreamPath(name).delete());
        assertNull(files.getCacheFileName(context, url, true));
        // Only photo2's row is left once photo1's row is dropped.
        assertEquals(1, rows());
    }

    @Test
    public void cleanupRemovesExpiredAndUnusedFilesButKeepsPersistentOnes() throws Exception {
        new CacheManager().saveContentList(context, "[" + CacheManagerTest.item(1, 20, "Persistent", 1.0, 2.0) + ","
                + CacheManagerTest.item(2, 20, "Temporary", 1.0, 2.0) + "]");
        Content kept = new CacheManager().getContentByType(context, Content.TYPE_SPOT).get(0);
        Content expired = new CacheManager().getContentByType(context, Content.TYPE_SPOT).get(1);
        PersistentManager.flagContentPersistent(context, kept, true);
        files.saveFile(context, kept, media + "photo1.png", true);
        files.saveFile(context, expired, media + "photo2.png", false);
        // Item 99 is not in the content list, so its file counts as unused.
        files.saveFile(context, new Content(99, Content.TYPE_SPOT, 1, "en", "Gone"), media + "photo3.png", false);
        File keptFile = context.getFileStreamPath(files.getCacheFileName(context, media + "photo1.png", true));
        File expiredFile = context.getFileStreamPath(files.getCacheFileName(context, media + "photo2.png", true));
        File unusedFile = context.getFileStreamPath(files.getCacheFileName(context, media + "photo3.png", true));
        // One second past the policy, so every file is expired.
        age(CacheFileManager.CACHE_POLICY_FILE + 1);

        files.cleanupExpiredFiles(context);
        assertTrue(keptFile.exists());
        assertFalse(expiredFile.exists());
        // The expired pass leaves the unused item's file; only cleanupUnusedFiles below removes
        // it.
        assertTrue(unusedFile.exists());
        files.cleanupUnusedFiles(context);
        assertFalse(unusedFile.exists());
        assertTrue(keptFile.exists());
        // Only the persistent file's row survives both passes.
        assertEquals(1, rows());
        assertNotNull(files.getCacheFileName(context, media + "photo1.png", true));
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAboveTheRequest() {
        assertEquals(1, CacheFileManager.calculateInSampleSize(bounds(100, 80), 200, 200));
        assertEquals(1, CacheFileManager.calculateInSampleSize(bounds(1999, 1999), 1000, 1000));
        // By the test's rule, 4000 x 3000 at 1000: dividing by 2 leaves 2000 x 1500, both above
        // the request, while dividing by 4 leaves 750 on one side, so the result is 2.
        assertEquals(2, CacheFileManager.calculateInSampleSize(bounds(4000, 3000), 1000, 1000));
        // For 4000 at 500, dividing by 4 leaves 1000, but dividing by 8 leaves exactly 500, which
        // is not above the request, so the result is 4.
        assertEquals(4, CacheFileManager.calculateInSampleSize(bounds(4000, 4000), 500, 500));
        assertEquals(4, CacheFileManager.calculateInSampleSize(bounds(4000, 600), 100, 100));
    }

    private static BitmapFactory.Options bounds(int width, int height) {
        // Only the outer sizes are set, as a bounds-only decode would fill them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    /** Moves every cached file's timestamp the given number of seconds into the past. */
    private void age(long seconds) {
        SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
        // Subtracting from every row makes all cached files look that many seconds older without
        // any waiting.
        db.execSQL("UPDATE content_file SET cache_timestamp = cache_timestamp - ?", new Object[] { seconds });
        db.close();
    }

    private long rows() {
        SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "content_file");
        db.close();
        return count;
    }
}
