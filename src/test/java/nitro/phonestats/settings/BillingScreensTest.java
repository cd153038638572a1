/*
 * Tests the billing screens reached from Prefs: free-number lists for calls and SMS, wildcard
 * patterns, free time ranges, country-code correction and prices. Each test seeds calls, SMS or
 * contacts on a Host and opens a screen through SettingsUser. It edits and saves the screen, then
 * finishes it. Main is then resumed through PrefsDialogsTest.resumeMain so the stats are worked
 * out again, and the billed stat is read. idle runs the main looper so posted UI work, such as
 * list updates and dialog changes, takes effect before the next check.
 */
package nitro.phonestats.settings;

import static nitro.phonestats.settings.PrefsDialogsTest.stat;
import static nitro.phonestats.settings.SettingsUser.pressOk;
import static nitro.phonestats.settings.SettingsUser.startedActivity;
import static nitro.phonestats.settings.SettingsUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony.Sms;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.CallCostStat;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;
import nitro.phonestats.settings.core.Settings;

/** Prices, free numbers, free times and the country code, each from Prefs. */
@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the screen through pause, stop and destroy, then runs the looper so work posted by
	 * those steps is done.
	 */
	private static void finish(ActivityController<?> screen) {
		screen.pause().stop().destroy();
		idle();
	}

	/** A contact chosen in the autocomplete and a pattern leave their calls unbilled. */
	@Test
	public void freeNumbersAreLeftOutOfTheBilledMinutes() {
		Host host = new Host();
		host.addContact("Anna Berg", "+49 170 1234567", Phone.TYPE_MOBILE, null);
		host.addContact("Hotline", "0800 5550000", Phone.TYPE_WORK, null);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 90000, "08001234", 60);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+49891111111", 60);
		SettingsUser user = new SettingsUser(host);
		// 120 + 60 + 60 = 240 billed seconds before any number is free.
		assertEquals(240, stat(host, StatKeys.OUTGOING_SEC_PAYED));

		Prefs prefs = user.openFromMenu();
		tap(prefs, "Free numbers (calls)");
		ActivityController<ExcludeList> screen = startedActivity(ExcludeList.class);
		ExcludeList list = screen.get();
		assertEquals("Wildcard for patterns: *", ShadowToast.getTextOfLatestToast());
		AutoCompleteTextView field = (AutoCompleteTextView) list.findViewById(R.id.contactfield);
		View add = list.findViewById(R.id.addbutton);
		// The field's text is a placeholder, gone once the field has the focus.
		field.requestFocus();
		// With the focus, the field is empty, and Add stays off while it is.
		assertEquals("", field.getText().toString());
		assertFalse(add.isEnabled());
		field.setText("ann");
		// The filter runs on its own thread; the host's windows count as not shown, so the list
		// is popped up here as the phone does once the filter is done.
		assertTrue("contacts offered", host.driveUntil(() -> field.getAdapter().getCount() == 1, 10000));
		field.showDropDown();
		// mPopup is the field's private dropdown, reached by reflection so that its first entry
		// can be clicked.
		ListView offered = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
		offered.performItemClick(offered.getChildAt(0), 0, offered.getItemIdAtPosition(0));
		// Choosing the contact fills the field with the contact's number as stored, spaces
		// included.
		assertEquals("+49 170 1234567", field.getText().toString());
		add.performClick();
		field.setText("0800*");
		add.performClick();
		// Of the two contacts, only the one under 0800 matches the pattern.
		assertEquals("1 of your contacts' numbers match this pattern", ShadowToast.getTextOfLatestToast());
		ListView numbers = (ListView) list.findViewById(R.id.NumberList);
		idle();
		// The list shows the added number without spaces, and the pattern as its own entry with
		// its count of matching contacts.
		assertEquals("[- Name: Anna Berg | Number: +491701234567, - Name: <Pattern (1)> | Number: 0800*]",
				Screen.text(numbers).toString());
		list.findViewById(R.id.savebutton).performClick();
		finish(screen);

		PrefsDialogsTest.resumeMain(host, user);
		// The first call's number is free and 08001234 matches 0800*, so only the last call stays
		// billed: 240 - 120 - 60 = 60.
		assertEquals(60, stat(host, StatKeys.OUTGOING_SEC_PAYED));
	}

	/** The SMS list is a list of its own; its numbers leave sent SMS unbilled. */
	@Test
	public void freeSmsNumbersAreLeftOutOfTheBilledSms() {
		Host host = new Host();
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+491701234567", "Hi");
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 30000, "+49891111111", "Ho");
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		tap(prefs, "Free numbers (SMS)");
		ActivityController<ExcludeList> screen = startedActivity(ExcludeList.class);
		AutoCompleteTextView field = (AutoCompleteTextView) screen.get().findViewById(R.id.contactfield);
		field.setText("+49 170 1234567");
		screen.get().findViewById(R.id.addbutton).performClick();
		screen.get().findViewById(R.id.savebutton).performClick();
		finish(screen);

		PrefsDialogsTest.resumeMain(host, user);
		// Both SMS count as sent, but only one as paid; the calls' free list stays empty, so the
		// two lists are kept apart.
		assertEquals(2, stat(host, StatKeys.SMS_SENT));
		assertEquals(1, stat(host, StatKeys.SMS_SENT_PAID));
		assertTrue(new nitro.phonestats.core.ExcludedNumbersManager(host.context())
				.getSimpleExcludedNumbersCalls().isEmpty());
	}

	/** The wildcard is * (or @ with the alternative pattern); + is a plain character. */
	@Test
	public void wildcardPatterns() {
		Host host = new Host();
		// * stands for any trailing digits, and the prefix must match from the start, so 01800
		// fails.
		assertTrue(StatsUtils.numberPatternToRegExpPattern("0800*", host.context()).matcher("08001234").matches());
		assertFalse(StatsUtils.numberPatternToRegExpPattern("0800*", host.context()).matcher("01800").matches());
		assertTrue(StatsUtils.numberPatternToRegExpPattern("+4917*", host.context()).matcher("+491701234567").matches());
		// + is a literal, so a number without it does not match.
		assertFalse(StatsUtils.numberPatternToRegExpPattern("+4917*", host.context()).matcher("4917012").matches());

		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_alternativepattern", true).commit();
		assertEquals("@", ExcludeList.getPatternSymbol(host.context()));
		assertTrue(StatsUtils.numberPatternToRegExpPattern("0800@", host.context()).matcher("08001234").matches());
		// With the alternative symbol on, * is no longer a wildcard.
		assertFalse(StatsUtils.numberPatternToRegExpPattern("0800*", host.context()).matcher("08001234").matches());
	}

	/** A free time range leaves the calls in it unbilled. */
	@Test
	public void callsInAFreeTimeRangeAreNotBilled() {
		Host host = new Host();
		// Two calls yesterday, at 10:30 and 15:00, each 60 s, and both billed before the range is
		// set.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 10);
		yesterday.set(Calendar.MINUTE, 30);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, yesterday.getTimeInMillis(), "+491701234567", 60);
		yesterday.set(Calendar.HOUR_OF_DAY, 15);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, yesterday.getTimeInMillis(), "+491701234567", 60);
		SettingsUser user = new SettingsUser(host);
		assertEquals(120, stat(host, StatKeys.OUTGOING_SEC_PAYED));

		Prefs prefs = user.openFromMenu();
		tap(prefs, "Free times");
		ActivityController<ExcludeTimesList> screen = startedActivity(ExcludeTimesList.class);
		screen.get().findViewById(R.id.addTimeButton).performClick();
		idle();
		// Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 turns Monday (2)
		// into 0 and Sunday (1) into 6, the spinner's positions.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Monday is the first day of the spinner, Sunday the seventh.
		int day = (yesterday.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		((Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_days)).setSelection(day);
		Spinner start = (Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_starttime);
		Spinner end = (Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_endtime);
		View add = dialog.findViewById(R.id.pref_excludelist_dialog_addtime);
		// Positions stand for hours, 10 giving 10:00, as the list line below shows.
		start.setSelection(10);
		idle();
		assertFalse("the range ends after it begins", add.isEnabled());
		end.setSelection(11);
		idle();
		add.performClick();
		idle();
		String[] days = host.context().getResources().getStringArray(R.array.weekdays);
		ListView times = (ListView) screen.get().findViewById(R.id.TimesList);
		assertEquals("[- " + days[day] + " | 10:00 - 11:00]", Screen.text(times).toString());
		screen.get().findViewById(R.id.saveTimesButton).performClick();
		finish(screen);

		PrefsDialogsTest.resumeMain(host, user);
		// The 10:30 call lies in the 10:00 to 11:00 range and goes unbilled, while the 15:00 call
		// stays: 120 - 60 = 60.
		assertEquals(60, stat(host, StatKeys.OUTGOING_SEC_PAYED));
	}

	/**
	 * Switched on in its dialog, the country-code correction rewrites the stored numbers at the next
	 * start, and a manual correction made before still counts.
	 */
	@Test
	public void countryCodeCorrectionRewritesTheStoredNumbersAfterAManualCorrection() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "0170 1234567", 60);
		SettingsUser user = new SettingsUser(host);
		// With the correction off, only the spaces are removed.
		assertEquals("01701234567", storedCallNumber(host));

		Prefs prefs = user.openFromMenu();
		// A manual correction made first, with 7 and 4; its 7 minutes and 4 SMS show in the
		// month's totals at the end.
		PrefsDialogsTest.correctManually(prefs, "7", "4");
		tap(prefs, "pref_country_code");
		CountryCodeCorrectionPreference ccc = (CountryCodeCorrectionPreference) prefs.findPreference("pref_country_code");
		Dialog dialog = ccc.getDialog();
		TextView code = (TextView) dialog.findViewById(R.id.pref_ccc_countrycode);
		TextView example = (TextView) dialog.findViewById(R.id.pref_ccc_transformation_examples);
		// The code field stays off until the correction checkbox is ticked.
		assertFalse(code.isEnabled());
		((CheckBox) dialog.findViewById(R.id.pref_ccc_useCCC)).performClick();
		code.setText("41");
		// In the example, the leading 0 is replaced by +41 and the separators are removed.
		assertEquals("0176 12 34 56 -> +41176123456", example.getText().toString());
		pressOk(dialog);
		assertTrue(Settings.useCountryCodeCorrection(host.context()));
		assertEquals(41, Settings.getCountryCode(host.context()));
		// An empty code is not taken.
		tap(prefs, "pref_country_code");
		((TextView) ccc.getDialog().findViewById(R.id.pref_ccc_countrycode)).setText("");
		// OK with an empty code keeps the earlier 41.
		pressOk(ccc.getDialog());
		assertEquals(41, Settings.getCountryCode(host.context()));

		PrefsDialogsTest.resumeMain(host, user);
		// At the next start, the stored number loses its leading 0 and gains +41.
		assertEquals("+411701234567", storedCallNumber(host));
		// The 60 s call plus 7 manual minutes: 60 + 420 = 480 s.
		assertEquals(60 + 7 * 60, stat(host, StatKeys.OUTGOING_SEC_PAYED_MONTH));
		assertEquals(4, stat(host, StatKeys.SMS_SENT_PAID_MONTH));
	}

	/** The number rules: separators go; 0 and 00 become + with the correction on. */
	@Test
	public void countryCodeCorrectionOfANumber() {
		// Without the correction, only separators go. With it, a leading 0 takes the given code 49
		// and 00 becomes +. A number already starting with + keeps its code, and one with no
		// leading 0 stays as it is.
		assertEquals("01701234567", StatsUtils.cleanupNumber("0170 / 123-45.67", false, 49));
		assertEquals("+491701234567", StatsUtils.cleanupNumber("(0170) 1234567", true, 49));
		assertEquals("+41441234567", StatsUtils.cleanupNumber("0041 44 1234567", true, 49));
		assertEquals("+41441234567", StatsUtils.cleanupNumber("+41 44 1234567", true, 49));
		assertEquals("1234", StatsUtils.cleanupNumber("1234", true, 49));
	}

	/** A price switched on in CostSettings is what the call costs are made of. */
	@Test
	public void aMinutePriceMakesTheCallCosts() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 60000, "+491701234567", 120);
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "Costs");
		ActivityController<CostSettings> screen = startedActivity(CostSettings.class);
		TextView minute = (TextView) screen.get().findViewById(R.id.costs_minute);
		assertFalse(minute.isEnabled());
		// Ticking use_call_costs enables the minute price field.
		screen.get().findViewById(R.id.use_call_costs).performClick();
		assertTrue(minute.isEnabled());
		minute.setText("0.09");
		screen.get().findViewById(R.id.savebutton_costs).performClick();
		finish(screen);
		// Stored as a float, so it is compared within a small tolerance.
		assertEquals(0.09f, Settings.getMinutePrice(host.context()), 0.0001);

		PrefsDialogsTest.resumeMain(host, user);
		IStatManager model = StatManager.getInstance(host.context());
		// Read while holding the model's lock. 120 s is two minutes, so the costs are 2 * 0.09 =
		// 0.18.
		synchronized (model) {
			assertEquals(2 * 0.09, ((CallCostStat) model.getStat(StatKeys.COSTS_CALLS)).getCosts(), 0.0001);
		}
	}

	/**
	 * A price that is no number is reported and keeps its stored value; the others, that of a
	 * switched-off feature too, are stored once the screen goes to the background.
	 */
	@Test
	public void aWrongPriceIsReportedAndTheOthersAreStored() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		// A stored message price that the screen must leave as it is.
		Settings.setMessagePrice(host.context(), 0.2f);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "Costs");
		ActivityController<CostSettings> screen = startedActivity(CostSettings.class);
		// The minute price 0,09 with a comma is the one that is no number here; the data price 0.5
		// is valid.
		screen.get().findViewById(R.id.use_call_costs).performClick();
		((TextView) screen.get().findViewById(R.id.costs_minute)).setText("0,09");
		screen.get().findViewById(R.id.use_costs_data).performClick();
		((TextView) screen.get().findViewById(R.id.costs_data)).setText("0.5");
		// Only pause and stop, with no save button: going to the background stores the values.
		screen.pause().stop();
		idle();

		assertEquals("Wrong cost setting format",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Settings.useCallCostsFeature(host.context()));
		// The minute price keeps its stored 0.15 because 0,09 was rejected, while the call feature
		// stays switched on.
		assertEquals(0.15f, Settings.getMinutePrice(host.context()), 0);
		// The message price was not edited and stays 0.2; the data price 0.5 is stored.
		assertEquals(0.2f, Settings.getMessagePrice(host.context()), 0);
		assertEquals(0.5f, Settings.getDataPrice(host.context()), 0);
	}

	/**
	 * Returns the number in the first call row, and fails the test when there is none.
	 */
	private static String storedCallNumber(Host host) {
		Cursor c = StatManager.getInstance(host.context()).getDatabase()
				.rawQuery("SELECT number FROM callevents", null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}
}
