package com.fenvono.europe.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.LruCache;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.storage.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads remote files into app-private storage and records them in the content_file table.
 * Decoded images go into one in-memory LRU cache shared by all instances.
 */
public class CacheFileManager {

    /**
     * Created by the first constructor call, so getImageFile needs an instance to have been built
     * first.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Added to cache_timestamp and compared with CacheManager.getCurrentTimestamp(), so it is in
     * that timestamp's unit.
     */
    public static final int CACHE_POLICY_FILE = 86400;

    /**
     * URLs currently being downloaded. It is static, so it is shared by all instances, and
     * concurrent, so the download threads can share it.
     */
    private static Set<String> mQueue = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Constructor
     */
    public CacheFileManager() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // Only the first instance sets the size; later instances reuse the cache. Example:
        // maxMemory 64 MB gives 65536 KB, so the cache holds 8192 KB.
        if(mMemoryCache == null) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }
    }

    public static void flushMemoryCache() {
        if(mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Save file to local storage
     *
     * @param context
     * @param content Content object
     * @param url     URL to download
     */
    public void saveFile(Context context, Content content, String url, boolean savePersistent) {
        // Skips the download when the URL is already queued or a matching cache entry exists. For
        // persistent lookups, expired entries also count as existing. Adding the url to the download
        // queue comes last: of two threads, only the one whose add succeeds downloads it.
        if (isFileInDownloadQueue(url) == false && getCacheFileName(context, url, savePersistent) == null
                && mQueue.add(url)) {

            // Generate random file name
            String file = UUID.randomUUID().toString();

            // Execute download
            long size = saveFileToDisk(context, url, file);

            // Register file if downloaded successfully
            if (size > 0) {
                // A size of 0 means the download failed or returned nothing, and nothing is
                // registered.
                registerFile(context, content, url, file, size, savePersistent);
            }

            // Remove url from download queue
            mQueue.remove(url);
        }
    }

    /**
     * Check whether the URL is currently being downloaded
     *
     * @param url
     * @return
     */
    private boolean isFileInDownloadQueue(String url) {
        Iterator<String> it = mQueue.iterator();

        while (it.hasNext()) {
            if (it.next().equals(url) == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get local file name
     *
     * @param context
     * @param url     URL to check
     * @return
     */
    public String getCacheFileName(Context context, String url, boolean savePersistent) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String filename = null;

        try {
            DatabaseManager dm = new DatabaseManager(context);
            db = dm.getWritableDatabase();

            // Persistent lookups ignore the cache expiry
            if (savePersistent) {
                cursor = db.query("content_file", new String[] { "file" },
                    "url = ?", new String[] { url }, null, null, "cache_timestamp DESC", "1");
            } else {
                // Non-persistent lookups only accept rows whose timestamp plus policy is still
                // ahead of now.
                cursor = db.query("content_file", new String[] { "file" },
                    "url = ? AND cache_timestamp + cache_policy > " + CacheManager.getCurrentTimestamp(), new String[] { url }, null, null, "cache_timestamp DESC", "1");
            }

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("file"));

                File file = context.getFileStreamPath(name);

                // Deletes every row for the URL, not just this one, so the next saveFile downloads
                // it again.
                if (file.exists() == false) {
                    // If file does not exist on disk, remove reference in database
                    db.delete("content_file", "url = ?", new String[] {
                        url
                    });
                } else {
                    filename = name;
                }
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }

            if (db != null && db.isOpen() == true) {
                db.close();
            }
        }

        return filename;
    }

    /**
     * Save remote file to local storage
     *
     * @param context
     * @param url     URL to save
     * @param file    New file
     * @return Returns the file size of the saved file
     */
    private long saveFileToDisk(Context context, String url, String file) {
        FileOutputStream out = null;
        HttpURLConnection conn = null;
        long size = 0;

        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestMethod("GET");
            // Bypasses the HTTP response cache, so the server is always asked.
            conn.setUseCaches(false);
            // Timeouts are in milliseconds: 10 s to connect, 30 s between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Get new file output stream
                out = context.openFileOutput(file, Context.MODE_PRIVATE);

                byte[] buffer = new byte[4096];
                int read = 0;

                // Save file to disk
                while ((read = conn.getInputStream().read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    size += read;
                }

                out.close();
            }
        } catch (MalformedURLException ex) {
            // Invalid URL

        } catch (IOException ex) {
            // Removes a partly written file so no unregistered fragment stays on disk.
            File f = context.getFileStreamPath(file);

            if (f.exists()) {
                f.delete();
            }

            // Bytes counted before the failure are discarded, so the caller does not register the
            // file.
            size = 0;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {

                }
            }

            // Closes the response stream and its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return size;
    }

    /**
     * Register file in local database
     *
     * @param context
     * @param content Content object
     * @param url     Original download URL
     * @param file    File name
     * @param size    File size
     */
    private void registerFile(Context context, Content content, String url, String file, long size, boolean savePersistent) {
        SQLiteDatabase db = null;

        try {
            DatabaseManager dm = new DatabaseManager(context);
            db = dm.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("content_id", content.getId());
            values.put("content_language", content.getLanguage());
            values.put("url", url);
            values.put("size", size);
            values.put("file", file);
            values.put("cache_policy", CACHE_POLICY_FILE);
            values.put("cache_timestamp", CacheManager.getCurrentTimestamp());

            // A failed insert raises SQLException, which is caught here, so the caller sees no
            // error.
            db.insertOrThrow("content_file", null, values);
        } catch (SQLException ex) {

        } finally {
            if (db != null && db.isOpen() == true) {
                db.close();
            }
        }
    }

    /**
     * Largest power of two that keeps both halved dimensions above the request. Example: 4000x3000
     * requested at 1000x1000 gives halves 2000x1500; 1 becomes 2, then 2000/2 = 1000 is not >
     * 1000, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sample size that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Get image file from local storage
     *
     * @param context
     * @param url     URL to check
     * @return
     */
    public Bitmap getImageFile(Context context, String url, boolean savePersistent, int reqWidth, int reqHeight) {
        // Bitmaps are cached under the local file name, not the URL. The requested size applies
        // only to the first decode; later calls get the cached bitmap whatever size they ask for.
        String file = getCacheFileName(context, url, savePersistent);
        FileInputStream f = null;

        if (file != null) {
            try {
                if (mMemoryCache.get(file) == null) {
                    f = context.openFileInput(file);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only pass reads dimensions without allocating pixels.
                    options.inJustDecodeBounds = true;

                    //First decode with inJustDecodeBounds=true to check dimensions
                    BitmapFactory.decodeStream(f, null, options);

                    options.inSampleSize = CacheFileManager.calculateInSampleSize(options, reqWidth, reqHeight);
                    options.inJustDecodeBounds = false;

                    // The first pass consumed the stream, so the file is reopened for the real
                    // decode.
                    f.close();
                    f = context.openFileInput(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(f, null, options);

                    if(bitmap != null) {
                        mMemoryCache.put(file, bitmap);
                    }
                }
            } catch (FileNotFoundException ex) {

            } catch (IOException ex) {

            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException ex) {
                        // For sanity's sake
                    }
                }
            }
        }

        // Can still be null if decoding failed or the entry was evicted.
        return file != null ? mMemoryCache.get(file) : null;
    }

    /**
     * Get audio file from local storage
     *
     * @param context
     * @param url     URL to check
     * @return
     */
    public MediaPlayer getAudioFile(Context context, String url, boolean savePersistent) {
        // Returns a prepared MediaPlayer, or null. Any exception during setup also yields null.
        String file = getCacheFileName(context, url, savePersistent);
        MediaPlayer mp = null;
        boolean prepared = false;

        if (file != null) {
            try {
                File f = context.getFileStreamPath(file);

                if (f.exists()) {
                    mp = new MediaPlayer();
                    mp.setDataSource(f.getAbsolutePath());
                    mp.prepare();
                    prepared = true;
                }
            } catch (IllegalArgumentException e) {

            } catch (SecurityException e) {

            } catch (IllegalStateException e) {

            } catch (IOException ex) {

            }
        }

        // A player that could not be set up is released, so only a prepared one is returned.
        if (mp != null && prepared == false) {
            mp.release();
            mp = null;
        }

        return mp;
    }

    /**
     * Delete expired files in cached memory
     *
     * @param context
     */
    public void cleanupExpiredFiles(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            DatabaseManager dm = new DatabaseManager(context);
            db = dm.getWritableDatabase();

            // The LEFT JOIN with ISNULL selects content ids that have no persistent marker.
            cursor = db.rawQuery("SELECT * FROM content_file"
                    + " WHERE content_file.content_id IN"
                    + " ("
                    + " SELECT content.id"
                    + " FROM content"
                    + " LEFT OUTER JOIN content_persistent"
                    + " ON content_persistent.content_id = content.id"
                    + " WHERE content_persistent.content_id ISNULL"
                    + ") AND content_file.cache_timestamp + content_file.cache_policy < " + CacheManager.getCurrentTimestamp(), null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String file = cursor.getString(cursor.getColumnIndexOrThrow("file"));

                    if (file != null) {
                        context.deleteFile(file);
                        // The disk file is removed before its row, matched by file name.
                        db.delete("content_file", "file = ?", new String[] {
                            file
                        });
                    }
                } while (cursor.moveToNext());

                db.execSQL("VACUUM;"); // Truncate the file
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }

            if (db != null && db.isOpen() == true) {
                db.close();
            }
        }
    }

    /**
     * Delete unused files in cached memory
     *
     * @param context
     */
    public void cleanupUnusedFiles(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            DatabaseManager dm = new DatabaseManager(context);
            db = dm.getWritableDatabase();

            cursor = db.rawQuery("SELECT content_file.*"
                    + " FROM content_file"
                    + " LEFT OUTER JOIN content"
                    + " ON content_file.content_id = content.id"
                    + " WHERE content.id IS NULL", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String file = cursor.getString(cursor.getColumnIndexOrThrow("file"));

                    if (file != null) {
                        context.deleteFile(file);
                        db.delete("content_file", "file = ?", new String[] {
                            file
                        });
                    }
                } while (cursor.moveToNext());

                db.execSQL("VACUUM;"); // Truncate the file
            }
        } catch (SQLException ex) {

        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }

            if (db != null && db.isOpen() == true) {
                db.close();
            }
        }
    }

    public void clearFiles(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            DatabaseManager dm = new DatabaseManager(context);
            db = dm.getWritableDatabase();

            // Without a WHERE clause the join keeps every content_file row, so all cached files
            // are removed, persistent ones included.
            cursor = db.rawQuery("SELECT content_file.* FROM content_file "
                                +"LEFT OUTER JOIN content "
                                +"ON content_file.content_id = content.id ", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String file = cursor.getString(cursor.getColumnIndexOrThrow("file"));

                    if(file != null) {
                        context.deleteFile(file);
                        db.delete("content_file", "file = ?", new String[] {file});
                    }
                } while(cursor.moveToNext());

                db.execSQL("VACUUM;"); // Truncate the file
            }
        } catch(SQLException ex) {

        } finally {
            if(cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }

            if(db != null && db.isOpen() == true) {
                db.close();
            }
        }
    }
}
