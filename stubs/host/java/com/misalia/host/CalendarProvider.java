// Stand-in for the host's calendar provider (CalendarContract.Events of the system calendar app):
// keeps the events in an in-memory SQLite table and answers inserts and queries as that provider does.
package com.misalia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Answers every call from one in-memory Events table, ignoring the URI, so events last only as
 * long as this provider instance.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("Events", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the system provider, inserts here need no calendar_id, dtstart or timezone.
        return ContentUris.withAppendedId(uri, db.insert("Events", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("Events", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("Events", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/event";
    }
}
