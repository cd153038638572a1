/*
 * Stores traffic counters in one SQLite table, reached through CONTENT_URI and item URIs that end
 * in a row id. query, update and delete accept both URI forms and turn an item URI into an extra
 * "_id = ?" condition through whereWithId and argsWithId; insert takes only the directory URI.
 * Every call that changes rows notifies observers, so cursors registered by query see the change.
 * checkInterface goes through the ContentResolver rather than the database, so it works from any
 * component.
 */
package nitro.phonestats.core.traffic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * ContentProvider over the traffic counter rows kept in datacounters.db. Each row is one counter:
 * the monthly rows carry the bare interface name ("api_mobile", "api_wifi"), the daily and
 * all-time rows the same name behind "daily_" and "alltime_". Rows are added by whoever discovers
 * an interface; a missing row means the interface was not discovered yet.
 */
public class InterfaceStatsProvider extends ContentProvider {

	private static final String AUTHORITY = "nitro.phonestats";

	/**
	 * Public so other components can build item URIs from it with ContentUris.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/interfacestats");

	private static final String DATABASE_NAME = "datacounters.db";
	/**
	 * Raising this number makes onUpgrade drop the table, losing all counters.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_INTERFACES = "interfacestats";

	private static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.nitro.phonestats.interfacestats";
	private static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.nitro.phonestats.interfacestats";

	/**
	 * AUTOINCREMENT keeps the ids of deleted rows from coming back, so a reset alarm left over
	 * for a deleted row never hits a new one.
	 */
	private static final String TABLE_INTERFACES_CREATE = "create table " + TABLE_INTERFACES + " ("
			+ "_id integer primary key autoincrement, "
			+ "InterfaceName text not null unique, "
			+ "InterfaceAlias text, "
			+ "BytesReceived integer not null default 0, "
			+ "BytesSent integer not null default 0, "
			+ "BytesTransmissionLimit integer default 0, "
			+ "ResetCronExpression text, "
			+ "LastUpdate integer not null default 0, "
			+ "LastReset integer not null default 0, "
			+ "NotificationLevel integer not null default 0"
			+ ")";

	/**
	 * Codes uriMatcher returns: the whole table, or one row by numeric id.
	 */
	private static final int INTERFACES = 1;
	private static final int INTERFACE_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "interfacestats", INTERFACES);
		// "#" matches only a numeric segment, so a URI ending in anything else gets NO_MATCH and
		// is rejected.
		uriMatcher.addURI(AUTHORITY, "interfacestats/#", INTERFACE_ID);
	}

	/**
	 * Thrown when the counter row of an interface does not exist (yet).
	 */
	public static class InterfaceNotAvailableException extends Exception {
		private static final long serialVersionUID = 1L;

		public InterfaceNotAvailableException(String interfaceName) {
			super("Interface not available: " + interfaceName);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_INTERFACES_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every counter row; nothing is carried over.
			db.execSQL("drop table if exists " + TABLE_INTERFACES);
			onCreate(db);
		}
	}

	private DatabaseHelper databaseHelper;

	/**
	 * @return the name of the monthly wifi counter row
	 * @throws InterfaceNotAvailableException if that row does not exist
	 */
	public static String getInterfaceNameWifiMonthly(Context ctx) throws InterfaceNotAvailableException {
		return checkInterface(ctx, TrafficEngine.wifi_API_prefix);
	}

	/**
	 * @return the name of the monthly mobile counter row
	 * @throws InterfaceNotAvailableException if that row does not exist
	 */
	public static String getInterfaceNameMobileMonthly(Context ctx) throws InterfaceNotAvailableException {
		return checkInterface(ctx, TrafficEngine.mobile_API_prefix);
	}

	/**
	 * Only _id is projected, because only whether a row exists matters. The name comes back
	 * unchanged, so callers receive it only after the check passes.
	 */
	private static String checkInterface(Context ctx, String interfaceName) throws InterfaceNotAvailableException {
		Cursor c = ctx.getContentResolver().query(CONTENT_URI, new String[] { "_id" },
				"InterfaceName = ?", new String[] { interfaceName }, null);
		boolean found = false;
		// A null cursor counts the same as an empty one, as not found.
		if (c != null) {
			found = c.getCount() > 0;
			c.close();
		}
		if (!found)
			throw new InterfaceNotAvailableException(interfaceName);
		return interfaceName;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is made here; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case INTERFACES:
			return CONTENT_TYPE_DIR;
		case INTERFACE_ID:
			return CONTENT_TYPE_ITEM;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(uri);
		// Anything but the two known URI forms throws before the database is touched.
		if (match != INTERFACES && match != INTERFACE_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_INTERFACES);
		if (match == INTERFACE_ID) {
			// The id condition is prepended and its argument put first, so a caller's selection
			// keeps its "?" placeholders in order.
			selection = whereWithId(selection);
			selectionArgs = argsWithId(uri, selectionArgs);
		}
		Cursor c = builder.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for changes on the queried URI, which the notifyChange calls in
		// insert, update and delete trigger.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A new row starts counting now, so LastReset and LastUpdate default to the insert time.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != INTERFACES)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// The caller's values are copied, so the defaults added below don't change them.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		long now = System.currentTimeMillis();
		// Example: an insert at time T without LastReset or LastUpdate gets both set to T; a value
		// the caller supplies is kept.
		if (!values.containsKey("LastReset"))
			values.put("LastReset", now);
		if (!values.containsKey("LastUpdate"))
			values.put("LastUpdate", now);

		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate InterfaceName,
		// which makes this method return null without notifying.
		long rowId = databaseHelper.getWritableDatabase().insert(TABLE_INTERFACES, null, values);
		if (rowId > 0) {
			Uri itemUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			// Cursors from query register for descendants as well, so one on the directory URI
			// also sees this item notification.
			getContext().getContentResolver().notifyChange(itemUri, null);
			return itemUri;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		if (match == INTERFACE_ID) {
			selection = whereWithId(selection);
			selectionArgs = argsWithId(uri, selectionArgs);
		} else if (match != INTERFACES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int count = databaseHelper.getWritableDatabase().update(TABLE_INTERFACES, values, selection, selectionArgs);
		// Notifies only when rows changed, on the URI the caller passed.
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		if (match == INTERFACE_ID) {
			selection = whereWithId(selection);
			selectionArgs = argsWithId(uri, selectionArgs);
		} else if (match != INTERFACES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		} else if (selection == null) {
			// "1" makes SQLite report the number of deleted rows when the whole table is cleared.
			selection = "1";
		}

		int count = databaseHelper.getWritableDatabase().delete(TABLE_INTERFACES, selection, selectionArgs);
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Restricts a selection to the row of an item URI; the id itself goes in as the first argument.
	 */
	private static String whereWithId(String selection) {
		// Example: "InterfaceName = ?" becomes "_id = ? AND (InterfaceName = ?)"; the parentheses
		// keep an OR in the caller's selection from escaping the id condition.
		if (selection == null || selection.length() == 0)
			return "_id = ?";
		return "_id = ? AND (" + selection + ")";
	}

	private static String[] argsWithId(Uri uri, String[] selectionArgs) {
		// parseId reads the last path segment, so an item URI ending in 3 gives "3".
		String id = Long.toString(ContentUris.parseId(uri));
		if (selectionArgs == null)
			return new String[] { id };
		// Example: arguments {"api_wifi"} for item 3 become {"3", "api_wifi"}, matching the
		// placeholder order that whereWithId builds.
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}
}
