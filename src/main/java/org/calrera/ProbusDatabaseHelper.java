/*
 * Creates and upgrades the app's SQLite database of stops, routes, stations and saved stop groups.
 * onCreate builds every table and index, including an FTS3 table for full-text station search.
 * When the target version is 48, onUpgrade drops and recreates stop_info and its index in one
 * transaction, discarding its rows; other targets change nothing.
 */
package org.calrera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.calrera.db.DatabaseHelper;

public class ProbusDatabaseHelper extends DatabaseHelper {


	// database version
	private static final int DATABASE_VERSION = 48;
	private final static String DATABASE_NAME = "probus-data.db";

	public ProbusDatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		AppUtils.logMessage(db.getPath());

		// A failing statement is reported and the statements after it are skipped; these run
		// without a transaction.
		try {

			db.execSQL("create table stop_info("
					+ " id integer primary key,"
					+ "naptan text NOT NULL,"
					+ "name text not null,"
					+ "indicator text,"
					+ "lat real,"
                    + "long real,"
					+ "towards text,"
					+ "buses text,"
					+ "heading INTEGER )");

			// Index for lookups of stops by naptan code.
			db.execSQL("create index naptan_idx ON stop_info (naptan)");

			db.execSQL("create table route_info("
					+ " route text not null,"
					+ "route_dir text not null,"
					+ "stops text not null)");

			db.execSQL("create index route_id_idx ON route_info (route)");

			// naptan and name compare case-insensitively, so equality lookups on either ignore
			// letter case.
			db.execSQL("create table stations_info("
						+ " code integer,"
						+ "naptan text not null collate nocase,"
						+ "name text not null collate nocase,"
						+ "lat real,"
						+ "long real,"
						+ "type text not null)");

			db.execSQL("create index stations_id_idx ON stations_info (code,naptan)");
			// FTS3 virtual table over code, naptan and name for MATCH searches; nothing in this
			// schema links it to stations_info, so its rows are kept separately.
			db.execSQL("create virtual table stations_info_fts using fts3(code,naptan,name)");

			// Favourite stop groups: stops and hidden routes are comma-separated lists.
			db.execSQL("create table stop_groups(id integer primary key autoincrement, name text not null, stops text, routes_filter text)");
		} catch (Exception ex) {
			AppUtils.reportError(ex);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		AppUtils.logMessage("Upgrading database from version " + oldVersion + " to "
				+ newVersion);

		// Checks the target version, not the old one, so an upgrade from 45 or from 47 alike
		// rebuilds stop_info.
		if (newVersion == 48) {

			// Drop, create and index form one step: if any throws, endTransaction runs without
			// setTransactionSuccessful, rolls all back, and the exception propagates.
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS stop_info");

				db.execSQL("create table stop_info("
						+ " id integer primary key,"
						+ "naptan text NOT NULL,"
						+ "name text not null,"
						+ "indicator text,"
						+ "lat real,"
						+ "long real,"
						+ "towards text,"
						+ "buses text,"
						+ "heading INTEGER )");

				db.execSQL("create index naptan_idx ON stop_info (naptan)");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
