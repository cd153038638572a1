/*
 * Content provider that serves call, SMS and traffic event rows from the database opened by
 * DatabaseHelper, under the AUTHORITY "nitro.phonestats.providers.events". A static UriMatcher
 * turns each URI into an integer code. query maps the code to one of the tables "callevents",
 * "smsevents" or "trafficevents" and may add a WHERE filter on _id, type or period. insert accepts
 * only the three base collection URIs and notifies observers of the URI. getType returns a dir
 * MIME type for collections and an item type for single rows. delete and update return 0 without
 * touching the database.
 */
package nitro.phonestats.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import nitro.phonestats.core.helper.DatabaseHelper;

public class DataProvider extends ContentProvider {

    public static final String AUTHORITY = "nitro.phonestats.providers.events";

    /**
     * Each public URI here has a path that is registered in the matcher below, so a client using
     * these constants always reaches a known branch.
     */
    public static final Uri CONTENT_URI_CALLS = Uri.parse("content://"
            + AUTHORITY + "/" + "calls");

    public static final Uri CONTENT_URI_CALLS_MISSED = Uri.parse("content://"
            + AUTHORITY + "/" + "calls/missed");
    public static final Uri CONTENT_URI_CALLS_FAILED = Uri.parse("content://"
            + AUTHORITY + "/" + "calls/failed");

    public static final Uri CONTENT_URI_CALLS_OUTGOING = Uri.parse("content://"
            + AUTHORITY + "/" + "calls/outgoing");

    public static final Uri CONTENT_URI_CALLS_INCOMING = Uri.parse("content://"
            + AUTHORITY + "/" + "calls/incoming");

    public static final Uri CONTENT_URI_SMS = Uri.parse("content://"
            + AUTHORITY + "/" + "sms");

    public static final Uri CONTENT_URI_SMS_INCOMING = Uri.parse("content://"
            + AUTHORITY + "/" + "sms/incoming");

    public static final Uri CONTENT_URI_SMS_OUTGOING = Uri.parse("content://"
            + AUTHORITY + "/" + "sms/outgoing");

    public static final Uri CONTENT_URI_TRAFFIC = Uri.parse("content://"
            + AUTHORITY + "/" + "traffic");

    public static final Uri CONTENT_URI_TRAFFIC_DAILY = Uri.parse("content://"
            + AUTHORITY + "/" + "traffic/daily");

    public static final Uri CONTENT_URI_TRAFFIC_MONTHLY = Uri
            .parse("content://" + AUTHORITY + "/" + "traffic/monthly");

    public static final Uri CONTENT_URI_TRAFFIC_WEEKLY = Uri
            .parse("content://" + AUTHORITY + "/" + "traffic/weekly");

    /**
     * These match codes only need to be distinct from each other and from UriMatcher.NO_MATCH;
     * their values have no other meaning here.
     */
    private static final int CALLS = 1;

    private static final int CALLS_ID = 2;

    private static final int CALLS_MISSED = 3;

    private static final int CALLS_FAILED = 4;

    private static final int CALLS_OUTGOING = 5;

    private static final int CALLS_INCOMING = 6;

    private static final int SMS = 13;

    private static final int SMS_ID = 14;

    private static final int SMS_INCOMING = 15;

    private static final int SMS_OUTGOING = 16;

    private static final int TRAFFIC = 17;

    private static final int TRAFFIC_ID = 18;
    private static final int TRAFFIC_DAILY = 19;
    private static final int TRAFFIC_WEEKLY = 20;
    private static final int TRAFFIC_MONTHLY = 21;

    /**
     * Item types describe one row, reached through a "#" URI; the _DIR types describe a collection
     * of rows.
     */
    private static final String CONTENT_TYPE_CALLS = "vnd.android.cursor.item/"
            + AUTHORITY + ".calls";

    private static final String CONTENT_TYPE_CALLS_DIR = "vnd.android.cursor.dir/"
            + AUTHORITY + ".calls";

    private static final String CONTENT_TYPE_SMS = "vnd.android.cursor.item/"
            + AUTHORITY + ".sms";

    private static final String CONTENT_TYPE_SMS_DIR = "vnd.android.cursor.dir/"
            + AUTHORITY + ".sms";

    private static final String CONTENT_TYPE_TRAFFIC = "vnd.android.cursor.item/"
            + AUTHORITY + ".traffic";

    private static final String CONTENT_TYPE_TRAFFIC_DIR = "vnd.android.cursor.dir/"
            + AUTHORITY + ".traffic";

    /**
     * Assigned in onCreate; every query or insert gets its database through this helper.
     */
    private DatabaseHelper databaseHelper;

    private static final UriMatcher uriMatcher;
    static {

        // The root gets NO_MATCH, so an unregistered path matches to -1 and reaches the default
        // branch of each switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "calls", CALLS);

        // "#" matches only a numeric segment: "calls/42" gives CALLS_ID, while "calls/missed"
        // matches its own literal entry below.
        uriMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID);

        uriMatcher.addURI(AUTHORITY, "calls/missed", CALLS_MISSED);
        uriMatcher.addURI(AUTHORITY, "calls/failed", CALLS_FAILED);

        uriMatcher.addURI(AUTHORITY, "calls/outgoing", CALLS_OUTGOING);

        uriMatcher.addURI(AUTHORITY, "calls/incoming", CALLS_INCOMING);

        uriMatcher.addURI(AUTHORITY, "sms", SMS);

        uriMatcher.addURI(AUTHORITY, "sms/#", SMS_ID);

