/*
 * Robolectric tests of the home-screen widgets. Each test first builds a new Host, which installs
 * the phone's providers and resets the app's static state. It may then add phone data and limit
 * preferences, and has a Launcher bind a widget of one provider class. The widget is added through
 * ConfigActivity with the launcher's configure intent, or the system's update broadcast is sent,
 * and the Host is driven until the widget's view shows the expected slot texts. Taps on slots are
 * checked through the activity intent their PendingIntent starts, read back from the application's
 * shadow. The @After method waits for the app's background threads so none of them reaches into
 * the next test.
 */
package nitro.phonestats.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.StatKeys;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Launcher;
import nitro.phonestats.host.Screen;
import nitro.phonestats.settings.Prefs;

/** The home-screen widgets, added through ConfigActivity as a launcher adds them. */
@RunWith(RobolectricTestRunner.class)
public class HomescreenWidgetTest {

	/** How long the host may take at most (real ms) for background work on a busy machine. */
	private static final long WAIT = 60000;

	/**
	 * Each test creates this before anything else, since endBackgroundWork dereferences it after
	 * every test, including those that never launch Main.
	 */
	private Host host;

	/** Main, once launched. */
	private ActivityController<Main> main;

	/** The user leaves the app; its background work ends before the next test. */
	@After
	public void endBackgroundWork() {
		// JUnit makes a new instance per test, so main is null unless this test launched Main;
		// pausing and stopping it is the user leaving before the background threads are awaited.
		if (main != null) {
			main.pause().stop();
		}
		// Fails the test if some thread this test started is still in the app's code after WAIT ms
		// of real time.
		assertTrue(host.awaitBackgroundWork(WAIT));
	}

