/*
 * Plays a launcher asking the app for shortcuts. Every activity in the package that answers
 * ACTION_CREATE_SHORTCUT is created with that intent, must finish at once, and leaves its result
 * on its ShadowActivity. Premium users get OK results whose extras name and open the target
 * screen; free users get cancelled results and a toast.
 */
package nitro.phonestats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import nitro.phonestats.host.Host;

/** The home screen's shortcuts to the event log and data per app. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	/**
	 * Asks each of the app's CREATE_SHORTCUT activities for its shortcut, as a launcher does;
	 * returns their ShadowActivity in the order the package manager lists them.
	 */
	private static List<ShadowActivity> askForShortcuts(Host host) throws Exception {
		// setPackage limits the query to this app, so handlers in other packages are not counted;
		// exactly two must answer.
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT)
				.setPackage(host.context().getPackageName());
		List<ResolveInfo> found = host.context().getPackageManager()
				.queryIntentActivities(create, 0);
		assertEquals(2, found.size());
		List<ShadowActivity> results = new ArrayList<ShadowActivity>();
		for (ResolveInfo info : found) {
			Intent intent = new Intent(create).setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));
			// The class is loaded by name so each activity is built as its own type. create alone
			// is enough: the activity must already have set its result and be finishing by then.
			Class<? extends Activity> type = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).create().get();
			assertTrue(activity.isFinishing());
			results.add(shadowOf(activity));
		}
		return results;
	}

	@Test
	public void premiumUserGetsShortcutsToTheLogAndDataPerApp() throws Exception {
		Host host = new Host();
		TopStatsTest.installKey(host);
		List<String> targets = new ArrayList<String>();
		for (ShadowActivity shortcut : askForShortcuts(host)) {
			assertEquals(Activity.RESULT_OK, shortcut.getResultCode());
			Intent result = shortcut.getResultIntent();
			Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			// Pairs each target class with its shortcut label, so one string comparison checks
			// both.
			targets.add(open.getComponent().getClassName() + " \"" 
					+ result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\"");
		}
		// Sorting in natural order removes any dependence on the order in which the package
		// manager lists the activities.
		targets.sort(null);
		assertEquals("[" + AppList.class.getName() + " \"Data per app\", "
				+ LogActivity.class.getName() + " \"Event log\"]", targets.toString());
	}

	@Test
	public void freeUserIsToldTheShortcutsArePremium() throws Exception {
		Host host = new Host();
		for (ShadowActivity shortcut : askForShortcuts(host)) {
			assertEquals(Activity.RESULT_CANCELED, shortcut.getResultCode());
			assertNull(shortcut.getResultIntent());
		}
		// One toast per shortcut activity, so two in all; only the latest one's text is checked.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("This is only integrated in donation version",
				ShadowToast.getTextOfLatestToast());
	}
}
