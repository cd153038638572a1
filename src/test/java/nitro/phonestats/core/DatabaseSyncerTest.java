/*
 * Seeds the shadow call log and launches the app so it syncs. Results are then read through
 * StatManager's stats, the app's SQLite table and the DataProvider content URIs. The tests pin how
 * repeated syncs, zero-length and missed calls, the provider's URIs and the billing-increment
 * preference shape what is stored and counted.
 */
package nitro.phonestats.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nitro.phonestats.host.Host;

/** The rules of the sync from the phone's call log and SMS into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncerTest {

	/**
	 * The current value of the stat with that key, from the shared StatManager instance.
	 */
	private static long stat(Host host, String key) {
		return StatManager.getInstance(host.context()).getStat(key).getValue();
	}

	@Test
	public void laterSyncAddsOnlyTheNewRows() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 30);
		// The launch syncs the first call; the second call is added only after it.
		host.launch();
		IStatManager model = StatManager.getInstance(host.context());

		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491707654321", 45);
		// Two syncs in a row, where the second finds nothing new. The table must hold each call
		// once: 2 rows, not 3.
		model.syncAndLoad();
		model.syncAndLoad();

		assertEquals(2, DatabaseUtils.queryNumEntries(model.getDatabase(), "callevents"));
		assertEquals(2, stat(host, StatKeys.OUTGOING_CALLS_MONTH));
	}

	/** The events provider: rows in the asked order; the traffic views and a traffic row answer. */
	@Test
	public void theEventsProviderSortsAndAnswersItsTrafficUris() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 30);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491707654321", 45);
		host.launch();
		ContentResolver resolver = host.context().getContentResolver();
		// The "time DESC" order is honoured, so the newest call, of 45 s, comes first.
		Cursor c = resolver.query(DataProvider.CONTENT_URI_CALLS, new String[] { "length" }, null, null,
				"time DESC");
		assertTrue(c.moveToFirst());
		assertEquals(45, c.getInt(0));
		c.close();

		ContentValues row = new ContentValues();
		row.put("type", "mobile");
		row.put("period", "daily");
		row.put("timeBegin", 0);
		row.put("timeEnd", 1);
		// A daily mobile row inserted through the provider is readable at the returned URI and
		// shows up only in the daily view.
		Uri uri = resolver.insert(DataProvider.CONTENT_URI_TRAFFIC, row);
		assertEquals(1, count(resolver, uri));
		assertEquals(1, count(resolver, DataProvider.CONTENT_URI_TRAFFIC_DAILY));
		assertEquals(0, count(resolver, DataProvider.CONTENT_URI_TRAFFIC_WEEKLY));
		assertEquals(0, count(resolver, DataProvider.CONTENT_URI_TRAFFIC_MONTHLY));
	}

	/**
	 * Counts the rows at a URI and closes the cursor before returning.
	 */
	private static int count(ContentResolver resolver, Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void unansweredOutgoingCallsCountAsFailedAndMissedCallsAsMissed() {
		Host host = new Host();
		// The zero-length outgoing call counts as failed, the missed call as missed, and only the
		// 10 s call as outgoing.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 0);
		host.addCall(CallLog.Calls.MISSED_TYPE, host.now() - 50000, "+491707654321", 0);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 40000, "+491707654321", 10);
		host.launch();

		assertEquals(1, stat(host, StatKeys.CALLS_FAILED_MONTH));
		assertEquals(1, stat(host, StatKeys.CALLS_MISSED_MONTH));
		assertEquals(1, stat(host, StatKeys.OUTGOING_CALLS_MONTH));
	}

	@Test
	public void billedSecondsFollowTheBillingIncrement() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 61);
		host.launch();
		// 60/10: the first minute whole, then started 10 s steps.
		assertEquals(70, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));

		// commit writes the preference at once, so loadEvents recomputes the billed seconds with
		// the new increment.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putString("pref_billing_increment", "3").commit();
		StatManager.getInstance(host.context()).loadEvents();
		// 1/1: every second.
		assertEquals(61, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));
	}
}
