/*
 * Plays the user for the settings tests. It launches Main through Host, opens Prefs from Main's
 * real options menu, taps entries by key or title, presses dialog buttons, and hands Prefs' result
 * back to Main on Back. An instance owns the two activity controllers. The static helpers work on
 * any PreferenceActivity or dialog, and they idle the main looper after each action so posted work
 * has run before the test asserts. Call order: construct, then openFromMenu or open, then back;
 * back needs both main and prefs set.
 */
package nitro.phonestats.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import nitro.phonestats.Main;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.host.Host;

/** What a user does with the settings: opens them from Main's menu, taps entries, answers dialogs. */
final class SettingsUser {

	private final Host host;
	/**
	 * Null when Prefs is opened without Main, as from a widget; openFromMenu and back cannot be
	 * used then.
	 */
	final ActivityController<Main> main;
	/**
	 * Set by open and read by back.
	 */
	ActivityController<Prefs> prefs;

	SettingsUser(Host host, ActivityController<Main> main) {
		this.host = host;
		this.main = main;
	}

	/** The start (Host.launch), and the stats it loaded. */
	SettingsUser(Host host) {
		// Host.launch starts Main; the wait below lasts up to 60000, until StatManager reports the
		// stats loaded.
		this(host, host.launch());
		// The titles of dialogs still showing only go into the failure message, so a failed wait
		// names them.
		StringBuilder shown = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				shown.append(' ').append(shadowOf(d).getTitle());
			}
		}
		assertTrue("the start loaded the stats; dialogs showing:" + shown,
				host.driveUntil(StatManager::isLoaded, 60000));
	}

	/** Main's menu item Settings: Main starts Prefs for a result and goes to the background. */
	Prefs openFromMenu() {
		Main activity = main.get();
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built directly on a RoboMenu, as the system would build it on opening.
		activity.onCreateOptionsMenu(menu);
		MenuItem settings = null;
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their visible title; if several match, the last one wins.
			if ("Settings".equals(String.valueOf(menu.getItem(i).getTitle()))) {
				settings = menu.getItem(i);
			}
		}
		assertNotNull("Main's menu has Settings", settings);
		activity.onOptionsItemSelected(settings);
		// Main starts Prefs itself, and its intent is taken from the queue of started activities.
		Intent intent = started(Prefs.class);
		// Main goes to the background while Prefs covers it, so back can restart it later.
		main.pause().stop();
		return open(intent);
	}

	/** Starts Prefs with the given intent (as a widget's settings button does). */
	Prefs open(Intent intent) {
		// setup runs create, start and resume; host.idle then lets Host run the work Prefs left
		// pending.
		prefs = Robolectric.buildActivity(Prefs.class, intent).setup();
		host.idle();
		return prefs.get();
	}

	/** Leaves Prefs with Back; Main comes back, gets Prefs' result and resumes. */
	Main back() {
		Prefs p = prefs.get();
		p.finish();
		// Prefs is finished and destroyed before Main restarts, as on Back.
		prefs.pause().stop().destroy();
		main.restart();
		// Main's shadow matches the result to its request by the intent Main started Prefs with,
		// together with the code and data Prefs set.
		shadowOf(main.get()).receiveResult(p.getIntent(), shadowOf(p).getResultCode(),
				shadowOf(p).getResultIntent());
		main.resume();
		host.idle();
		return main.get();
	}

	/**
	 * Taps the entry of this key (or, for entries without one, title) as a user would: opens
	 * each sub-screen on the way, then taps the entry in the list showing it.
	 */
	static void tap(PreferenceActivity activity, String keyOrTitle) {
		List<PreferenceScreen> path = new ArrayList<PreferenceScreen>();
		Preference target = find(activity.getPreferenceScreen(), keyOrTitle, path);
		assertNotNull("no entry " + keyOrTitle, target);
		ListView list = activity.getListView();
		// Each nested screen opens as a dialog with its own list; one already showing is reused
		// rather than opened again.
		for (PreferenceScreen screen : path) {
			if (screen.getDialog() == null || !screen.getDialog().isShowing()) {
				click(list, screen);
			}
			list = (ListView) screen.getDialog().findViewById(android.R.id.list);
		}
		click(list, target);
		// Idling the main looper runs what the click posted, such as the dialog it opens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Preference find(PreferenceGroup group, String keyOrTitle, List<PreferenceScreen> path) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// The search is depth-first, and the first entry whose key or title equals the string
			// is taken.
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				return p;
			}
			if (p instanceof PreferenceGroup) {
				// Only PreferenceScreens go on the path, since only they open a level that must be
				// tapped through; categories are searched in place.
				boolean screen = p instanceof PreferenceScreen;
				if (screen) {
					path.add((PreferenceScreen) p);
				}
				Preference found = find((PreferenceGroup) p, keyOrTitle, path);
				if (found != null) {
					return found;
				}
				if (screen) {
					// A screen that did not contain the entry is taken off the path again.
					path.remove(path.size() - 1);
				}
			}
		}
		return null;
	}

	private static void click(ListView list, Preference p) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Entries are matched by identity; one not in this list, whether hidden or on another
			// screen, fails the test.
			if (adapter.getItem(i) == p) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("not shown: " + p.getTitle());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of an alert dialog. */
	static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Idling runs the work the button's listeners posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk(Dialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The last started activity of this type (others started before it are passed over). */
	static Intent started(Class<? extends Activity> type) {
		Intent intent;
		do {
			// Each call consumes the queue: activities started before the match are dropped, so a
			// later call only finds activities started after this one.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
		assertNotNull(type.getSimpleName() + " started", intent);
		return intent;
	}

	/** The activity of this type that was started last, built and shown. */
	static <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup()
				.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Makes the user premium: the key package is installed. */
	static void premium(Host host) {
		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		// Only the package name is set; the shadow package manager then lists it as installed.
		shadowOf(host.context().getPackageManager()).installPackage(key);
	}

	/** Chooses an entry in the open dialog of a list preference. */
	static void chooseItem(ListPreference list, String entry) {
		int index = Arrays.asList(list.getEntries()).indexOf(entry);
		((AlertDialog) list.getDialog()).getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
