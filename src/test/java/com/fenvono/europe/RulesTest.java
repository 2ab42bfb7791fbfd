/*
 * Checks three rules of the app under Robolectric: how Content formats the distance to a point,
 * how DatabaseManager upgrades a version-1 database file, and how MercatorProjection turns a
 * centre, zoom and pixel size into static-map bounds. The distance test gets its target points
 * from latitudeAt, which searches with Location.distanceBetween instead of assuming a number of
 * metres per degree. The upgrade test inspects table columns through columns. The bounds test
 * recomputes the expected edges with the longitude and latitude helpers, which invert the
 * projection independently of the code under test.
 */
package com.fenvono.europe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.location.MercatorProjection;
import com.fenvono.europe.storage.DatabaseManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void distanceTextInMetresBelowOneKilometreElseRoundedKilometres() {
        Content spot = new Content(1, Content.TYPE_SPOT, 1, "en", "Spot");
        spot.setLatitude(51.8);
        spot.setLongitude(5.8);
        // The distances sit on the rounding edges: 999.6 m is still below a kilometre, so it
        // prints in metres, rounded to 1000. 1499 m prints as 1 km and 1500 m as 2 km, so half a
        // kilometre rounds up.
        assertEquals("1000 m", spot.getDistanceFormatted(latitudeAt(spot, 999.6), 5.8));
        assertEquals("1 km", spot.getDistanceFormatted(latitudeAt(spot, 1499), 5.8));
        assertEquals("2 km", spot.getDistanceFormatted(latitudeAt(spot, 1500), 5.8));
        assertEquals("0 m", spot.getDistanceFormatted(51.8, 5.8));
        // A story whose coordinates are never set gets -1 m, while a spot at the same point as the
        // user gets 0 m.
        assertEquals("-1 m", new Content(2, Content.TYPE_STORY, 1, "en", "Story").getDistanceFormatted(51.8, 5.8));
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // version 1: the current schema without the columns the upgrade adds
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseManager.DATABASE_FILE_NAME), null);
        // Both tables are created by hand in the file DatabaseManager will open, and one content
        // row is stored so the test can show that the upgrade keeps existing data.
        old.execSQL("CREATE TABLE content (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, type INTEGER NOT NULL, revision INTEGER NOT NULL,"
                + " language TEXT NOT NULL, title TEXT NOT NULL, description TEXT, image_url TEXT, latitude INTEGER, longitude INTEGER)");
        old.execSQL("CREATE TABLE spot (id INTEGER PRIMARY KEY ON CONFLICT IGNORE, revision INTEGER NOT NULL, language TEXT NOT NULL,"
                + " cache_policy INTEGER NOT NULL, cache_timestamp INTEGER NOT NULL, content TEXT NOT NULL, tourist_information TEXT,"
                + " share_url TEXT)");
        old.execSQL("INSERT INTO content (id, type, revision, language, title) VALUES (?, ?, ?, ?, ?)", new Object[] { 7, 20, 1, "en", "Kept" });
        // Version 1 is written into the file and the handle is closed before DatabaseManager opens
        // it, so getWritableDatabase finds version 1 and has to upgrade to 2.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertTrue(columns(db, "content").contains("address"));
        // Spot must gain four columns and content one, while row 7 is still readable afterwards.
        assertTrue(columns(db, "spot").containsAll(List.of("address", "opening_hours", "phone", "website")));
        Cursor cursor = db.rawQuery("SELECT title FROM content WHERE id = ?", new String[] { "7" });
        assertTrue(cursor.moveToFirst());
        assertEquals("Kept", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void staticMapBoundsFollowTheMercatorProjectionAroundTheCentre() {
        LatLng centre = new LatLng(51.85, 5.86);
        // Zoom 13 and a 640 by 640 map put each edge 320 pixels from the centre, in a world 256 *
        // 2^13 = 2,097,152 pixels wide.
        LatLngBounds bounds = MercatorProjection.getBoundsForStaticMap(centre, 13, 640, 640);
        // independently: world size 256 * 2^13 pixels, the map 640 pixels wide and high
        double world = 256 * Math.pow(2, 13);
        double x = (centre.longitude + 180) / 360 * world;
        // Web Mercator pixel y: 0 at the top of the world, growing southward.
        double y = (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(centre.latitude) / 2)) / (2 * Math.PI)) * world;
        assertEquals(longitude(x - 320, world), bounds.southwest.longitude, 1e-9);
        assertEquals(longitude(x + 320, world), bounds.northeast.longitude, 1e-9);
        // The southwest corner lies 320 pixels below the centre, so its latitude uses y + 320, and
        // the northeast corner uses y - 320.
        assertEquals(latitude(y + 320, world), bounds.southwest.latitude, 1e-9);
        assertEquals(latitude(y - 320, world), bounds.northeast.latitude, 1e-9);
        assertEquals(centre.longitude, (bounds.southwest.longitude + bounds.northeast.longitude) / 2, 1e-9);
        // Equal pixel steps cover fewer degrees nearer the pole, so the southern half of the map
        // spans more latitude than the northern half.
        assertTrue(centre.latitude - bounds.southwest.latitude > bounds.northeast.latitude - centre.latitude);

        // At the equator the bounds are symmetric, and a requested width of 2000 still gives edges
        // 320 pixels from the centre, the same as a 640-wide map.
        LatLngBounds equator = MercatorProjection.getBoundsForStaticMap(new LatLng(0, 0), 13, 2000, 900);
        assertEquals(-equator.northeast.latitude, equator.southwest.latitude, 1e-12);
        assertEquals(-equator.northeast.longitude, equator.southwest.longitude, 1e-12);
        assertEquals(longitude(world / 2 + 320, world), equator.northeast.longitude, 1e-9);
    }

    /** The latitude due north of the content at the given distance in metres. */
    private static double latitudeAt(Content content, double metres) {
        // Bisects between the content's latitude and one degree north of it, using Android's own
        // distance so the formatted distance sees the target exactly; 60 halvings shrink the
        // interval far below a millimetre.
        double low = content.getLatitude();
        double high = low + 1;
        for (int i = 0; i < 60; i++) {
            double middle = (low + high) / 2;
            float[] result = new float[1];
            Location.distanceBetween(middle, content.getLongitude(), content.getLatitude(), content.getLongitude(), result);
            if (result[0] < metres) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // high is returned so the distance is never below the target, which matters at 1500 m,
        // where a point just short of it would print 1 km.
        return high;
    }

    private static double longitude(double x, double world) {
        // Inverse of the x formula in the bounds test: pixel 0 is 180 degrees west and pixel world
        // is 180 degrees east.
        return x / world * 360 - 180;
    }

    private static double latitude(double y, double world) {
        // Inverse Mercator: pixel 0 maps to the top edge, and latitude falls as y grows southward.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return names;
    }
}
