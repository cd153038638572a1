/*
 * Drives the dialogs behind Prefs' entries through SettingsUser, then checks what the app's
 * readers return: Settings getters for stored values, and StatManager stats after Main's sync on
 * return. Each test builds a fresh Host, seeds calls and SMS, and starts through SettingsUser,
 * which waits until the stats are loaded. The three static helpers are shared with PrefsTest: stat
 * reads a value under the manager's lock, resumeMain goes back and waits for the sync, and
 * correctManually fills the manual correction dialog. Stats read after a settings change are only
 * current once resumeMain has returned.
 */
package nitro.phonestats.settings;

import static nitro.phonestats.settings.SettingsUser.pressOk;
import static nitro.phonestats.settings.SettingsUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.host.Host;
import nitro.phonestats.settings.core.Settings;

/** The dialogs Prefs opens, and what their readers make of the values. */
@RunWith(RobolectricTestRunner.class)
public class PrefsDialogsTest {

	/** A stat's value once no analysis is running (loadEvents holds the manager's lock). */
	static long stat(Host host, String key) {
		IStatManager model = StatManager.getInstance(host.context());
		// Synchronizing on the same instance makes this read wait until a running analysis
		// releases it, so a half-counted value is never returned.
		synchronized (model) {
			return model.getStat(key).getValue();
		}
	}

	/** Leaves Prefs; Main comes back and its sync ends. */
	static void resumeMain(Host host, SettingsUser user) {
		Main main = user.back();
		// The overlay going to GONE is taken as the end of the sync; if it still shows at the
		// 60000 bound the assertion fails rather than letting the test read stale stats.
		assertTrue("the sync ends", host.driveUntil(
				() -> main.findViewById(R.id.ProgressOverlay_ref).getVisibility() == View.GONE, 60000));
	}

	/** The manual correction dialog: adds minutes and SMS by hand. */
	static void correctManually(Prefs prefs, String minutes, String sms) {
		tap(prefs, "pref_manual_correction");
		// tap has just opened the dialog, and getLatestDialog picks it as the most recently shown
		// one, so no other dialog may open in between.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.manual_corr_calls)).setText(minutes);
		((TextView) dialog.findViewById(R.id.manual_corr_sms)).setText(sms);
		// OK applies both fields at once; an empty field is accepted, as the large correction
		// passes one for the minutes.
		pressOk(dialog);
	}

	/** Moving the billing day to today leaves yesterday's call in the month before. */
	@Test
	public void theBillingDayMovesTheStatsMonth() {
		Host host = new Host();
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Noon keeps the call well inside yesterday, away from midnight, so only the day boundary
		// decides its billing month.
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		// With the month beginning yesterday, both calls fall in the current billing month, hence
		// the 2 below.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putInt("pref_month_beginning", yesterday.get(Calendar.DAY_OF_MONTH)).commit();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, yesterday.getTimeInMillis(), "+491701234567", 30);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491707654321", 30);
		SettingsUser user = new SettingsUser(host);
		assertEquals(2, stat(host, StatKeys.OUTGOING_CALLS_MONTH));

		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_month_beginning");
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker day = (NumberPicker) dialog.findViewById(R.id.cron_picker_monthly_day_of_month);
		int todayDay = today.get(Calendar.DAY_OF_MONTH);
		// The up button steps the day, from the last day of a month on to the 1st.
		while (day.getCurrent() != todayDay) {
			dialog.findViewById(R.id.number_picker_button_increment).performClick();
		}
		// The dialog's title follows the picker and names the chosen day.
		assertEquals("Month begins on day " + todayDay, titleOf(dialog));
		pressOk(dialog);
		assertEquals(todayDay, Settings.getMonthBeginning(host.context()));

		resumeMain(host, user);
		// With the month beginning today, yesterday's call belongs to the month before, leaving 1
		// this month while the all-time count stays 2.
		assertEquals(1, stat(host, StatKeys.OUTGOING_CALLS_MONTH));
		assertEquals(2, stat(host, StatKeys.OUTGOING_CALLS));
	}

