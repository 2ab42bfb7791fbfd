/*
 * Marks or unmarks content as a favorite through rows in the content_favorite table, keyed by id,
 * type and language. Each call opens its own writable database and closes it in the finally block.
 */
package com.fenvono.europe.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.storage.DatabaseManager;

public class FavoriteManager {
	
	public static void flagContentFavorite(Context context, Content content, boolean flag) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			DatabaseManager databaseManager = new DatabaseManager(context);
			database = databaseManager.getWritableDatabase();
			// Flagging inserts one row; if insertOrThrow raises SQLException, the catch returns
			// quietly and no row is added.
			if (flag == true) {
				ContentValues values = new ContentValues();
		        values.put("content_id", content.getId());
		        values.put("content_type", content.getType());
		        values.put("content_language", content.getLanguage());
		        database.insertOrThrow("content_favorite", null, values); 
			} else {
				// Unflagging deletes all rows matching the three keys; content that was never
				// flagged is left as it is.
				database.delete(
					"content_favorite", 
					"content_id = ? AND content_type = ? AND content_language = ?", 
					new String[] { String.valueOf(content.getId()), String.valueOf(content.getType()), content.getLanguage() }
				);
			}
		} catch (SQLException exception) {
			return;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
}
