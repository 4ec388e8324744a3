/*
 * Stores feeds and their videos in a SQLite database and exposes both tables through a
 * ContentProvider, with the table named by the URI's path. Query cursors register for change
 * notification on their URI. Inserts into videos, and every update and delete, notify that URI, so
 * those cursors learn of the change.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Serves content://AUTHORITY/feeds and /videos, optionally followed by a row id. */
public class FeedProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens feeds.db lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE link is what lets insert ignore a repeated feed; videos have no such
                // constraint, so YouTubeService matches rows on channel_id and video_id itself.
                db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                        + " video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (uri.getPathSegments().size() > 1) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        if (sortOrder == null && table.equals("videos")) {
            // pubdate is compared as text, so 2024-03-15T08:00:00+00:00 sorts before
            // 2024-03-08T08:00:00+00:00.
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A feed whose link is already stored is not inserted again; its row's URI is returned. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The last segment names the table, so inserts must use the bare table URI.
        String table = uri.getLastPathSegment();
        if (table.equals("feeds")) {
            // On a duplicate link this inserts nothing and returns -1, so the row id is looked up
            // by link in both cases.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            return ContentUris.withAppendedId(uri, DatabaseUtils.longForQuery(db, "SELECT _id FROM feeds WHERE link=?",
                    new String[] { values.getAsString("link") }));
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Takes the table from the last segment; the selection and its arguments pass straight to
        // SQLite, and a null selection touches every row. Observers are notified even when nothing
        // matched.
        int count = helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
