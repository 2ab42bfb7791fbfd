package com.fenvono.europe.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fenvono.europe.content.Audio;
import com.fenvono.europe.content.Biography;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.Image;
import com.fenvono.europe.content.Keyword;
import com.fenvono.europe.content.PointOfInterest;
import com.fenvono.europe.content.PointOfInterestEvent;
import com.fenvono.europe.content.Spot;
import com.fenvono.europe.content.Story;
import com.fenvono.europe.content.Video;
import com.fenvono.europe.storage.DatabaseManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the downloaded content list and per-item details in the local SQLite database, and tracks
 * the list's age and language in the default shared preferences. Each database method opens its
 * own handle and closes it before returning.
 */
public class CacheManager {
	
	public static final String KEY_CONTENT_LIST_CACHE_TIMESTAMP = "content_list_cache_timestamp";
	public static final String KEY_CONTENT_LIST_DEVICE_LANGUAGE = "content_list_device_language";
	/**
	 * Cache lifetime in seconds (one hour), matching getCurrentTimestamp. It is also written to
	 * each detail row as cache_policy.
	 */
	public static final int CACHE_POLICY_DEFAULT = 3600;
	
	/**
	 * Child counts per related type for one parent. It is an inner class, so an instance needs an
	 * enclosing CacheManager, and a type with no children keeps a count of 0.
	 */
	public class RelatedContentCount {
		
		public long biographies = 0;
		public long spots = 0;
		public long pois = 0;
		
	}
	
