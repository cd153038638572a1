/*
 * Drives Main's options menu in Robolectric and checks each entry by the intent it leaves behind.
 * A free user gets Upgrade, and installing the key package before launch swaps that entry for
 * Event log. Every test launches through Host, opens the menu with optionsMenu, picks an item by
 * its visible title with select, and reads the started activity back with next. The About dialog's
 * buttons and the upgrade screen's buttons are checked the same way, each click followed by
 * exactly one next call.
 */
package nitro.phonestats;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nitro.phonestats.activities.LogActivity;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;
import nitro.phonestats.settings.Prefs;

/** The options menu with the About dialog, and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The address the About dialog's homepage button opens; the upgrade screen's PayPal button is
	 * expected to open it too.
	 */
	private static final String HOMEPAGE = "http://homepage.example";

	@Test
	public void freeUserMenuOpensSettingsAndTheAboutDialogWhoseButtonsLinkOut() {
		Host host = new Host();
		Main main = host.launch().get();
		Menu menu = optionsMenu(host, main);
		// Titles come in menu order, and only the fourth entry differs between a free and a
		// premium user.
		assertEquals(asList("Settings", "Help", "Exit", "Upgrade"), titles(menu));

		select(main, menu, "Settings");
		// Each next call removes the intent it returns, so every later click is checked against
		// its own intent.
		assertEquals(Prefs.class.getName(), next(main).getComponent().getClassName());

		select(main, menu, "Help");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		List<String> text = Screen.text(about.getWindow().getDecorView());
		assertTrue(text.toString(), text.contains("About PhoneStats"));
		// The body text must be the second text found in the dialog's view tree.
		assertTrue(text.toString(), text.get(1).startsWith("PhoneStats counts your calls"));

		about.findViewById(R.id.about_upgrade).performClick();
		assertEquals(PremiumAdActivity.class.getName(), next(main).getComponent().getClassName());
		about.findViewById(R.id.about_facebook).performClick();
		assertView("http://community.example/group", next(main));
		about.findViewById(R.id.about_homepage).performClick();
		assertView(HOMEPAGE, next(main));
		about.findViewById(R.id.about_share_app).performClick();
		// The share button starts a chooser rather than the send intent itself; the send intent
		// travels inside it as EXTRA_INTENT.
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share PhoneStats with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("PhoneStats for Android", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("PhoneStats"));

		about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling runs any work the click posted before isShowing is checked.
		host.idle();
		assertFalse(about.isShowing());
		select(main, menu, "Exit");
		assertTrue(main.isFinishing());
	}

	@Test
	public void premiumUserGetsTheEventLogInTheMenuAndTheCallsTab() {
		Host host = new Host();
		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		// This package, installed before launch, is the only difference from the free user's
		// setup.
		shadowOf(host.context().getPackageManager()).installPackage(key);
		Main main = host.launch().get();

		Menu menu = optionsMenu(host, main);
		assertEquals(asList("Settings", "Help", "Exit", "Event log"), titles(menu));
		select(main, menu, "Event log");
		assertEquals(LogActivity.class.getName(), next(main).getComponent().getClassName());

		View calls = main.findViewById(R.id.CallsView);
		// Only the Calls tab shows the event log button; the same id inside the SMS view is
		// expected to be GONE.
		assertEquals(View.VISIBLE, calls.findViewById(R.id.eventLogBtn).getVisibility());
		assertEquals(View.GONE,
				main.findViewById(R.id.SmsView).findViewById(R.id.eventLogBtn).getVisibility());
		calls.findViewById(R.id.eventLogBtn).performClick();
		assertEquals(LogActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void upgradeScreenFromTheMenuLinksToTheKeyInTheMarketAndToPaypal() {
		Host host = new Host();
		Main main = host.launch().get();
		select(main, optionsMenu(host, main), "Upgrade");
		Intent intent = next(main);
		assertEquals(PremiumAdActivity.class.getName(), intent.getComponent().getClassName());

		// The upgrade screen is built from the very intent the menu started, so any extras Main
		// put on it reach the activity.
		PremiumAdActivity ad = Robolectric.buildActivity(PremiumAdActivity.class, intent).setup()
				.get();
		List<String> text = Screen.text(ad.getWindow().getDecorView());
		assertEquals("Go premium", text.get(0));
		assertTrue(text.toString(), text.contains("Event log"));

		ad.findViewById(R.id.button_market).performClick();
		// The market search names the same key package that the premium test installs.
		assertView("market://search?q=pname:nitro.phonestats.key", next(ad));
		ad.findViewById(R.id.button_paypal).performClick();
		assertView(HOMEPAGE, next(ad));
	}

	/** The menu as the Menu key opens it. */
	private static Menu optionsMenu(Host host, Main main) {
		// Idling after openOptionsMenu lets posted work run before the shadow's menu is read.
		main.openOptionsMenu();
		host.idle();
		return shadowOf(main).getOptionsMenu();
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Clicks the first item whose title equals title, through the shadow, and asserts that the
	 * click was handled; a title missing from the menu fails with its name.
	 */
	private static void select(Main main, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				assertTrue(shadowOf(main).clickMenuItem(menu.getItem(i).getItemId()));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static Intent next(Activity activity) {
		// getNextStartedActivity removes the intent from the queue, so successive calls walk the
		// started activities in order; null means nothing has started since the last call.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return intent;
	}

	/**
	 * A link-out must be a VIEW intent whose data string equals uri exactly.
	 */
	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}
}
