/*
 * Launches Main on a phone seeded with calls and SMS and checks what the first start yields. It
 * covers the rows in the callevents and smsevents tables, the monthly stats in StatManager, and
 * the Overview's limit and cost boxes computed from them. Preferences go into the default
 * SharedPreferences before launch, so the first start already sees them.
 */
package nitro.phonestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;

/** The start from the launcher, the first sync and the Overview. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	/**
	 * Two calls and two messages, all within the last two minutes: an outgoing call of 120 s, an
	 * incoming one of 61 s, one sent SMS and one received SMS.
	 */
	private Host phoneWithCallsAndSms() {
		Host host = new Host();
		long now = host.now();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, now - 120000, "+491701234567", 120);
		host.addCall(CallLog.Calls.INCOMING_TYPE, now - 90000, "+49891111111", 61);
		host.addSms(Sms.MESSAGE_TYPE_SENT, now - 60000, "+491701234567", "On my way");
		host.addSms(Sms.MESSAGE_TYPE_INBOX, now - 30000, "+491701234567", "Fine");
		return host;
	}

	@Test
	public void firstStartSyncsCallsAndSmsUnderTheOverlayAndShowsThem() {
		Host host = phoneWithCallsAndSms();
		Main main = host.launch().get();

		SQLiteDatabase db = StatManager.getInstance(main).getDatabase();
		// One row per seeded call and message, so the first sync copied both logs in full.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "callevents"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "smsevents"));
		StatManager model = (StatManager) StatManager.getInstance(main);
		// Only the outgoing call and the sent SMS count toward these monthly stats, giving 1 each.
		assertEquals(Long.valueOf(1), model.getStat(StatKeys.OUTGOING_CALLS_MONTH).getValue());
		assertEquals(Long.valueOf(1), model.getStat(StatKeys.SMS_SENT_MONTH).getValue());

		main.findViewById(R.id.TabCallsBtn).performClick();
		// The tab switch animates, so the clock is advanced before the list is read.
		host.advanceTime(1000);
		String calls = String.join("\n", Screen.text(main.findViewById(R.id.TabContent)));
		assertTrue(calls, calls.contains("Outgoing calls | 1 calls"));
	}

	@Test
	public void overviewShowsWhatRemainsOfTheCallAndSmsLimits() {
		Host host = phoneWithCallsAndSms();
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_calltime_limit", true).putString("pref_calltime_free", "100")
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "50").commit();
		Main main = host.launch().get();

		// 120 s billed 60/10 are 2 minutes; incoming calls and SMS are not billed.
		assertEquals("Minutes left: 98", firstLine(main, R.id.calltimeRemains));
		// 50 free SMS less the one sent leaves 49; the received message is not counted.
		assertEquals("SMS left: 49", firstLine(main, R.id.smsRemains));
	}

	/** The cost estimate projects the costs with their cents (3 min at 1.25 are 3.75). */
	@Test
	public void overviewEstimatesTheCostsToTheCent() {
		Host host = new Host();
		// One outgoing call of 180 s, three minutes, which at 1.25 a minute comes to 375 cents.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 180);
		Calendar day = Calendar.getInstance();
		// The billing month is set to begin ten days ago, so part of it is done and part remains.
		day.add(Calendar.DAY_OF_MONTH, -10);
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putInt("pref_month_beginning", day.get(Calendar.DAY_OF_MONTH))
				.putBoolean("pref_use_call_costs", true).putFloat("pref_minute_price", 1.25f)
				.putBoolean("pref_costs_limit", true).putString("pref_costs_free", "50").commit();
		Main main = host.launch().get();

		Date begin = StatsUtils.calcBillMonthBeginning(main);
		long done = StatsUtils.daysFrom(begin), till = StatsUtils.daysTill(StatsUtils.incrMonth(begin));
		// The projection is rebuilt in cents: the cost so far plus 375 spread over the remaining
		// days and today, rounded. With done 10 and till 20 that is 375 + round(21 * 375 / 10) =
		// 375 + 788 = 1163, so 11.63.
		double estimate = (375 + Math.round((1 + till) * 375.0 / done)) / 100.0;
		// The estimate is the second line of the costs box, printed with two decimals and followed
		// by the currency.
		assertEquals("Estimated costs this month: " + String.format("%.2f", (float) estimate) + " "
				+ NitroUtils.getCurrency(), ((TextView) main.findViewById(R.id.costsRemains))
				.getText().toString().split("\n")[1].trim());
	}

	/** A box's remaining amount; an estimate may follow on the next line. */
	private static String firstLine(Main main, int id) {
		// Takes the text before the first line break and trims it, so an estimate line never
		// enters the comparison.
		return ((TextView) main.findViewById(id)).getText().toString().split("\n")[0].trim();
	}
}
