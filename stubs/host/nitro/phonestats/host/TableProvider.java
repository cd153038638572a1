/*
 * Stand-in base for the phone's own content providers (call log, SMS, MMS, contacts), which the
 * Robolectric host lacks. A subclass names its tables and the URI shapes it answers; the rows live
 * in an in-memory SQLite database, and queries are answered for real: projection, selection with
 * its arguments, sort order. Rows come in through insert (the host fills them from a phone-data
 * file); update and delete work on the same URIs.
 */
package nitro.phonestats.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public abstract class TableProvider extends ContentProvider {

	/**
	 * One URI shape: the table or view it reads, the table it writes (null: read-only), and the
	 * conditions the URI itself puts on the rows (a fixed column value, or a path segment).
	 */
	protected static class Route {
		final String read;
		final String write;
		private final List<String> columns = new ArrayList<String>();
		private final List<String> values = new ArrayList<String>();
		private final List<Integer> segments = new ArrayList<Integer>();

		protected Route(String read, String write) {
			this.read = read;
			this.write = write;
		}

		/** Rows of this URI have column = value; an insert through it sets that value. */
		Route fixed(String column, Object value) {
			columns.add(column);
			values.add(String.valueOf(value));
			segments.add(-1);
			return this;
		}

		/** Rows of this URI have column = the path segment at the given index. */
		Route segment(String column, int index) {
			columns.add(column);
			values.add(null);
			segments.add(index);
			return this;
		}

		/**
		 * The URI's own condition on the rows, its arguments added to args; null if none.
		 */
		protected String where(SQLiteDatabase db, Uri uri, List<String> args) {
			List<String> parts = new ArrayList<String>();
			for (int i = 0; i < columns.size(); i++) {
				parts.add(columns.get(i) + "=?");
				args.add(value(uri, i));
			}
			return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
		}

		private String value(Uri uri, int i) {
			int segment = segments.get(i);
			return segment < 0 ? values.get(i) : uri.getPathSegments().get(segment);
		}

		void fill(Uri uri, ContentValues row) {
			for (int i = 0; i < columns.size(); i++) {
				row.put(columns.get(i), value(uri, i));
			}
		}
	}

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Route> routes = new ArrayList<Route>();
	private SQLiteDatabase db;

	/** The authority the phone's provider has, e.g. "call_log". */
	protected abstract String authority();

	/** SQL statements creating the tables and views. */
	protected abstract String[] schema();

	/** Declares the URI shapes with {@link #route(String, Route)}. */
	protected abstract void routes();

	/**
	 * Answers URIs of the path (UriMatcher syntax, null for the authority's root) with the route.
	 */
	protected final void route(String path, Route route) {
		matcher.addURI(authority(), path, routes.size());
		routes.add(route);
	}

	@Override
	public boolean onCreate() {
		// Rows live in memory only and vanish with this provider instance, whereas the phone's
		// providers keep theirs on disk across restarts.
		db = SQLiteDatabase.create(null);
		for (String sql : schema()) {
			db.execSQL(sql);
		}
		routes();
		return true;
	}

	private Route match(Uri uri) {
		int code = matcher.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return routes.get(code);
	}

	private Route writable(Uri uri) {
		Route route = match(uri);
		if (route.write == null) {
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		return route;
	}

	/** The route's condition and the caller's selection, joined; args collects both arguments. */
	private String where(Route route, Uri uri, String selection, String[] selectionArgs,
			List<String> args) {
		String own = route.where(db, uri, args);
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		if (own == null) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? own : "(" + own + ") AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// No permission is checked, while the phone's providers refuse callers that lack READ_SMS,
		// READ_CALL_LOG or READ_CONTACTS, so a missing grant goes unnoticed here.
		Route route = match(uri);
		List<String> args = new ArrayList<String>();
		String where = where(route, uri, selection, selectionArgs, args);
		Cursor c = db.query(route.read, projection, where, args.toArray(new String[0]), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route route = writable(uri);
		ContentValues row = new ContentValues(values);
		route.fill(uri, row);
		long id = db.insertOrThrow(route.write, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = writable(uri);
		List<String> args = new ArrayList<String>();
		String where = where(route, uri, selection, selectionArgs, args);
		int count = db.update(route.write, values, where, args.toArray(new String[0]));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = writable(uri);
		List<String> args = new ArrayList<String>();
		String where = where(route, uri, selection, selectionArgs, args);
		int count = db.delete(route.write, where, args.toArray(new String[0]));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The app asks for no MIME types; null is the provider's "no type" answer.
		return null;
	}
}