	/**
	 * Calculates and stores the current timestamp, and the current device language in the shared preferences.
	 * This should be done whenever the content list has just been downloaded.
	 * 
	 * @param context
	 */
	public void updateContentListCacheInfo(Context context) {
		
		long timestamp;
		String language;
		
		// Get the current timestamp
		timestamp = getCurrentTimestamp();
		
		// Get the current device language
		language = Locale.getDefault().getLanguage();
		
		// Store the cache info
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_CONTENT_LIST_CACHE_TIMESTAMP, timestamp);
		editor.putString(KEY_CONTENT_LIST_DEVICE_LANGUAGE, language);
		// commit writes synchronously. Its boolean result is not checked.
		editor.commit();
		
	}
	
	/**
	 * Set the content list timestamp to zero (=expired).
	 * 
	 * @param context
	 */
	public void resetContentListTimestamp(Context context) {
		
		// Reset the cache timestamp
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_CONTENT_LIST_CACHE_TIMESTAMP, 0);
		editor.commit();
		
	}
	
	/**
	 * Checks whether there is data available in the cached content list.
	 * 
	 * @param context
	 */
	public boolean isContentListAvailable(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long cacheTimestamp = prefs.getLong(KEY_CONTENT_LIST_CACHE_TIMESTAMP, 0);
		
		// A timestamp of 0 means the list was never saved or was reset by
		// resetContentListTimestamp or clearCache.
		if (cacheTimestamp != 0) {
			
			return true;
			
		}
		else {
			
			return false;
			
		}
		
	}
	
	/**
	 * Checks whether the device language has changed since the cache has last been updated.
	 * 
	 * @param context
	 */
	public boolean didDeviceLanguageChange(Context context) {
		
		String deviceLanguage = Locale.getDefault().getLanguage();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String cacheDeviceLanguage = prefs.getString(KEY_CONTENT_LIST_DEVICE_LANGUAGE, null);
		
		// If no language has been stored yet, the result is false. isContentListAvailable is what
		// reports a missing list.
		if (deviceLanguage != null && cacheDeviceLanguage != null && !cacheDeviceLanguage.equals(deviceLanguage)) {
			
			return true;
			
		}
		else {
			
			return false;
			
		}
		
	}
	
	/**
	 * Checks whether the currently available content list cache is expired.
	 * 
	 * @param context
	 * @return True if expired, False if available.
	 */
	public boolean isContentListExpired(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long cacheTimestamp = prefs.getLong(KEY_CONTENT_LIST_CACHE_TIMESTAMP, 0);
		long currentTimestamp = getCurrentTimestamp();
		
		// The comparison is strict, so a list saved at 1,000,000 is still fresh at 1,003,600 and
		// expired from 1,003,601. A stored timestamp of 0 (never saved or reset) is always
		// expired.
		if (currentTimestamp > (cacheTimestamp + CACHE_POLICY_DEFAULT)) {
			
			return true;
			
		}
		else {
			
			return false;
			
		}
		
	}
	
	/**
	 * Returns the language of the currently stored content list.
	 * 
	 * @param context
	 */
	public String getContentListLanguage(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_CONTENT_LIST_DEVICE_LANGUAGE, null);
		
	}
	
	/**
	 * Returns the current UTC system time, in the form of an UNIX timestamp in seconds.
	 * 
	 * @return The current timestamp.
	 */
	public static long getCurrentTimestamp() {
				
		// Integer division truncates toward zero, so 1,700,000,000,999 ms becomes 1,700,000,000 s.
		return System.currentTimeMillis() / 1000;
		
	}
	
	/**
	 * Parses the returned content list (in JSON format) and fills or replaces the current database table.
	 * 
	 * @param response The returned JSON content header list.
	 */
	public void saveContentList(Context context, String response) {
		
		JSONArray content;		
		SQLiteDatabase db = null;
		
		try {
			
			content = new JSONArray(response);
			
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			// An empty array leaves the existing tables and the stored timestamp and language
			// untouched. This means an empty response does not refresh the cache age.
			if (content.length() > 0) {
				
				// Clear the current contents of the content table.
				db.beginTransaction();
				db.delete("content", null, null);
				db.delete("content_relation", null, null);

				for (int i = 0; content.length() > i; i++) {

					// Get this JSON object at position i.
					JSONObject jsonObject = content.getJSONObject(i);

					// Set up content values.
					ContentValues values = new ContentValues();
					// Id, Type, Revision, Language and Title are required. A missing one throws
					// JSONException, which abandons the whole list.
					values.put("id", jsonObject.getLong("Id"));
					values.put("type", jsonObject.getInt("Type"));
					values.put("revision", jsonObject.getLong("Revision"));
					values.put("language", jsonObject.getString("Language"));
					values.put("title", jsonObject.getString("Title"));

					if (!jsonObject.isNull("Address")) {

						values.put("address", jsonObject.getString("Address"));

					}
					
					// Type decides which optional columns are copied. Types 10 and 11 get
					// description and image; 20 adds coordinates; 21 has image and coordinates but
					// no description; 30 to 32 get only a description. Any other type is stored
					// with just the common columns.
					switch (jsonObject.getInt("Type")) {
					
						case Content.TYPE_STORY:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							if (!jsonObject.isNull("ImageUrl")) {
								
								values.put("image_url", jsonObject.getString("ImageUrl"));
								
							}
							break;
							
						case Content.TYPE_BIO:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							if (!jsonObject.isNull("ImageUrl")) {
								
								values.put("image_url", jsonObject.getString("ImageUrl"));
								
							}
							break;
							
						case Content.TYPE_SPOT:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							if (!jsonObject.isNull("ImageUrl")) {
								
								values.put("image_url", jsonObject.getString("ImageUrl"));
								
							}
							if (!jsonObject.isNull("Latitude")) {
								
								values.put("latitude", jsonObject.getDouble("Latitude"));
								
							}
							if (!jsonObject.isNull("Longitude")) {
								
								values.put("longitude", jsonObject.getDouble("Longitude"));
								
							}
							break;
							
						case Content.TYPE_POI:
							if (!jsonObject.isNull("ImageUrl")) {
								
								values.put("image_url", jsonObject.getString("ImageUrl"));
								
							}
							if (!jsonObject.isNull("Latitude")) {
								
								values.put("latitude", jsonObject.getDouble("Latitude"));
								
							}
							if (!jsonObject.isNull("Longitude")) {
								
								values.put("longitude", jsonObject.getDouble("Longitude"));
								
							}
							break;
							
						case Content.TYPE_IMAGE:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							break;
							
						case Content.TYPE_AUDIO:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							break;
							
						case Content.TYPE_VIDEO:
							if (!jsonObject.isNull("Description")) {
								
								values.put("description", jsonObject.getString("Description"));
								
							}
							break;
							
						default:
							
							break;
					}

					// Create a content_relation entry for every child relation of this content item.
					if (!jsonObject.isNull("Relations")) {

						JSONArray childRelations = jsonObject.getJSONArray("Relations");

						for (int r = 0; childRelations.length() > r; r++) {

							ContentValues relationValues = new ContentValues();
							relationValues.put("parent_id", jsonObject.getLong("Id"));
							relationValues.put("child_id", childRelations.getLong(r));
							// The weight is the child's position in the server's Relations array.
							// getRelatedContent sorts by it only after type and title.
							relationValues.put("weight", r);

							// An insert failure throws SQLException, which ends the method without
							// committing, so the whole list is rolled back rather than partially
							// written.
							db.insertOrThrow("content_relation", null, relationValues);

						}

					}

					// Insert the content values into the next row of the content table.
					db.insertOrThrow("content", null, values);

				}

				// This only marks the transaction for commit. The actual commit happens in the
				// finally block's endTransaction.
				db.setTransactionSuccessful();
				
				// Update the cache info in the shared preferences.
				updateContentListCacheInfo(context);

			}


		}
		catch (JSONException ex) {

			

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (db != null && db.isOpen()) {

				// endTransaction commits only if setTransactionSuccessful was called, and
				// otherwise rolls back. The transaction is open only when the response array was
				// non-empty.
				if (db.inTransaction()) {

					db.endTransaction();

				}

				db.close();

			}

		}
		
	}

	/**
	 * Loads a Content object from a cursor object.
	 * 
	 * @param cursor
	 */
	public Content loadContentWithCursor(Cursor cursor) throws SQLException {
		
		Content content;
		
		content = new Content(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getInt(cursor.getColumnIndexOrThrow("type")), cursor.getLong(cursor.getColumnIndexOrThrow("revision")), cursor.getString(cursor.getColumnIndexOrThrow("language")), cursor.getString(cursor.getColumnIndexOrThrow("title")));

		if (!cursor.isNull(cursor.getColumnIndexOrThrow("description"))) {
			
			content.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
			
		}
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("image_url"))) {
			
			content.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("image_url")));
			
		}
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("address"))) {
			
			content.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
			
		}
		// Coordinates are applied only as a pair. A row with only one of them set gets neither.
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("latitude")) && !cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) {
			
			content.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
			content.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
			
		}
		
		// persistent and favorite are not columns of content; they are produced by the CASE
		// expressions in the callers' queries. Passing a cursor without them makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		content.isPersistent(cursor.getInt(cursor.getColumnIndexOrThrow("persistent")) > 0);
		content.isFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) > 0);
			
		return content;
		
	}
	
	/**
	 * Returns the header row for this id with its persistent and favorite flags, or null if there
	 * is no such row or the query fails.
	 */
	private Content getContentById(Context context, long contentId) {
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Content content = null;
		
		try {
			
			//Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			// The flags come from LEFT JOINs matched on both id and language, so a persistent or
			// favorite mark recorded for another language does not flag this row.
			String rawSQL = 
					"SELECT content.*, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
					"WHERE content.id = ? ORDER BY content.title, content.id ASC LIMIT 1";
			
			// Create and execute the raw query on the content table.
			String[] params = new String[1];
			params[0] = String.valueOf(contentId);
			cursor = db.rawQuery(rawSQL, params);

			// Try to fill the content from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				content = loadContentWithCursor(cursor);

			}
			
			
		} catch (SQLException e) {
			
			
			
		} finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
		return content;
		
	}
	
	/**
	 * Loads all Content items of this type from the local database cache.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param typeId The content type ID of the content to load.
	 */
	public ArrayList<Content> getContentByType(Context context, int typeId) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		// The list stays null both when no rows match and when the query fails, so callers must
		// check for null rather than for an empty list.
		ArrayList<Content> contentList = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			String rawSQL = "SELECT content.*, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
					"WHERE content.type = ? ORDER BY content.title, content.id ASC";

			// Create and execute the raw query on the content table.
			String[] params = new String[1];
			params[0] = String.valueOf(typeId);
			cursor = db.rawQuery(rawSQL, params);

			// Try to fill the content list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				// Initialize the content list.
				contentList = new ArrayList<Content>();

				// Add all rows to the content list.
				do {

					contentList.add(loadContentWithCursor(cursor));

				} while (cursor.moveToNext());

			}

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

		return contentList;

	}
	
	/**
	 * Loads all Content items of this type from the local database cache, ordered by distance to the center point.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param typeId The content type ID of the content to load.
	 * @param latitude The latitude of the center point.
	 * @param longitude The longitude of the center point.
	 */
	public ArrayList<Content> getContentByTypeAndDistance(Context context, int typeId, double latitude, double longitude) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Content> contentList = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			// geo_delta is the squared latitude difference plus the squared longitude difference,
			// in degrees, used only to rank rows. Both axes are shifted to be non-negative, and
			// each difference takes the shorter way round: MIN(d*d, (span-d)*(span-d)), with span
			// 180 for latitude and 360 for longitude. For example, a centre at longitude 179 and a
			// row at -179 shift to 359 and 1, so d = 358 and 360 - 358 = 2, which contributes 4
			// instead of 128164. The centre coordinates are spliced into the SQL as Java double
			// text, which always uses a '.' decimal point whatever the device locale.
			String rawSQL = "SELECT content.*, " +
					"((MIN (ABS((" + latitude + " + 90) - (latitude + 90)) * ABS((" + latitude + " + 90) - (latitude + 90)), ABS(180 - ABS((" + latitude + " + 90) - (latitude + 90))) * ABS(180 - ABS((" + latitude + " + 90) - (latitude + 90))))) + " +
					"(MIN (ABS((" + longitude + " + 180) - (longitude + 180)) * ABS((" + longitude + " + 180) - (longitude + 180)), ABS(360 - ABS((" + longitude + " + 180) - (longitude + 180))) * ABS(360 - ABS((" + longitude + " + 180) - (longitude + 180)))))) AS geo_delta, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language  " +
					"WHERE content.type = ? AND latitude IS NOT NULL AND longitude IS NOT NULL ORDER BY geo_delta, content.title, content.id ASC";

			// Create and execute the raw query on the content table.
			String[] params = new String[1];
			params[0] = String.valueOf(typeId);
			cursor = db.rawQuery(rawSQL, params);

			// Try to fill the content list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				// Initialize the content list.
				contentList = new ArrayList<Content>();

				// Add all rows to the content list.
				do {

					contentList.add(loadContentWithCursor(cursor));

				} while (cursor.moveToNext());

			}

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

		return contentList;

	}
	
	/**
	 * Returns the children of a content object.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param parentId The content ID to load the related details from.
	 * @return The related content.
	 */
	public ArrayList<Content> getRelatedContent(Context context, long parentId, boolean onlyPersistent) {
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Content> contentList = null;
		
		try {
			
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			if (onlyPersistent) {
			
				// The onlyPersistent variant filters on the computed persistent flag here. Each
				// row is then also checked for a detail row by isContentItemCached.
				String rawSQL = 
						"SELECT content.*, " +
						"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
						"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
						"FROM content_relation, content " +
						"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
						"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
						"WHERE content_relation.child_id = content.id AND content_relation.parent_id = ? " +
						"AND persistent = 1 " +
						"ORDER BY content.type, content.title, content_relation.weight, content.id ASC";
				
				// Create and execute the raw query on the content and content_relation table.
				String[] params = new String[1];
				params[0] = String.valueOf(parentId);
				cursor = db.rawQuery(rawSQL, params);	
			
			} else {
				
				String rawSQL = 
						"SELECT content.*, " +
						"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
						"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
						"FROM content_relation, content " +
						"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
						"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
						"WHERE content_relation.child_id = content.id AND content_relation.parent_id = ? " +
						"ORDER BY content.type, content.title, content_relation.weight, content.id ASC";
				
				// Create and execute the raw query on the content and content_relation table.
				String[] params = new String[1];
				params[0] = String.valueOf(parentId);
				cursor = db.rawQuery(rawSQL, params);
				
			}
			
			// Try to fill the relations list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {
				
				// Initialize the relations list.
				contentList = new ArrayList<Content>();
				
				// Add all rows to the relations list.
				do {
					
					Content content = loadContentWithCursor(cursor);
					
					if (onlyPersistent) {
					
						// This check opens a separate database handle for every row while the
						// cursor is still open. In persistent mode it requires only that a detail
						// row exists, not that it is unexpired.
						if (isContentItemCached(context, content, true)) {
							
							contentList.add(content);
							
						}
					
					} else {
					
						// Add this content item to the content list.
						contentList.add(content);
					
					}
					
				} while (cursor.moveToNext());
				
			}
			
		} catch (SQLException e) {
			
			
			
		} finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
		return contentList;
		
	}
	
	/**
	 * Counts the children of the given parent by type. On a failed query the counts stay 0.
	 */
	public RelatedContentCount getRelatedContentCount(Context context, long parentId) {
		
		RelatedContentCount result = new RelatedContentCount();
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			// Children are grouped by type and only types 11, 20 and 21 are counted. Types with no
			// children keep their default count of 0.
			cursor = db.query("content_relation, content", new String[] { "content.type", "COUNT(type) AS items" }, "content_relation.child_id = content.id AND content_relation.parent_id = ? AND content.type IN (11, 20, 21)", new String[] { String.valueOf(parentId) }, "type", null, "type, title, id", null);
			
			if (cursor != null && cursor.moveToFirst()) {
				
				do {
					
					switch (cursor.getInt(cursor.getColumnIndexOrThrow("type"))) {
					
						case Content.TYPE_BIO:
							result.biographies = cursor.getLong(cursor.getColumnIndexOrThrow("items"));
							break;
							
						case Content.TYPE_SPOT:
							result.spots = cursor.getLong(cursor.getColumnIndexOrThrow("items"));
							break;
							
						case Content.TYPE_POI:
							result.pois = cursor.getLong(cursor.getColumnIndexOrThrow("items"));
							break;
					
					}
					
				} while (cursor.moveToNext());
				
			}
			
		} catch (SQLException e) {
			
			
			
		} finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Loads all nearby spots and points of interest from the local database cache, ordered by distance to the center point.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param latitude The latitude of the center point.
	 * @param longitude The longitude of the center point.
	 */
	public ArrayList<Content> getNearbyContent(Context context, double latitude, double longitude) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Content> contentList = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			// This uses the same geo_delta ranking as getContentByTypeAndDistance, restricted to
			// types 20 and 21 and to rows that have both coordinates.
			String rawSQL = "SELECT content.*, " +
					"((MIN (ABS((" + latitude + " + 90) - (latitude + 90)) * ABS((" + latitude + " + 90) - (latitude + 90)), ABS(180 - ABS((" + latitude + " + 90) - (latitude + 90))) * ABS(180 - ABS((" + latitude + " + 90) - (latitude + 90))))) + " +
					"(MIN (ABS((" + longitude + " + 180) - (longitude + 180)) * ABS((" + longitude + " + 180) - (longitude + 180)), ABS(360 - ABS((" + longitude + " + 180) - (longitude + 180))) * ABS(360 - ABS((" + longitude + " + 180) - (longitude + 180)))))) AS geo_delta, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language  " +
					"WHERE content.type IN (20, 21) AND latitude IS NOT NULL AND longitude IS NOT NULL ORDER BY geo_delta, content.title, content.id ASC";
					
			// Execute the raw query on the content table.
			cursor = db.rawQuery(rawSQL, null);

			// Try to fill the content list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				// Initialize the content list.
				contentList = new ArrayList<Content>();

				// Add all rows to the content list.
				do {

					Content content = loadContentWithCursor(cursor);

					contentList.add(content);

				} while (cursor.moveToNext());

			}

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

		return contentList;

	}
	
	/**
	 * Searches the content cache for Stories, Biographies, Spots and Points of Interest matching this search term.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param searchTerm The search term.
	 */
	public ArrayList<Content> searchContent(Context context, String searchTerm) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Content> resultList = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			String rawSQL = "SELECT content.*, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
					"WHERE type IN (10, 11, 20, 21) AND (title LIKE ? OR address LIKE ?) " +
					"ORDER BY content.title, content.id ASC";

			// Create and execute the raw query on the content table.
			String[] params = new String[2];
			// The term is wrapped in % for a substring match against title or address. Any % or _
			// inside the term also acts as a LIKE wildcard, and LIKE matching in SQLite ignores
			// case only for ASCII letters.
			params[0] = "%" + searchTerm + "%";
			params[1] = "%" + searchTerm + "%";
			cursor = db.rawQuery(rawSQL, params);

			// Try to fill the result list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				// Initialize the result list.
				resultList = new ArrayList<Content>();

				// Add all rows to the result list.
				do {

					Content content = loadContentWithCursor(cursor);

					// Add this content item to the content list.
					resultList.add(content);

				} while (cursor.moveToNext());

			}

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

		return resultList;

	}
	
	/**
	 * Parses the returned content items (in JSON format) and fills or replaces the current database tables.
	 * 
	 * @param response The returned JSON content list.
	 */
	public void saveContentItems(Context context, String response) {
		
		JSONObject jsonResponse;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			
			jsonResponse = new JSONObject(response);
				
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			// Only ids that already exist in the content table are saved. A Found entry whose id
			// has no content row is skipped without error.
			if (!jsonResponse.isNull("Found")) {
				
				JSONArray contentFound = jsonResponse.getJSONArray("Found");
				
				for (int i = 0; contentFound.length() > i; i++) {
					
					JSONObject jsonObject = contentFound.getJSONObject(i);
					
					String rawSQL = 
							"SELECT content.*, " +
							"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
							"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
							"FROM content " +
							"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
							"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
							"WHERE content.id = ? LIMIT 1";
					
					// Create and execute the raw query on the content table.
					String[] params = new String[1];
					params[0] = String.valueOf(jsonObject.getLong("Id"));
					cursor = db.rawQuery(rawSQL, params);
					
					// Try to fill the content from the cursor.
					if (cursor != null && cursor.moveToFirst()) {
						
						Content content = loadContentWithCursor(cursor);
						
						// Save this content item to the appropriate database table.
						saveContentItem(db, content, jsonObject);
						
					}
					
					// The cursor is closed and cleared on every iteration, so at most one is open
					// at a time and the finally block does not close it twice.
					if (cursor != null && !cursor.isClosed()) {
						
						cursor.close();
						cursor = null;
						
					}
					
				}
				
			}
			
			if (!jsonResponse.isNull("Unknown")) {
				
				JSONArray contentUnknown = jsonResponse.getJSONArray("Unknown");
				
				for (int i = 0; contentUnknown.length() > i; i++) {
					
					long contentId = contentUnknown.getLong(i);
					
					// Call the cleanup for unknown content ID method.
					cleanupUnknownContentItem(context, contentId);
					
				}
				
			}
		
		}
		catch (JSONException ex) {
			
			
			
		}
		catch (SQLException ex) {
			
			
			
		}
		finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
	}
	
	/**
	 * Returns all persistent content from cache.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 */
	public ArrayList<Content> getPersistentContent(Context context) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Content> contentList = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			// This filters on the computed persistent alias and returns only the four browsable
			// types, grouped by type.
			String rawSQL = "SELECT content.*, " +
					"CASE WHEN(content_persistent.content_id ISNULL) THEN 0 ELSE 1 END AS persistent, " +
					"CASE WHEN(content_favorite.content_id ISNULL) THEN 0 ELSE 1 END AS favorite " +
					"FROM content " +
					"LEFT OUTER JOIN content_persistent ON content_persistent.content_id = content.id AND content_persistent.content_language = content.language " +
					"LEFT OUTER JOIN content_favorite ON content_favorite.content_id = content.id AND content_favorite.content_language = content.language " +
					"WHERE type IN (10, 11, 20, 21) AND persistent = 1 " +
					"ORDER BY content.type, content.title, content.id ASC";

			// Create and execute the raw query on the content table.
			cursor = db.rawQuery(rawSQL, null);

			// Try to fill the content list from the cursor.
			if (cursor != null && cursor.moveToFirst()) {

				// Initialize the content list.
				contentList = new ArrayList<Content>();

				// Add all rows to the content list.
				do {

					contentList.add(loadContentWithCursor(cursor));

				} while (cursor.moveToNext());

			}

		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

		return contentList;

	}
	
	/**
	 * Fills the given ContentValues object with additional content detail values from the given JSON object.
	 * 
	 * @param values The ContentValues object to fill.
	 * @param typeId The content type ID.
	 * @param jsonObject The JSON object.
	 * @return The ContentValues object with extra detail values set.
	 * @throws JSONException
	 */
	public ContentValues fillContentDetailValues(ContentValues values, int typeId, JSONObject jsonObject) throws JSONException {
		
		switch (typeId) {
		
		case Content.TYPE_STORY:
			
			if (!jsonObject.isNull("BeginTimestamp")) {
				
				values.put("begin_timestamp", jsonObject.getLong("BeginTimestamp"));
				
			}
			if (!jsonObject.isNull("EndTimestamp")) {
				
				values.put("end_timestamp", jsonObject.getLong("EndTimestamp"));
				
			}
			if (!jsonObject.isNull("ShareUrl")) {
				
				values.put("share_url", jsonObject.getString("ShareUrl"));
				
			}
			
			values.put("content", jsonObject.getString("Content"));
			
			break;
			
		case Content.TYPE_BIO:
			
			if (!jsonObject.isNull("BeginTimestamp")) {
				
				values.put("begin_timestamp", jsonObject.getLong("BeginTimestamp"));
				
			}
			if (!jsonObject.isNull("EndTimestamp")) {
				
				values.put("end_timestamp", jsonObject.getLong("EndTimestamp"));
				
			}
			if (!jsonObject.isNull("ShareUrl")) {
				
				values.put("share_url", jsonObject.getString("ShareUrl"));
				
			}
			
			values.put("content", jsonObject.getString("Content"));
			
			break;
			
		case Content.TYPE_KEYWORD:
			
			values.put("content", jsonObject.getString("Content"));
			
			break;
			
		case Content.TYPE_SPOT:
			
			values.put("content", jsonObject.getString("Content"));
			
			if (!jsonObject.isNull("TouristInformation")) {
				
				values.put("tourist_information", jsonObject.getString("TouristInformation"));
				
			}
			if (!jsonObject.isNull("ShareUrl")) {
				
				values.put("share_url", jsonObject.getString("ShareUrl"));
				
			}
			// For spots the address is kept in the spot table as well as in content.
			if (!jsonObject.isNull("Address")) {
				
				values.put("address", jsonObject.getString("Address"));
				
			}
			if (!jsonObject.isNull("OpeningHours")) {
				
				values.put("opening_hours", jsonObject.getString("OpeningHours"));
				
			}
			if (!jsonObject.isNull("Phone")) {
				
				values.put("phone", jsonObject.getString("Phone"));
				
			}
			if (!jsonObject.isNull("Website")) {
				
				values.put("website", jsonObject.getString("Website"));
				
			}
			
			break;
			
		case Content.TYPE_POI:
			
			if (!jsonObject.isNull("TouristInformation")) {
				
				values.put("tourist_information", jsonObject.getString("TouristInformation"));
				
			}
			if (!jsonObject.isNull("ShareUrl")) {
				
				values.put("share_url", jsonObject.getString("ShareUrl"));
				
			}
			
			break;
			
		case Content.TYPE_POI_EVENT:
			
			if (!jsonObject.isNull("BeginTimestamp")) {
				
				values.put("begin_timestamp", jsonObject.getLong("BeginTimestamp"));
				
			}
			if (!jsonObject.isNull("EndTimestamp")) {
				
				values.put("end_timestamp", jsonObject.getLong("EndTimestamp"));
				
			}
			
			values.put("content", jsonObject.getString("Content"));
			
			break;
			
		case Content.TYPE_IMAGE:
		case Content.TYPE_AUDIO:
		case Content.TYPE_VIDEO:
			
			values.put("url", jsonObject.getString("Url"));
			values.put("copyright", jsonObject.getString("Copyright"));
			
			break;
		
		}
		
		return values;
		
	}
	
	/**
	 * Saves or replaces a content item in the appropriate database table, depending on its content type.
	 * 
	 * @param db The writable SQLiteDatabase object. 
	 * @param content The content object for this content item.
	 * @param jsonObject The JSON detail object belonging to this content item.
	 */
	public void saveContentItem(SQLiteDatabase db, Content content, JSONObject jsonObject) {
		
		Cursor cursor = null;
		
		try {
			
			// A null table means the type has no detail table, and nothing is written.
			String table = getTableForContentType(content.getType()); 
			
			if (table != null) {
				
				// This existence check picks update or insert. The id column is set only on
				// insert, because an update addresses the row through its WHERE clause.
				cursor = db.query(table, new String[] { "id" }, "id = ?", new String[] { String.valueOf(content.getId()) }, null, null, null, "1");
				
				ContentValues values = new ContentValues();
				values.put("revision", jsonObject.getLong("Revision"));
				values.put("language", content.getLanguage());
				// Every save restamps the row with the current time and the default policy, which
				// restarts its one-hour validity.
				values.put("cache_timestamp", getCurrentTimestamp());
				values.put("cache_policy", CACHE_POLICY_DEFAULT);
				
				// If the cursor is null, nothing is written.
				if (cursor != null && cursor.getCount() > 0) {
					
					// Fill additional content detail values.
					values = fillContentDetailValues(values, content.getType(), jsonObject);
					
					// Update this content item with the extra details.
					db.update(table, values, "id = ?", new String[] { String.valueOf(content.getId()) });
					
				} else if (cursor != null) {
					
					values.put("id", jsonObject.getLong("Id"));
					
					// Fill additional content detail values.
					values = fillContentDetailValues(values, content.getType(), jsonObject);
					
					// Insert this content item with the extra details.
					db.insertOrThrow(table, null, values);
					
				}
				
			}
			
		}
		catch (JSONException e) {
			
			
			
		}
		catch (SQLException e) {
			
			
			
		}
		finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
		}
		
	}
	
	/**
	 * Returns the appropriate table name for a given content type.
	 * 
	 * @param contentType The content type ID.
	 * @return The table name.
	 */
	public String getTableForContentType(int contentType) {
		
		String tableName;
		
		switch (contentType) {
		
		case Content.TYPE_STORY:
			tableName = "story";
			break;
			
		case Content.TYPE_BIO:
			tableName = "biography";
			break;
			
		case Content.TYPE_KEYWORD:
			tableName = "keyword";
			break;
			
		case Content.TYPE_SPOT:
			tableName = "spot";
			break;
			
		case Content.TYPE_POI:
			tableName = "point_of_interest";
			break;
			
		case Content.TYPE_POI_EVENT:
			tableName = "point_of_interest_event";
			break;
			
		case Content.TYPE_IMAGE:
			tableName = "image";
			break;
			
		case Content.TYPE_AUDIO:
			tableName = "audio";
			break;
			
		case Content.TYPE_VIDEO:
			tableName = "video";
			break;
			
		// Types without a detail table map to null. Every caller here checks for null and then
		// skips the item.
		default:
			tableName = null;
			break;
		
		}
		
		return tableName;
		
	}
	
	/**
	 * Checks whether a certain content item is cached and valid.
	 * 
	 * @param content The content object for this content item.
	 * @param onlyPersistent Whether or not only persistent content should be checked.
	 * @return True if cached, false otherwise.
	 */
	public boolean isContentItemCached(Context context, Content content, boolean onlyPersistent) {
		
		boolean cached = false;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			String table = getTableForContentType(content.getType());
			
			if (table != null) {
				
				if (onlyPersistent) {
					
					// In persistent mode, expiry is ignored: the row only has to exist in the type
					// table.
					cursor = db.query(table, new String[] { "id" }, "id = ?", new String[] { String.valueOf(content.getId()) }, null, null, null, "1");
					
				} else {
				
					// A detail row is valid while cache_timestamp + cache_policy > now. A row
					// saved at 1,000,000 with the default policy is valid up to 1,003,599 and
					// stops being valid at 1,003,600.
					cursor = db.query(table, new String[] { "id" }, "id = ? AND cache_timestamp + cache_policy > " + getCurrentTimestamp(), new String[] { String.valueOf(content.getId()) }, null, null, null, "1");
				
				}
				
				if (cursor != null && cursor.moveToFirst()) {
					
					cached = true;
					
				}
				
			}
			 			
		}
		catch (SQLException e) {
					
			
		
		}
		finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
		return cached;
		
	}
	
	/**
	 * Gets a certain content item from the appropriate database table, depending on its content type.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param content The content object for this content item.
	 * @param onlyPersistent Whether or not only persistent content should be checked.
	 * @return The ContentItem object.
	 */
	public ContentItem getContentItem(Context context, Content content, boolean onlyPersistent) {
		
		ContentItem contentItem = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			
			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);
			
			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			String table = getTableForContentType(content.getType());
			
			if (table != null) {
				
				if (onlyPersistent) {
					
					cursor = db.query(table, null, "id = ?", new String[] { String.valueOf(content.getId()) }, null, null, null, "1");
					
				} else {
				
					cursor = db.query(table, null, "id = ? AND cache_timestamp + cache_policy > " + getCurrentTimestamp(), new String[] { String.valueOf(content.getId()) }, null, null, null, "1");
				
				}
				
				// Only one detail row is read, because the queries above end with LIMIT 1.
				if (cursor != null && cursor.moveToFirst()) {
					
					// Depending on the content type ID we fill the content item object.
					switch (content.getType()) {
					
					case Content.TYPE_STORY:
						
						Story story = new Story(content);
						story = (Story)loadContentItemFieldsWithCursor(context, story, cursor, onlyPersistent);
						
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("begin_timestamp"))) {
							
							story.setBeginTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("begin_timestamp")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("end_timestamp"))) {
							
							story.setEndTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("share_url"))) {
							
							story.setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("share_url")));
							
						}
						
						story.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
						
						contentItem = story;
						
						break;
						
					case Content.TYPE_BIO:
						
						Biography biography = new Biography(content);
						biography = (Biography)loadContentItemFieldsWithCursor(context, biography, cursor, onlyPersistent);
						
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("begin_timestamp"))) {
							
							biography.setBeginTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("begin_timestamp")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("end_timestamp"))) {
							
							biography.setEndTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("share_url"))) {
							
							biography.setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("share_url")));
							
						}
						
						biography.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
						
						contentItem = biography;
						
						break;
						
					case Content.TYPE_KEYWORD:
						
						Keyword keyword = new Keyword(content);
						keyword = (Keyword)loadContentItemFieldsWithCursor(context, keyword, cursor, onlyPersistent);
						
						keyword.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
						
						contentItem = keyword;
						
						break;
						
					case Content.TYPE_SPOT:
						
						Spot spot = new Spot(content);
						spot = (Spot)loadContentItemFieldsWithCursor(context, spot, cursor, onlyPersistent);
						
						spot.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
						spot.setTouristInformation(cursor.getString(cursor.getColumnIndexOrThrow("tourist_information")));
						
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("share_url"))) {
							
							spot.setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("share_url")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("address"))) {
							
							spot.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("opening_hours"))) {
							
							spot.setOpeningHours(cursor.getString(cursor.getColumnIndexOrThrow("opening_hours")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("phone"))) {
							
							spot.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("website"))) {
							
							spot.setWebsite(cursor.getString(cursor.getColumnIndexOrThrow("website")));
							
						}
						
						contentItem = spot;
						
						break;
						
					case Content.TYPE_POI:
						
						PointOfInterest pointOfInterest = new PointOfInterest(content);
						pointOfInterest = (PointOfInterest)loadContentItemFieldsWithCursor(context, pointOfInterest, cursor, onlyPersistent);
						
						pointOfInterest.setTouristInformation(cursor.getString(cursor.getColumnIndexOrThrow("tourist_information")));
						
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("share_url"))) {
							
							pointOfInterest.setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("share_url")));
							
						}
						
						contentItem = pointOfInterest;
						
						break;
						
					case Content.TYPE_POI_EVENT:
						
						PointOfInterestEvent pointOfInterestEvent = new PointOfInterestEvent(content);
						pointOfInterestEvent = (PointOfInterestEvent)loadContentItemFieldsWithCursor(context, pointOfInterestEvent, cursor, onlyPersistent);
						
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("begin_timestamp"))) {
							
							pointOfInterestEvent.setBeginTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("begin_timestamp")));
							
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("end_timestamp"))) {
							
							pointOfInterestEvent.setEndTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp")));
							
						}
						
						pointOfInterestEvent.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
						
						contentItem = pointOfInterestEvent;
						
						break;
						
					case Content.TYPE_IMAGE:
						
						Image image = new Image(content);
						image = (Image)loadContentItemFieldsWithCursor(context, image, cursor, onlyPersistent);
						
						image.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
						image.setCopyright(cursor.getString(cursor.getColumnIndexOrThrow("copyright")));
						
						contentItem = image;
						
						break;
						
					case Content.TYPE_AUDIO:
						
						Audio audio = new Audio(content);
						audio = (Audio)loadContentItemFieldsWithCursor(context, audio, cursor, onlyPersistent);
						
						audio.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
						audio.setCopyright(cursor.getString(cursor.getColumnIndexOrThrow("copyright")));
						
						contentItem = audio;
						
						break;
						
					case Content.TYPE_VIDEO:
						
						Video video = new Video(content);
						video = (Video)loadContentItemFieldsWithCursor(context, video, cursor, onlyPersistent);
						
						video.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
						video.setCopyright(cursor.getString(cursor.getColumnIndexOrThrow("copyright")));
						
						contentItem = video;
						
						break;
						
					}
					
				}
				
			}
			
		}
		catch (SQLException e) {
			
			
			
		}
		finally {
			
			if (cursor != null && !cursor.isClosed()) {
				
				cursor.close();
				
			}
			
			if (db != null && db.isOpen()) {
				
				db.close();
				
			}
			
		}
		
		return contentItem;
	}
	
	/**
	 * Loads a ContentItem's fields from a cursor, used for the child objects in getContentItem().
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param contentItem The ContentItem object to apply the fields to.
	 * @param cursor The cursor object containing the fields.
	 * @param onlyPersistent Whether or not only persistent content should be checked.
	 */
	public ContentItem loadContentItemFieldsWithCursor(Context context, ContentItem contentItem, Cursor cursor, boolean onlyPersistent) throws SQLException {
		
		// Apply the generic ContentItem fields.
		contentItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
		contentItem.setRevision(cursor.getLong(cursor.getColumnIndexOrThrow("revision")));
		contentItem.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("language")));
		contentItem.setCachePolicy(cursor.getLong(cursor.getColumnIndexOrThrow("cache_policy")));
		contentItem.setCacheTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("cache_timestamp")));
		
		// Apply the related content (if any).
		contentItem.setRelatedContent(getRelatedContent(context, contentItem.getContentHeader().getId(), onlyPersistent));
		
		return contentItem;
		
	}
	
	/**
	 * Cleans up the content cache by removing all expired, non-persistent content items.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 */
	public void cleanupExpiredContentItems(Context context) {

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();

			// Delete all expired content items from all content item tables.
			db.delete("audio", "id IN (SELECT audio.id FROM audio LEFT OUTER JOIN content_persistent ON content_persistent.content_id = audio.id WHERE content_persistent.content_id ISNULL AND audio.cache_timestamp + audio.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("biography", "id IN (SELECT biography.id FROM biography LEFT OUTER JOIN content_persistent ON content_persistent.content_id = biography.id WHERE content_persistent.content_id ISNULL AND biography.cache_timestamp + biography.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("image", "id IN (SELECT image.id FROM image LEFT OUTER JOIN content_persistent ON content_persistent.content_id = image.id WHERE content_persistent.content_id ISNULL AND image.cache_timestamp + image.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("keyword", "id IN (SELECT keyword.id FROM keyword LEFT OUTER JOIN content_persistent ON content_persistent.content_id = keyword.id WHERE content_persistent.content_id ISNULL AND keyword.cache_timestamp + keyword.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("point_of_interest", "id IN (SELECT point_of_interest.id FROM point_of_interest LEFT OUTER JOIN content_persistent ON content_persistent.content_id = point_of_interest.id WHERE content_persistent.content_id ISNULL AND point_of_interest.cache_timestamp + point_of_interest.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("point_of_interest_event", "id IN (SELECT point_of_interest_event.id FROM point_of_interest_event LEFT OUTER JOIN content_persistent ON content_persistent.content_id = point_of_interest_event.id WHERE content_persistent.content_id ISNULL AND point_of_interest_event.cache_timestamp + point_of_interest_event.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("spot", "id IN (SELECT spot.id FROM spot LEFT OUTER JOIN content_persistent ON content_persistent.content_id = spot.id WHERE content_persistent.content_id ISNULL AND spot.cache_timestamp + spot.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("story", "id IN (SELECT story.id FROM story LEFT OUTER JOIN content_persistent ON content_persistent.content_id = story.id WHERE content_persistent.content_id ISNULL AND story.cache_timestamp + story.cache_policy < " + getCurrentTimestamp() + ")", null);
			db.delete("video", "id IN (SELECT video.id FROM video LEFT OUTER JOIN content_persistent ON content_persistent.content_id = video.id WHERE content_persistent.content_id ISNULL AND video.cache_timestamp + video.cache_policy < " + getCurrentTimestamp() + ")", null);
			
			// VACUUM.
			db.execSQL("VACUUM;");
			
		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

	}
	
	/**
	 * Removes all traces of a given unknown content ID.
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 * @param unknownId The unknown content ID.
	 */
	public void cleanupUnknownContentItem(Context context, long unknownId) {

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			// Initialize database manager.
			DatabaseManager databaseManager = new DatabaseManager(context);

			// Open the database.
			db = databaseManager.getWritableDatabase();
			
			// Get this content item.
			Content content = getContentById(context, unknownId);
			
			// Remove this content item from the specific content item table.
			if (content != null) {
				
				String table = getTableForContentType(content.getType());
				
				if (table != null) {
					
					db.delete(table, "id = ?", new String[] { String.valueOf(content.getId()) });
					
				}
				
			}
			
			// Remove all content relations linked to this content ID.
			db.delete("content_favorite", "content_id = ?", new String[] { String.valueOf(unknownId) });
			db.delete("content_persistent", "content_id = ?", new String[] { String.valueOf(unknownId) });
			// Relations are removed in both directions, so the id disappears both as a parent and
			// as a child.
			db.delete("content_relation", "parent_id = ? OR child_id = ?", new String[] { String.valueOf(unknownId), String.valueOf(unknownId) });
			
			// Remove this content item from the main content table.
			db.delete("content", "id = ?", new String[] { String.valueOf(unknownId) });
			
		}
		catch (SQLException ex) {

			

		}
		finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();

			}

			if (db != null && db.isOpen()) {

				db.close();

			}

		}

	}
	
	/**
	 * Clears the whole application cache (including persistent content).
	 * 
	 * @param context Context of the application, or another context bound to this application.
	 */
	public void clearCache(Context context) {
		
		// Deleting the database file also drops persistent and favorite content.
		context.deleteDatabase("lre.db");
		
		// Zeroing the timestamp makes isContentListAvailable return false and isContentListExpired
		// return true, so the list is fetched again.
		resetContentListTimestamp(context);
		
	}

}
