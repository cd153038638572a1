package nitro.phonestats.core;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nitro.phonestats.host.Host;

/** The rules of the sync from the phone's call log and SMS into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncerTest {

	private static long stat(Host host, String key) {
		return StatManager.getInstance(host.context()).getStat(key).getValue();
	}

	@Test
	public void laterSyncAddsOnlyTheNewRows() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 30);
		host.launch();
		IStatManager model = StatManager.getInstance(host.context());

		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491707654321", 45);
		model.syncAndLoad();
		model.syncAndLoad();

		assertEquals(2, DatabaseUtils.queryNumEntries(model.getDatabase(), "callevents"));
		assertEquals(2, stat(host, StatKeys.OUTGOING_CALLS_MONTH));
	}

	@Test
	public void unansweredOutgoingCallsCountAsFailedAndMissedCallsAsMissed() {
		Host host = new Host();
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

		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putString("pref_billing_increment", "3").commit();
		StatManager.getInstance(host.context()).loadEvents();
		// 1/1: every second.
		assertEquals(61, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));
	}
}