	/** A phone with 2 billed minutes and 1 sent SMS, limits of 100 minutes and 50 SMS. */
	private void phoneWithLimits() {
		// The Host comes first because its constructor installs the call-log and SMS providers
		// that addCall and addSms insert into.
		host = new Host();
		// A 120 s outgoing call: with the 100 free minutes set below, the widgets show 98 min, and
		// the one sent SMS against 50 free gives 49 SMS.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+491701234567", "On my way");
		// commit() writes synchronously, so the limits are in place before Main's startup sync
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_calltime_limit", true).putString("pref_calltime_free", "100")
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "50").commit();
	}

	private static ActivityController<ConfigActivity> configure(Launcher launcher, int id) {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and clickable when the controller is returned.
		return Robolectric.buildActivity(ConfigActivity.class, launcher.configureIntent(id)).setup();
	}

	private static List<String> texts(Launcher launcher, int id) {
		// Null while the launcher holds no view for this id, which awaitTexts counts as not yet
		// matching and polls again.
		View view = launcher.view(id);
		return view == null ? null : Screen.text(view);
	}

	/** Drives the host until the widget shows that many texts, and returns them. */
	private List<String> awaitTexts(Launcher launcher, int id, int count) {
		// The result of driveUntil is not checked here; on a timeout the caller's assertEquals
		// reports whatever texts the widget shows then, or null.
		host.driveUntil(() -> {
			List<String> texts = texts(launcher, id);
			return texts != null && texts.size() == count;
		}, WAIT);
		return texts(launcher, id);
	}

	/** Taps a widget's view and returns the activity intent its PendingIntent sent. */
	private static Intent tap(Host host, Launcher launcher, int id, int viewId) {
		// performClick is true only when the view has a click handler, so a slot without its
		// PendingIntent fails here before any intent is read.
		assertTrue(launcher.view(id).findViewById(viewId).performClick());
		// Pops the oldest started activity from the shadow's queue, or null if none was started,
		// so each tap reads its own intent.
		return shadowOf(host.context()).getNextStartedActivity();
	}

	@Test
	public void addedWidgetShowsTheSyncedStatsAndItsSlotsOpenTheirTabs() {
		// Data and limits are set before launch so Main's startup sync counts them.
		phoneWithLimits();
		main = host.launch();
		Launcher launcher = new Launcher(host);
		int id = launcher.bind(WidgetProvider2x1.class);

		ConfigActivity config = configure(launcher, id).get();
		// Slot 1 shows the name of the free minutes, the default stat of its first slot.
		List<String> keys = Arrays.asList(config.getResources().getStringArray(R.array.stat_values));
		assertEquals(config.getResources().getStringArray(R.array.stat_choices)[keys.indexOf(
				StatKeys.FREE_MINUTES)], ((TextView) config.findViewById(R.id.widget_config_slot1))
				.getText().toString());
		assertEquals(2, ((ViewFlipper) config.findViewById(R.id.previewFlipper)).getDisplayedChild());
		config.findViewById(R.id.add_widget_button).performClick();
		// Finishing with RESULT_OK and the widget id in EXTRA_APPWIDGET_ID is what makes a
		// launcher keep the widget; a cancelled result makes it drop the widget.
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Add's update broadcast reaches the provider, whose service fills the widget.
		List<String> slots = Arrays.asList("98 min", "49 SMS");
		// The first update arrives through a broadcast and a service, so the host is driven until
		// both slots show; if that times out, the next line reports the texts seen.
		host.driveUntil(() -> slots.equals(texts(launcher, id)), WAIT);
		assertEquals(slots, texts(launcher, id));

		Intent sms = tap(host, launcher, id, R.id.btn_second);
		assertEquals(new ComponentName(host.context(), Main.class), sms.getComponent());
		assertEquals(Main.SMS, sms.getIntExtra(Main.SHOW_VIEW, -1));
		// Android delivers onNewIntent to a paused activity, so the controller pauses Main, hands
		// it the tap's intent and resumes it.
		main.pause().newIntent(sms).resume();
		ViewFlipper tabs = (ViewFlipper) main.get().findViewById(R.id.TabContent);
		// The tab change is awaited by driving the host until the flipper's displayed child is
		// Main.SMS.
		assertTrue(host.driveUntil(() -> tabs.getDisplayedChild() == Main.SMS, WAIT));

		// A second tap starts a second intent, read from the same queue after the first was taken.
		assertEquals(Main.CALLS, tap(host, launcher, id, R.id.btn_first).getIntExtra(Main.SHOW_VIEW, -1));
	}

	@Test
	public void everyWidgetSizeShowsItsSlotsAfterTheSystemsUpdate() {
		phoneWithLimits();
		main = host.launch();
		Launcher launcher = new Launcher(host);
		// The three widgets are bound first so getAppWidgetIds below returns their ids.
		int small = launcher.bind(WidgetProvider.class);
		int three = launcher.bind(WidgetProvider3x1.class);
		int four = launcher.bind(WidgetProvider4x1.class);
		// The system's periodic update, to each provider for its widgets.
		for (Class<?> provider : Arrays.asList(WidgetProvider.class, WidgetProvider3x1.class,
				WidgetProvider4x1.class)) {
			ComponentName name = new ComponentName(host.context(), provider);
			// setComponent makes each broadcast explicit, so only that provider receives it,
			// carrying the ids AppWidgetManager holds for it, as the system's update does.
			host.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setComponent(name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
							AppWidgetManager.getInstance(host.context()).getAppWidgetIds(name)));
		}
		// Two slots without units; the whole widget opens the app.
		assertEquals(Arrays.asList("98", "49"), awaitTexts(launcher, small, 2));
		// -1 is only the default for a missing extra; the whole-widget tap must carry SHOW_VIEW 0.
		assertEquals(0, tap(host, launcher, small, R.id.btn_droidstats)
				.getIntExtra(Main.SHOW_VIEW, -1));
		// Minutes, SMS and mobile data (no data limit set); each slot opens its tab.
		assertEquals(Arrays.asList("98 min", "49 SMS", "-"), awaitTexts(launcher, three, 3));
		assertEquals(Main.TRAFFIC, tap(host, launcher, three, R.id.btn_third)
				.getIntExtra(Main.SHOW_VIEW, -1));
		// Each awaitTexts waits for its own widget's count, so the three sizes may finish their
		// updates in any order.
		assertEquals(Arrays.asList("98 min", "49 SMS", "-", "-"), awaitTexts(launcher, four, 4));

		// One slot with units and the bar, opening the slot's tab.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_use1SlotWidget", true).commit();
		// Only the preference changes above; this broadcast makes the providers rebuild, and
		// awaitTexts waits for the small widget to drop to one text.
		host.context().sendBroadcast(new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE));
		assertEquals(Arrays.asList("98 min"), awaitTexts(launcher, small, 1));
		assertNotNull(launcher.view(small).findViewById(R.id.bar_call_good));
		assertEquals(Main.CALLS, tap(host, launcher, small, R.id.btn_first)
				.getIntExtra(Main.SHOW_VIEW, -1));
	}

	@Test
	public void freeUserMeetsThePremiumOffersOfThe4x1AndOfConfigure() {
		// No key package is installed, so this user is free; Main is never launched and main stays
		// null for endBackgroundWork.
		host = new Host();
		Launcher launcher = new Launcher(host);

		ConfigActivity big = configure(launcher, launcher.bind(WidgetProvider4x1.class)).get();
		ViewFlipper pages = (ViewFlipper) big.findViewById(R.id.widgetConfigFlipper);
		// A free user's 4x1 configure screen opens on page 1, while the 2x1 below opens on page 0.
		assertEquals(1, pages.getDisplayedChild());
		big.findViewById(R.id.widgetconfig_premium).performClick();
		assertEquals("market://search?q=pname:nitro.phonestats.key",
				shadowOf(big).getNextStartedActivity().getDataString());
		assertTrue(big.isFinishing());
		// The premium path finishes with RESULT_CANCELED, so a launcher would not keep this 4x1
		// widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(big).getResultCode());

		ConfigActivity small = configure(launcher, launcher.bind(WidgetProvider2x1.class)).get();
		pages = (ViewFlipper) small.findViewById(R.id.widgetConfigFlipper);
		assertEquals(0, pages.getDisplayedChild());
		// For the free user's 2x1 the settings button only flips to page 2 inside ConfigActivity
		// and starts no activity, unlike the premium case, which opens Prefs.
		small.findViewById(R.id.widget_settings_button).performClick();
		assertEquals(2, pages.getDisplayedChild());
		assertNull(shadowOf(small).getNextStartedActivity());
		small.findViewById(R.id.widgetconfig_back).performClick();
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void premiumUserAdds4x1AndConfiguresTheSlotsInTheSettings() {
		host = new Host();
		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		// Installing a package named nitro.phonestats.key in the shadow package manager is what
		// makes this user premium for the app.
		shadowOf(host.context().getPackageManager()).installPackage(key);
		Launcher launcher = new Launcher(host);

		ConfigActivity config = configure(launcher, launcher.bind(WidgetProvider4x1.class)).get();
		assertEquals(0, ((ViewFlipper) config.findViewById(R.id.widgetConfigFlipper))
				.getDisplayedChild());
		config.findViewById(R.id.widget_settings_button).performClick();
		Intent settings = shadowOf(config).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(new ComponentName(host.context(), Prefs.class), settings.getComponent());
		assertEquals("action_widget_settings", settings.getAction());
		assertEquals(4, settings.getIntExtra("extra_widget_settings_which", -1));
	}
}
