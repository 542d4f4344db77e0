/*
 * Provides one table to tests. query records the Uri it was asked for and returns whatever cursor
 * a test put in rows, so a test can check which table was read. Writes change nothing and return
 * null or zero.
 */
package net.ej3.apps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** A device's content provider (clock app alarms, calendar instances) answering one table. */
public class TableProvider extends ContentProvider {

    public MatrixCursor rows;
    public Uri lastUri;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        lastUri = uri;
        // Null until a test sets rows. Projection, selection, arguments and sort order are all
        // ignored.
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
