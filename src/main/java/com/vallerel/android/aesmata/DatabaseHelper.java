/*
 * Gives the app one SQLite file at version 1. SQLiteOpenHelper calls onCreate the first time the
 * file is opened, and that creates the only table, locations.
 */
package com.vallerel.android.aesmata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, whose table locations holds the camera points of the last update:
 * MainActivity.updateResult writes it and the map screens read it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "aesmata.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four columns are text, so AESData's strings go in unchanged. The longitude column is
		// named long, and MainActivityTest and MapScreenTest query and insert it by that name.
		db.execSQL("create table locations (name text, speed text, latt text, long text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
