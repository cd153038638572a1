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
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.activities.HistoryActivity;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.host.Host;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.settings.core.SettingsWidget;

/** J13, J22, J23: the settings screen, opened from Main's menu; what it stores reaches its readers. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void aLimitSetInTheSettingsShowsOnTheOverview() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		SettingsUser user = new SettingsUser(host);
		ActivityController<Main> main = user.main;
		assertEquals(View.GONE, main.get().findViewById(R.id.callLimit).getVisibility());

		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_calltime_limit");
		tap(prefs, "pref_calltime_free");
		EditTextPreference free = (EditTextPreference) prefs.findPreference("pref_calltime_free");
		free.getEditText().setText("100");
		pressOk(free.getDialog());
		// The warning level, picked on a bar from 50 to 95 %.
		tap(prefs, "pref_threshold");
		Dialog level = ((WarningTresholdPreference) prefs.findPreference("pref_threshold")).getDialog();
		assertEquals("85 %", ((TextView) level.findViewById(R.id.valueView)).getText().toString());
		((SeekBar) level.findViewById(R.id.seek)).setProgress(60 - 50);
		assertEquals("Set", ((AlertDialog) level).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		pressOk(level);
		assertEquals(0.6, Settings.getWarningThreshold(host.context()), 0.0001);
		PrefsDialogsTest.resumeMain(host, user);

		// 120 s billed 60/10 are 2 minutes.
		TextView remains = (TextView) main.get().findViewById(R.id.calltimeRemains);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.callLimit).getVisibility());
		assertTrue(remains.getText().toString(), remains.getText().toString().startsWith("Minutes left: 98"));
	}

	@Test
	public void animationsOffRestartsTheAppThroughRestarter() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_animations_off");
		assertEquals(Prefs.RESTART_APP, shadowOf(prefs).getResultCode());
		assertTrue(Settings.animationsDisabeled(host.context()));

		// Main gets the result, finishes and has Restarter start it anew 2 s later.
		assertTrue(user.back().isFinishing());
		host.advanceTime(3000);
		Intent restart = started(Main.class);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void limitsMustBeWholePositiveNumbers() {
		Host host = new Host();
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+491701234567", "Hi");
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_sms_limit");

		for (String value : new String[] { "50", "0", "05", "ten" }) {
			ShadowToast.reset();
			tap(prefs, "pref_sms_free");
			EditTextPreference free = (EditTextPreference) prefs.findPreference("pref_sms_free");
			free.getEditText().setText(value);
			pressOk(free.getDialog());
			// Refused with a toast; the value is stored all the same.
			assertEquals(value, value.equals("50") ? null : "No valid input for value",
					ShadowToast.getTextOfLatestToast());
			assertEquals(value, PreferenceManager.getDefaultSharedPreferences(host.context())
					.getString("pref_sms_free", null));
		}

		// A limit that is no number at all: the stats' reader reports it in Main.
		user.back();
		host.driveUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000);
		assertEquals(host.context().getString(R.string.sms_limit_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** J22: a free user is sent to the upgrade screen. */
	@Test
	public void widgetSettingsSendAFreeUserToTheUpgradeScreen() {
		Host host = new Host();
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();
		assertTrue(prefs.findPreference("pref_widget").getSummary().toString().startsWith("[PRO ONLY] "));

		tap(prefs, "pref_widget");
		started(PremiumAdActivity.class);
		assertTrue(prefs.isFinishing());
	}

	/** J22: a premium user's widget settings button opens that widget's screen. */
	@Test
	public void aWidgetsSettingsScreenStoresItsSlotsForTheWidget() {
		Host host = new Host();
		SettingsUser.premium(host);
		Intent fromWidget = new Intent(host.context(), Prefs.class)
				.setAction(Prefs.ACTION_WIDGET_SETTINGS).putExtra(Prefs.EXTRA_WIDGET_SETTINGS_WHICH, 3);
		Prefs prefs = new SettingsUser(host, null).open(fromWidget);
		assertEquals("pref_widget_3x1", prefs.getPreferenceScreen().getKey());

		tap(prefs, "pref_widget_3x1_stat1");
		ListPreference slot = (ListPreference) prefs.findPreference("pref_widget_3x1_stat1");
		SettingsUser.chooseItem(slot, "Total costs");

		assertEquals("Total costs", slot.getSummary());
		assertEquals(Arrays.asList("costs_total", "free_sms", "free_mobile_data"),
				SettingsWidget.get3x1Configuration(host.context()));
	}

	/** J23: this is a debug build; its entries dump the data and open the history. */
	@Test
	public void debugEntriesDumpTheCallsAndOpenTheHistory() {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		SettingsUser user = new SettingsUser(host);
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_debug_calls");
		AlertDialog dump = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calls", shadowOf(dump).getTitle().toString());
		String rows = shadowOf(dump).getMessage().toString();
		assertTrue(rows, rows.contains("number: +491701234567"));
		dump.dismiss();

		tap(prefs, "pref_debug_history");
		HistoryActivity history = startedActivity(HistoryActivity.class).get();
		TextView month = (TextView) history.findViewById(R.id.monthName);
		ViewPager pager = (ViewPager) history.findViewById(R.id.flipper);
		assertEquals("Month: -1", month.getText().toString());
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertTrue(host.driveUntil(() -> month.getText().toString().equals("Month: -3"), 20000));
	}
}