	/** The data limit is picked as an amount and a unit, and stored in bytes. */
	@Test
	public void theDataLimitIsStoredInBytes() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		// The amount entry stays disabled until the limit switch is on; tapping pref_traffic_limit
		// turns it on so pref_traffic_free can open.
		assertFalse("the limit waits for its switch", prefs.findPreference("pref_traffic_free").isEnabled());
		tap(prefs, "pref_traffic_limit");
		tap(prefs, "pref_traffic_free");
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker amount = (NumberPicker) dialog.findViewById(R.id.data_picker_amount);
		TextView typed = (TextView) amount.findViewById(R.id.number_picker_input);
		// The number goes into the picker's input field as typed text, not through its step
		// buttons.
		typed.requestFocus();
		typed.setText("3");
		// Closing takes the typed number; the unit button then makes it GB.
		pressOk(dialog);
		// 3 in the dialog's starting unit is stored as 3 * 1024 * 1024 bytes, which makes that
		// unit megabytes.
		assertEquals(3L * 1024 * 1024, Settings.getDataLimit(host.context()));
		tap(prefs, "pref_traffic_free");
		// Switching the unit to GB rewrites the stored limit from the same amount: 3 * 1024^3
		// bytes, 1024 times the value before.
		dialog.findViewById(R.id.data_picker_unit).performClick();
		assertEquals("GB", ((TextView) dialog.findViewById(R.id.data_picker_unit)).getText().toString());
		assertEquals(3L * 1024 * 1024 * 1024, Settings.getDataLimit(host.context()));
	}

	/** A manual correction adds minutes and SMS to this month's billed amounts. */
	@Test
	public void aManualCorrectionAddsToTheBilledAmounts() {
		Host host = new Host();
		// A 60 s call and one sent SMS give the starting billed values of 60 s and 1.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 60);
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 30000, "+491701234567", "Hi");
		SettingsUser user = new SettingsUser(host);
		assertEquals(60, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));
		assertEquals(1, stat(host, StatKeys.SMS_SENT_PAID_MONTH));

		correctManually(user.openFromMenu(), "5", "3");

		resumeMain(host, user);
		// The 5 minutes are added as 5 * 60 = 300 seconds, giving 360 in all; the 3 SMS make 4.
		assertEquals(60 + 5 * 60, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));
		assertEquals(1 + 3, stat(host, StatKeys.SMS_SENT_PAID_MONTH));
	}

	/** A correction that fills a batch of 250 rows; a message from before it still counts. */
	@Test
	public void aLargeManualCorrectionLeavesEarlierMessagesToTheSync() {
		Host host = new Host();
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 30000, "+491701234567", "Hi");
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		// This inbox message is added while Prefs is open, so only the sync after resumeMain can
		// count it; the test shows the correction does not make that sync skip it.
		host.addSms(Sms.MESSAGE_TYPE_INBOX, host.now() - 1000, "+491701234567", "Call me");

		// The 249 corrections plus the one sent message already synced make the 250 rows; the
		// minutes field is left empty.
		correctManually(prefs, "", "249");

		resumeMain(host, user);
		assertEquals(1 + 249, stat(host, StatKeys.SMS_SENT_PAID_MONTH));
		assertEquals(1, stat(host, StatKeys.SMS_INBIX_MONTH));
	}

	/** The reset dialog deletes the synced calls and SMS; with nothing chosen Yes is off. */
	@Test
	public void theResetDialogDeletesTheSyncedEvents() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 60);
		SettingsUser user = new SettingsUser(host);
		IStatManager model = StatManager.getInstance(host.context());
		// The launch's sync has copied the one call into the callevents table, which the reset
		// must empty.
		assertEquals(1, DatabaseUtils.queryNumEntries(model.getDatabase(), "callevents"));

		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_reset_db");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The events box starts checked and the interfaces box disabled. Clearing events while
		// counters are unchecked leaves nothing chosen and turns Yes off; checking counters turns
		// Yes on and enables interfaces. Both boxes are then set back, so only events are reset.
		CheckBox events = (CheckBox) dialog.findViewById(R.id.reset_standart_check);
		CheckBox counters = (CheckBox) dialog.findViewById(R.id.reset_data_check);
		View interfaces = dialog.findViewById(R.id.reset_interfaces_check);
		View yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(events.isChecked());
		assertFalse(interfaces.isEnabled());
		events.performClick();
		assertFalse("nothing to reset", yes.isEnabled());
		counters.performClick();
		assertTrue(yes.isEnabled());
		assertTrue(interfaces.isEnabled());
		counters.performClick();
		events.performClick();
		pressOk(dialog);

		assertEquals(0, DatabaseUtils.queryNumEntries(model.getDatabase(), "callevents"));
	}

	private static String titleOf(Dialog dialog) {
		// The title is read through Robolectric's shadow, since Dialog itself offers no getter for
		// it.
		return Shadows.shadowOf(dialog).getTitle().toString();
	}
}
