/*
 * Walks the settings screen the way a user would, through SettingsUser, and checks that each
 * stored choice reaches the code that reads it: Main's overview, the app restart, the stats'
 * reader, the widget configuration and the debug history screen. Most tests start Main with Host,
 * open Prefs from the menu and change entries. They then return to Main through SettingsUser.back
 * or PrefsDialogsTest.resumeMain, which deliver Prefs' result and wait for the sync. One test
 * opens Prefs straight from a widget's intent without Main. The history tests build
 * HistoryActivity from the intent Prefs started and read its pager pages with historyRows.
 */
package nitro.phonestats.settings;

import static nitro.phonestats.settings.SettingsUser.pressOk;
import static nitro.phonestats.settings.SettingsUser.started;
import static nitro.phonestats.settings.SettingsUser.startedActivity;
import static nitro.phonestats.settings.SettingsUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nitro.phonestats.Main;
import nitro.phonestats.MainTabsTest;
import nitro.phonestats.R;
import nitro.phonestats.activities.HistoryActivity;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.settings.core.SettingsWidget;
import nitro.phonestats.view.HistoryStatView;

/** The settings screen, opened from Main's menu; what it stores reaches its readers. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	/**
	 * Two billed minutes of a 100-minute limit, with the warning level moved to 60 %, must make
	 * Main show its limit block with 98 minutes left.
	 */
	@Test
	public void aLimitSetInTheSettingsShowsOnTheOverview() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		SettingsUser user = new SettingsUser(host);
		ActivityController<Main> main = user.main;
		// Without a limit the block is hidden, so its showing later is caused by the settings
		// change.
		assertEquals(View.GONE, main.get().findViewById(R.id.callLimit).getVisibility());

		Prefs prefs = user.openFromMenu();
		// The limit switch has to be on before its amount entry can be edited.
		tap(prefs, "pref_calltime_limit");
		tap(prefs, "pref_calltime_free");
		EditTextPreference free = (EditTextPreference) prefs.findPreference("pref_calltime_free");
		// The amount is typed into the preference's own edit field and applied with OK.
		free.getEditText().setText("100");
		pressOk(free.getDialog());
		// The warning level, picked on a bar from 50 to 95 %.
		tap(prefs, "pref_threshold");
		Dialog level = ((WarningTresholdPreference) prefs.findPreference("pref_threshold")).getDialog();
		// Before any change the dialog shows the default of 85 %.
		assertEquals("85 %", ((TextView) level.findViewById(R.id.valueView)).getText().toString());
		((SeekBar) level.findViewById(R.id.seek)).setProgress(60 - 50);
		assertEquals("Set", ((AlertDialog) level).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		pressOk(level);
		assertEquals(0.6, Settings.getWarningThreshold(host.context()), 0.0001);
		PrefsDialogsTest.resumeMain(host, user);

		// 120 s billed 60/10 are 2 minutes.
		TextView remains = (TextView) main.get().findViewById(R.id.calltimeRemains);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.callLimit).getVisibility());
		// 100 minutes minus the 2 billed leaves 98; startsWith lets the rest of the text vary, and
		// the full text is the failure message.
		assertTrue(remains.getText().toString(), remains.getText().toString().startsWith("Minutes left: 98"));
	}

	/**
	 * Turning animations off makes Prefs ask Main, through its result code, to restart the whole
	 * app.
	 */
	@Test
	public void animationsOffRestartsTheAppThroughRestarter() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_animations_off");
		// The tap alone sets RESTART_APP as Prefs' result and stores the setting; no dialog opens.
		assertEquals(Prefs.RESTART_APP, shadowOf(prefs).getResultCode());
		assertTrue(Settings.animationsDisabeled(host.context()));

		// Main gets the result, finishes and has Restarter start it anew 2 s later.
		assertTrue(user.back().isFinishing());
		// Advancing 3000 passes the 2 s delay, so the restart has been started by now.
		host.advanceTime(3000);
		Intent restart = started(Main.class);
		// The restart intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Only "50" passes the limit check; "0", "05" and "ten" each raise the invalid-input toast,
	 * yet every value is still written, and the last one breaks the stats' reader.
	 */
	@Test
	public void limitsMustBeWholePositiveNumbers() {
		Host host = new Host();
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+491701234567", "Hi");
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_sms_limit");

		for (String value : new String[] { "50", "0", "05", "ten" }) {
			// Clearing the toasts first means a null latest toast proves this value raised none,
			// rather than a toast left from the value before.
			ShadowToast.reset();
			tap(prefs, "pref_sms_free");
			EditTextPreference free = (EditTextPreference) prefs.findPreference("pref_sms_free");
			free.getEditText().setText(value);
			pressOk(free.getDialog());
			// Refused with a toast; the value is stored all the same.
			assertEquals(value, value.equals("50") ? null : "No valid input for value",
					ShadowToast.getTextOfLatestToast());
			// The stored string is exactly what was typed, so "05" stays "05".
			assertEquals(value, PreferenceManager.getDefaultSharedPreferences(host.context())
					.getString("pref_sms_free", null));
		}

		// A limit that is no number at all: the stats' reader reports it in Main.
		user.back();
		// "ten" is what remains stored; after Back the reader fails on it and Main shows an alert,
		// which is awaited up to the 60000 bound.
		host.driveUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000);
		assertEquals(host.context().getString(R.string.sms_limit_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A free user is sent to the upgrade screen. */
	@Test
	public void widgetSettingsSendAFreeUserToTheUpgradeScreen() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		// A free user sees the summary prefixed with [PRO ONLY] before any tap.
		assertTrue(prefs.findPreference("pref_widget").getSummary().toString().startsWith("[PRO ONLY] "));

		tap(prefs, "pref_widget");
		// started fails the test unless PremiumAdActivity was started, and Prefs finishes instead
		// of opening the widget screen.
		started(PremiumAdActivity.class);
		assertTrue(prefs.isFinishing());
	}

	/** A premium user's widget settings button opens that widget's screen. */
	@Test
	public void aWidgetsSettingsScreenStoresItsSlotsForTheWidget() {
		Host host = new Host();
		// The key package has to be installed before Prefs starts for this user to count as
		// premium.
		SettingsUser.premium(host);
		// Widget number 3 in the extra selects the screen keyed pref_widget_3x1.
		Intent fromWidget = new Intent(host.context(), Prefs.class)
				.setAction(Prefs.ACTION_WIDGET_SETTINGS).putExtra(Prefs.EXTRA_WIDGET_SETTINGS_WHICH, 3);
		// No Main is passed, because this Prefs is started the way the widget's button starts it;
		// back needs Main, so this test never goes back.
		Prefs prefs = new SettingsUser(host, null).open(fromWidget);
		assertEquals("pref_widget_3x1", prefs.getPreferenceScreen().getKey());

		tap(prefs, "pref_widget_3x1_stat1");
		ListPreference slot = (ListPreference) prefs.findPreference("pref_widget_3x1_stat1");
		// chooseItem picks by the visible entry "Total costs"; the stored value is costs_total.
		SettingsUser.chooseItem(slot, "Total costs");

		assertEquals("Total costs", slot.getSummary());
		// The configuration lists the three slots in order, and only the first was changed here.
		assertEquals(Arrays.asList("costs_total", "free_sms", "free_mobile_data"),
				SettingsWidget.get3x1Configuration(host.context()));
	}

	/** This is a debug build; its entries dump the data and open the history. */
	@Test
	public void debugEntriesDumpTheCallsAndOpenTheHistoryOfPastMonths() {
		Host host = new Host();
		// The current month gets a 120 s call; the two previous billing months get their own
		// events, each placed one day after that month's start so it lands on its own history
		// page.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		// Calls and SMS a day into each of the last two billing months.
		long[] pastMonth = new long[3];
		for (int shift = -1; shift >= -2; shift--) {
			Date begin = new Date();
			// calcPeriodDates fills begin with the start of the period shift months back; adding
			// 86400000 ms moves one day past it.
			StatsUtils.calcPeriodDates(host.context(), begin, new Date(), shift);
			pastMonth[-shift] = begin.getTime() + 86400000L;
		}
		// Month -1 gets a 180 s call, 3 minutes, and one sent SMS.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, pastMonth[1], "+491701234567", 180);
		host.addSms(Sms.MESSAGE_TYPE_SENT, pastMonth[1], "+491701234567", "Hi");
		// Month -2 gets calls of 300 s and 60 s, 6 minutes over 2 calls, and one received SMS.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, pastMonth[2], "+491701234567", 300);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, pastMonth[2] + 60000, "+491701234567", 60);
		host.addSms(Sms.MESSAGE_TYPE_INBOX, pastMonth[2], "+491701234567", "Hello");
		// The calls / SMS switch swaps the page's list at once.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_animations_off", true).commit();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_debug_calls");
		// The calls dump opens as an alert titled Calls, whose message lists the synced rows with
		// their numbers.
		AlertDialog dump = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calls", shadowOf(dump).getTitle().toString());
		String rows = shadowOf(dump).getMessage().toString();
		assertTrue(rows, rows.contains("number: +491701234567"));
		dump.dismiss();

		tap(prefs, "pref_debug_history");
		// The history opens on month -1 with 5 pages in its pager.
		HistoryActivity history = startedActivity(HistoryActivity.class).get();
		TextView month = (TextView) history.findViewById(R.id.monthName);
		ViewPager pager = (ViewPager) history.findViewById(R.id.flipper);
		assertEquals("Month: -1", month.getText().toString());
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Outgoing paid minutes | 3 min", "Outgoing calls | 1 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics"),
				historyRows(pager, 0, R.id.LeftBtn));
		assertEquals(Arrays.asList("Sent paid SMS | 1 SMS", "Received SMS | 0 SMS",
				"Show all statistics"), historyRows(pager, 0, R.id.RightBtn));
		// Turning to the second page only updates the month label once the host has run, which
		// driveUntil waits for.
		pager.setCurrentItem(1);
		assertTrue(host.driveUntil(() -> month.getText().toString().equals("Month: -2"), 20000));
		assertEquals(Arrays.asList("Sent paid SMS | 0 SMS", "Received SMS | 1 SMS",
				"Show all statistics"), historyRows(pager, 1, R.id.RightBtn));
		// The 300 + 60 s of month -2 show as 6 min over 2 calls.
		assertEquals(Arrays.asList("Outgoing paid minutes | 6 min", "Outgoing calls | 2 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics"),
				historyRows(pager, 1, R.id.LeftBtn));
		// The past months are counted apart: the current stats keep their one paid "Hi".
		assertEquals(2, PrefsDialogsTest.stat(host, StatKeys.SMS_SENT_PAID_AVERAGE_CHARACTERS));
	}

	/** A closed history screen leaves none of its pages listening to the stats. */
	@Test
	public void aClosedHistoryLeavesNoPageListeningToTheStats() throws Exception {
		Host host = new Host();
		tap(new SettingsUser(host).openFromMenu(), "pref_debug_history");
		ActivityController<HistoryActivity> history = startedActivity(HistoryActivity.class);
		String page = HistoryStatView.class.getName();
		// Each history page registers a handler with the stats, listed under HistoryStatView's
		// class name; 5 pages give 5 handlers, and destroying the activity must remove all of
		// them.
		assertEquals(5, MainTabsTest.viewHandlers(host, page).size());
		history.pause().stop().destroy();
		assertEquals(Arrays.asList(), MainTabsTest.viewHandlers(host, page));
	}

	/** The rows a history page shows for its calls (LeftBtn) or SMS (RightBtn). */
	private static List<String> historyRows(ViewPager pager, int page, int button) {
		// The button first switches the page to calls or SMS, and the list is read only
		// afterwards, so the order of these lines matters. The page index is used as the pager's
		// child index.
		pager.getChildAt(page).findViewById(button).performClick();
		ListView list = (ListView) pager.getChildAt(page).findViewById(R.id.StatisticList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's texts, gathered by Screen.text, are joined with " | ", giving strings
			// such as "Outgoing calls | 1 calls".
			rows.add(String.join(" | ", Screen.text(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}
}