        uriMatcher.addURI(AUTHORITY, "sms/incoming", SMS_INCOMING);

        uriMatcher.addURI(AUTHORITY, "sms/outgoing", SMS_OUTGOING);

        uriMatcher.addURI(AUTHORITY, "traffic", TRAFFIC);

        uriMatcher.addURI(AUTHORITY, "traffic/#", TRAFFIC_ID);

        uriMatcher.addURI(AUTHORITY, "traffic/daily", TRAFFIC_DAILY);

        uriMatcher.addURI(AUTHORITY, "traffic/weekly", TRAFFIC_WEEKLY);
        uriMatcher.addURI(AUTHORITY, "traffic/monthly", TRAFFIC_MONTHLY);

    }

    @Override
    public boolean onCreate() {
        this.databaseHelper = new DatabaseHelper(this.getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports 0 affected rows for every URI.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Filtered collections such as "calls/missed" share the dir type of their base table; any
        // unmatched URI throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {

        case CALLS:
            return CONTENT_TYPE_CALLS_DIR;
        case CALLS_MISSED:
            return CONTENT_TYPE_CALLS_DIR;
        case CALLS_FAILED:
            return CONTENT_TYPE_CALLS_DIR;
        case CALLS_OUTGOING:
            return CONTENT_TYPE_CALLS_DIR;

        case CALLS_INCOMING:
            return CONTENT_TYPE_CALLS_DIR;

        case CALLS_ID:
            return CONTENT_TYPE_CALLS;

        case SMS:
            return CONTENT_TYPE_SMS_DIR;
        case SMS_INCOMING:
            return CONTENT_TYPE_SMS_DIR;
        case SMS_OUTGOING:
            return CONTENT_TYPE_SMS_DIR;
        case SMS_ID:
            return CONTENT_TYPE_SMS;

        case TRAFFIC:
            return CONTENT_TYPE_TRAFFIC_DIR;
        case TRAFFIC_DAILY:
            return CONTENT_TYPE_TRAFFIC_DIR;
        case TRAFFIC_WEEKLY:
            return CONTENT_TYPE_TRAFFIC_DIR;
        case TRAFFIC_MONTHLY:
            return CONTENT_TYPE_TRAFFIC_DIR;
        case TRAFFIC_ID:
            return CONTENT_TYPE_TRAFFIC;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;

        ContentValues values = new ContentValues(initialValues);

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

        // Only the base collection URIs are accepted here: "calls/missed" or "calls/7" fall
        // through to the exception.
        if (uriMatcher.match(uri) == CALLS) {
            rowId = db.insert("callevents", null, values);
        } else if (uriMatcher.match(uri) == SMS) {
            rowId = db.insert("smsevents", null, values);
        } else if (uriMatcher.match(uri) == TRAFFIC) {
            rowId = db.insert("trafficevents", null, values);
        }
        else {
        
        throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, so that case returns null and sends no
        // notification; for example, rowId 7 on ".../calls" returns ".../calls/7".
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            // The notification goes to the collection URI that was used, not to the new row's URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return rowUri;
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Each branch picks one table and, for the narrower URIs, adds a WHERE term that
        // SQLiteQueryBuilder ANDs with the caller's selection.
        switch (uriMatcher.match(uri)) {

        case CALLS:
            builder.setTables("callevents");

            break;
        case CALLS_ID:
            builder.setTables("callevents");

            // Path segment 1 is the id after the table name, e.g. "calls/42" gives "_id=42"; the
            // "#" pattern guarantees it is numeric.
            builder.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case CALLS_MISSED:
            builder.setTables("callevents");
            // The filter compares the type column with this exact literal, so the rows must store
            // the same text to be found.
            builder.appendWhere("type='Missed Call'");
            break;
        case CALLS_FAILED:
            builder.setTables("callevents");
            builder.appendWhere("type='Failed Call'");
            break;
        case CALLS_OUTGOING:
            builder.setTables("callevents");
            builder.appendWhere("type='Outgoing Call'");
            break;
        case CALLS_INCOMING:
            builder.setTables("callevents");
            builder.appendWhere("type='Incoming Call'");
            break;
        case SMS:
            builder.setTables("smsevents");
            break;
        case SMS_ID:
            builder.setTables("smsevents");
            builder.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case SMS_INCOMING:
            builder.setTables("smsevents");
            builder.appendWhere("type='Incoming SMS'");
            break;
        case SMS_OUTGOING:
            builder.setTables("smsevents");
            builder.appendWhere("type='Outgoing SMS'");
            break;

        case TRAFFIC:
            builder.setTables("trafficevents");
            break;
        case TRAFFIC_ID:
            builder.setTables("trafficevents");
            builder.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case TRAFFIC_DAILY:
            builder.setTables("trafficevents");
            // The traffic views filter on the period column, whose values are named as in their
            // URIs.
            builder.appendWhere("period='daily'");
            break;
        case TRAFFIC_WEEKLY:
            builder.setTables("trafficevents");
            builder.appendWhere("period='weekly'");
            break;
        case TRAFFIC_MONTHLY:
            builder.setTables("trafficevents");
            builder.appendWhere("period='monthly'");
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        }

        // Reads go through the readable database, while insert uses the writable one.
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        // No grouping is applied; the rows come in the caller's sortOrder.
        Cursor c = builder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        // Ties the cursor to the requested URI so that change notifications for that URI reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Changes nothing and reports 0 updated rows for every URI.
        return 0;
    }
}
