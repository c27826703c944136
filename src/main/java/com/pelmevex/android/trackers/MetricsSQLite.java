/*
 * Opens the "metrics" database, creating the table on first use. On any version change it drops
 * and recreates the table, so queued rows are discarded.
 */
package com.pelmevex.android.trackers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database that holds the metric URLs queued while offline.
 */
public class MetricsSQLite extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pelmevex.metrics.db";
	private static final int DATABASE_VERSION = 1;

	public MetricsSQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The AUTOINCREMENT _id gives each queued URL a row id. The url column rejects null.
		db.execSQL("CREATE TABLE metrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
				+ "timestamp INTEGER, timestamp_expiration INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop runs before onCreate so that the CREATE TABLE does not fail on an existing
		// table.
		db.execSQL("DROP TABLE IF EXISTS metrics");
		onCreate(db);
	}
}
