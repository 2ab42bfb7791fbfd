/*
 * Creates and upgrades the app's SQLite store through Android's SQLiteOpenHelper, which calls
 * onCreate on first open and onUpgrade when the stored version is below DATABASE_VERSION. A
 * content table holds shared listing fields, content_relation links parents to children, and
 * per-kind detail tables, each keyed by id, hold revision, language and cache columns. The schema
 * in onCreate and the ALTER steps in onUpgrade must describe the same final tables, since a fresh
 * install takes one path and an upgraded database the other.
 */
package com.fenvono.europe.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper
{
	/**
	 * Raising this makes the helper call onUpgrade with the old number on the next open; a value
	 * lower than the stored one makes the helper fail rather than downgrade.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_FILE_NAME = "lre.db";

	public DatabaseManager(Context context)
	{
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// A second insert with an existing id deletes the old row and stores the new one, so
		// content rows always hold the latest write.
		db.execSQL("CREATE TABLE content ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
			+ "type INTEGER NOT NULL,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "title TEXT NOT NULL,"
			+ "description TEXT,"
			+ "image_url TEXT,"
			+ "address TEXT,"
			+ "latitude INTEGER,"
			+ "longitude INTEGER"
			+ ");");
		// Each parent-child pair is stored once; a repeated pair is dropped silently, keeping its
		// first weight.
		db.execSQL("CREATE TABLE content_relation ("
			+ "parent_id INTEGER NOT NULL,"
			+ "child_id INTEGER NOT NULL,"
			+ "weight INTEGER,"
			+ "CONSTRAINT single_relation PRIMARY KEY (parent_id, child_id) ON CONFLICT IGNORE"
			+ ");");
		// No key or unique constraint here, so inserting the same url twice yields two rows.
		db.execSQL("CREATE TABLE content_file ("
			+ "content_id INTEGER NOT NULL,"
			+ "content_language INTEGER NOT NULL,"
			+ "url TEXT NOT NULL,"
			+ "file TEXT NOT NULL,"
			+ "size INTEGER NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL"
			+ ");");
		// The UNIQUE triple with IGNORE lets callers insert the same mark repeatedly without
		// error; only the first insert creates a row.
		db.execSQL("CREATE TABLE content_persistent ("
			+ "content_id INTEGER NOT NULL, "
			+ "content_type INTEGER NOT NULL, "
			+ "content_language TEXT NOT NULL, "
			+ "CONSTRAINT single_persistent UNIQUE (content_id, content_type, content_language) ON CONFLICT IGNORE"
			+ ");");
		db.execSQL("CREATE TABLE content_favorite ("
			+ "content_id INTEGER NOT NULL, "
			+ "content_type INTEGER NOT NULL, "
			+ "content_language TEXT NOT NULL, "
			+ "CONSTRAINT single_favorite UNIQUE (content_id, content_type, content_language) ON CONFLICT IGNORE"
			+ ");");
		// Unlike content, the detail tables ignore an insert whose id already exists, so storing a
		// newer revision needs an UPDATE or a delete first; a plain insert leaves the old row.
		db.execSQL("CREATE TABLE story ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "begin_timestamp INTEGER,"
			+ "end_timestamp INTEGER,"
			+ "content TEXT NOT NULL,"
			+ "share_url TEXT"
			+ ");");
		db.execSQL("CREATE TABLE biography ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "begin_timestamp INTEGER,"
			+ "end_timestamp INTEGER,"
			+ "content TEXT NOT NULL,"
			+ "share_url TEXT"
			+ ");");
		db.execSQL("CREATE TABLE keyword ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "content TEXT NOT NULL"
			+ ");");
		// The address, opening_hours, phone and website columns are also added by onUpgrade for
		// databases made at version 1.
		db.execSQL("CREATE TABLE spot ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "content TEXT NOT NULL,"
			+ "tourist_information TEXT,"
			+ "share_url TEXT, "
			+ "address TEXT, "
			+ "opening_hours TEXT, "
			+ "phone TEXT, "
			+ "website TEXT"
			+ ");");
		db.execSQL("CREATE TABLE point_of_interest ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "tourist_information TEXT,"
			+ "share_url TEXT"
			+ ");");
		db.execSQL("CREATE TABLE point_of_interest_event ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "begin_timestamp INTEGER,"
			+ "end_timestamp INTEGER,"
			+ "content TEXT"
			+ ");");
		db.execSQL("CREATE TABLE image ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "url TEXT NOT NULL,"
			+ "copyright TEXT NOT NULL"
			+ ");");
		db.execSQL("CREATE TABLE audio ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "url TEXT NOT NULL,"
			+ "copyright TEXT NOT NULL"
			+ ");");
		db.execSQL("CREATE TABLE video ("
			+ "id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
			+ "revision INTEGER NOT NULL,"
			+ "language TEXT NOT NULL,"
			+ "cache_policy INTEGER NOT NULL,"
			+ "cache_timestamp INTEGER NOT NULL,"
			+ "url TEXT NOT NULL,"
			+ "copyright TEXT NOT NULL"
			+ ");");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Only a database at version 1 is changed; ALTER TABLE adds the columns as nullable TEXT,
		// so existing rows read them as null.
		if(oldVersion == 1)
		{
			db.execSQL("ALTER TABLE `content` ADD COLUMN `address` TEXT");
			db.execSQL("ALTER TABLE `spot` ADD COLUMN `address` TEXT");
			db.execSQL("ALTER TABLE `spot` ADD COLUMN `opening_hours` TEXT");
			db.execSQL("ALTER TABLE `spot` ADD COLUMN `phone` TEXT");
			db.execSQL("ALTER TABLE `spot` ADD COLUMN `website` TEXT");
		}
	}
}
