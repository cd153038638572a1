/*
 * Opens AppList from the Traffic tab and reads its list of apps ordered by traffic. It then checks
 * the search field, the switch to system apps, and the alert shown when no per-app counts exist.
 * Host seeds the apps with their byte counts, and the list fills in later, so each check first
 * drives the clock until the rows match.
 */
package nitro.phonestats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;

/** Data per app from the Traffic tab. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	/**
	 * The list's texts joined by line breaks and compared as one string.
	 */
	private static String rows(View list) {
		return String.join("\n", Screen.text(list));
	}

	@Test
	public void premiumUserSeesEachAppsTrafficSwitchesToSystemAppsAndSearches() {
		Host host = new Host();
		host.addApp("com.example.maps", false, 5000000, 200000);
		host.addApp("com.example.chat", false, 300000, 100000);
		host.addApp("com.example.clock", false, 600, 400);
		host.addApp("com.android.browser", true, 2048000, 51200);
		TopStatsTest.installKey(host);
		Main main = host.launch().get();

		main.findViewById(R.id.TabTrafficBtn).performClick();
		host.advanceTime(1000);
		main.findViewById(R.id.appPerDataBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppList.class.getName(), intent.getComponent().getClassName());
		AppList apps = Robolectric.buildActivity(AppList.class, intent).setup().get();
		final ListView list = (ListView) apps.findViewById(R.id.NumberList);

		// Downloaded apps, most traffic first (total, down, up); 1 KB or less is left out.
		String downloaded = "- com.example.maps | 5077 KB | 4882 KB | 195 KB\n"
				+ "- com.example.chat | 389 KB | 292 KB | 97 KB";
		// driveUntil's result is not checked; the assertEquals after it reports the actual rows if
		// they never match.
		host.driveUntil(() -> downloaded.equals(rows(list)), 30000);
		assertEquals(downloaded, rows(list));

		apps.findViewById(R.id.searchBtn).performClick();
		((EditText) apps.findViewById(R.id.searchfield)).setText("COM.EXAMPLE.C");
		host.idle();
		assertEquals("- com.example.chat | 389 KB | 292 KB | 97 KB", rows(list));

		apps.findViewById(R.id.switchbutton).performClick();
		// 2048000 bytes are exactly 2000 KB and 51200 bytes are 50 KB.
		String system = "- com.android.browser | 2050 KB | 2000 KB | 50 KB";
		host.driveUntil(() -> system.equals(rows(list)), 30000);
		assertEquals(system, rows(list));
		assertEquals(View.GONE, apps.findViewById(R.id.searchOverlay).getVisibility());
		assertEquals("System apps", ((TextView) apps.findViewById(R.id.header)).getText()
				.toString());
		assertEquals("Downloaded apps", ((TextView) apps.findViewById(R.id.switchbutton))
				.getText().toString());
	}

	@Test
	public void phoneWithoutPerAppCountersIsToldSoAndTheListCloses() {
		Host host = new Host();
		TopStatsTest.installKey(host);
		// Built without an intent and with no apps seeded.
		AppList apps = Robolectric.buildActivity(AppList.class).setup().get();
		// ProgressDialog is an AlertDialog too, so the wait skips it and stops at the alert
		// itself.
		host.driveUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This phone does not count traffic per app.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.idle();
		// Dismissing the alert finishes AppList.
		assertTrue(apps.isFinishing());
	}
}
