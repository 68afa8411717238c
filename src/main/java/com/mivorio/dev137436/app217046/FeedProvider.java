/*
 * Stores feeds and their videos in two SQLite tables and serves them through content URIs. Each
 * public entry point first maps the URI to a code with match, which throws for unknown URIs.
 * tableOf and contentUriOf turn that code into the table to touch and the URI to notify, and
 * rowSelection with rowSelectionArgs add an id condition for row URIs. Writes run in the
 * transaction methods, which receive an open database. Each write that changes rows posts a change
 * on the table's URI, the same URI that query registers its cursors on.
 */
package com.mivorio.dev137436.app217046;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

/**
 * The feeds and videos of FeedContract in an SQLite database. A URI ending in a row id narrows
 * query, update and delete to that row.
 */
public class FeedProvider extends SQLiteContentProvider {
    private static final String DATABASE_NAME = "feeds.db";
    /**
     * Raising DATABASE_VERSION makes onUpgrade drop and recreate both tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by URI_MATCHER; the even ones are the single-row forms ending in a numeric
     * id.
     */
    private static final int FEEDS = 1;
    private static final int FEED_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A # segment matches only digits, so a path such as feeds/abc gets NO_MATCH and match
        // throws.
        URI_MATCHER.addURI(FeedContract.AUTHORITY, FeedsTable.TABLE_NAME, FEEDS);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, FeedsTable.TABLE_NAME + "/#", FEED_ID);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME, VIDEOS);
        URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME + "/#", VIDEO_ID);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // LINK is UNIQUE, so a second row with the same link fails; insertInTransaction looks
            // the link up first so it can return the existing row instead.
            db.execSQL("CREATE TABLE " + FeedsTable.TABLE_NAME + " ("
                    + FeedsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FeedsTable.TITLE + " TEXT, "
                    + FeedsTable.LINK + " TEXT NOT NULL UNIQUE, "
                    + FeedsTable.LAST_UPDATE + " TEXT)");
            // A video is unique per channel: the same VIDEO_ID may appear under two CHANNEL_ID
            // values, but a repeat within one channel makes insertOrThrow throw.
            db.execSQL("CREATE TABLE " + VideosTable.TABLE_NAME + " ("
                    + VideosTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VideosTable.CHANNEL_ID + " INTEGER NOT NULL, "
                    + VideosTable.TITLE + " TEXT, "
                    + VideosTable.VIDEO_ID + " TEXT NOT NULL, "
                    + VideosTable.DESCRIPTION + " TEXT, "
                    + VideosTable.PUBDATE + " TEXT, "
                    + VideosTable.THUMB + " TEXT, "
                    + VideosTable.LAST_UPDATE + " TEXT, "
                    + "UNIQUE (" + VideosTable.CHANNEL_ID + ", " + VideosTable.VIDEO_ID + "))");
        }

        /**
         * The tables only cache what the feeds hold, so an old schema is dropped and refetched.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // IF EXISTS keeps the upgrade from failing when a table is already missing.
            db.execSQL("DROP TABLE IF EXISTS " + VideosTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + FeedsTable.TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new DatabaseHelper(getContext());
    }

    /**
     * Turns the URI into one of the four codes; every public method goes through here, so an
     * unknown URI fails before any database work.
     */
    private static int match(final Uri uri) {
        int code = URI_MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /**
     * Any code that is not a feed code is taken as a video code; this holds only because match
     * never lets NO_MATCH through.
     */
    private static String tableOf(final int code) {
        return (code == FEEDS || code == FEED_ID) ? FeedsTable.TABLE_NAME : VideosTable.TABLE_NAME;
    }

    private static Uri contentUriOf(final int code) {
        return (code == FEEDS || code == FEED_ID) ? FeedsTable.CONTENT_URI : VideosTable.CONTENT_URI;
    }

    private static boolean isRowUri(final int code) {
        return code == FEED_ID || code == VIDEO_ID;
    }

    /** For a row URI, the selection narrowed to its id. */
    private static String rowSelection(final int code, final String selection) {
        // concatenateWhere wraps both parts, so for feeds/7 with selection "title = ?" the query
        // gets "(title = ?) AND (_id = ?)"; a null or empty selection leaves just the id
        // condition.
        return isRowUri(code) ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?") : selection;
    }

    /** For a row URI, the arguments with its id last, matching rowSelection. */
    private static String[] rowSelectionArgs(final int code, final Uri uri, final String[] selectionArgs) {
        // The id goes after the caller's arguments because its ? comes last in rowSelection; for
        // feeds/7 with arguments {"x"} this gives {"x", "7"}.
        return isRowUri(code)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Long.toString(ContentUris.parseId(uri))})
                : selectionArgs;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Grouping and having are not offered; sortOrder goes straight to SQLite.
        Cursor cursor = db.query(tableOf(code), projection, rowSelection(code, selection),
                rowSelectionArgs(code, uri, selectionArgs), null, null, sortOrder);
        // Observers of the table's URI (the CursorLoader) hear of every change to it.
        cursor.setNotificationUri(getContext().getContentResolver(), contentUriOf(code));
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        int code = match(uri);
        // Row URIs give the item type and table URIs the dir type, both ending in the authority
        // and the table name.
        return (isRowUri(code) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + "vnd." + FeedContract.AUTHORITY + "." + tableOf(code);
    }

    /**
     * A feed whose link is already stored is not added again: its existing row's URI is returned
     * and the row is left as it is.
     */
    @Override
    protected Uri insertInTransaction(final SQLiteDatabase db, final Uri uri, final ContentValues values) {
        int code = match(uri);
        Uri contentUri = contentUriOf(code);

        // The lookup runs only for the feeds table URI with a link present; a missing link goes on
        // to the insert, where NOT NULL on LINK rejects it.
        if (code == FEEDS && values.getAsString(FeedsTable.LINK) != null) {
            Cursor existing = db.query(FeedsTable.TABLE_NAME, new String[]{FeedsTable._ID},
                    FeedsTable.LINK + " = ?", new String[]{values.getAsString(FeedsTable.LINK)},
                    null, null, null);
            try {
                // Returning here skips postNotifyChange, since no row changed.
                if (existing.moveToFirst())
                    return ContentUris.withAppendedId(contentUri, existing.getLong(0));
            } finally {
                existing.close();
            }
        }

        // insertOrThrow raises on a constraint failure, such as a repeated video, instead of
        // returning -1, so the returned URI carries a real row id.
        long rowId = db.insertOrThrow(tableOf(code), null, values);
        postNotifyChange(contentUri);
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    protected int updateInTransaction(final SQLiteDatabase db, final Uri uri, final ContentValues values,
                                      final String selection, final String[] selectionArgs) {
        int code = match(uri);
        int count = db.update(tableOf(code), values, rowSelection(code, selection),
                rowSelectionArgs(code, uri, selectionArgs));
        // Observers are told only when at least one row was changed; the same rule holds for
        // delete.
        if (count > 0)
            postNotifyChange(contentUriOf(code));
        return count;
    }

    @Override
    protected int deleteInTransaction(final SQLiteDatabase db, final Uri uri, final String selection,
                                      final String[] selectionArgs) {
        int code = match(uri);
        int count = db.delete(tableOf(code), rowSelection(code, selection),
                rowSelectionArgs(code, uri, selectionArgs));
        if (count > 0)
            postNotifyChange(contentUriOf(code));
        return count;
    }
}
