/*
 * Stands in for the phone's call log provider (authority "call_log", content://call_log/calls),
 * which the Robolectric host lacks. Keeps the columns the app reads (DatabaseSyncer, the debug
 * dump in Prefs): _id, number, date (ms), duration (s), type (CallLog.Calls.*_TYPE) and the
 * cached contact name.
 */
package nitro.phonestats.host;

import android.provider.CallLog;

public class CallLogProvider extends TableProvider {

	public static final String AUTHORITY = CallLog.AUTHORITY;

	@Override
	protected String authority() {
		return AUTHORITY;
	}

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT)" };
	}

	@Override
	protected void routes() {
		// Unlike the platform's call log, calls/filter/<number> (CONTENT_FILTER_URI) has no route
		// here.
		route("calls", new Route("calls", "calls"));
		route("calls/#", new Route("calls", "calls").segment("_id", 1));
	}
}
