/*
 * The start: stands in for the phone's launcher and the user in front of it. Fills the
 * provider stand-ins from the phone-data file named by -Dphone.data (default
 * stubs/host/phone-data.txt), starts Main as the launcher does, answers the welcome or what's-new
 * dialog, drives the host until the startup sync has ended, then opens each tab, prints the text
 * it shows and writes a PNG of the window to target/tab-N-NAME.png.
 *   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dphone.data=FILE]
 * Its name keeps it out of the normal test run (surefire runs *Test, Test*, *Tests, *TestCase).
 */
package nitro.phonestats.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import nitro.phonestats.Main;
import nitro.phonestats.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-hdpi")
public class StartApp {

	private static final long SYNC_TIMEOUT_MS = 120000;
	/** Time a tab gets to settle after its button is pressed (its fade runs 0.5 s). */
	private static final long SETTLE_MS = 1000;
	private static final int[] TABS = { R.id.TabOverviewBtn, R.id.TabCallsBtn, R.id.TabSMSBtn,
			R.id.TabTrafficBtn };
	private static final String[] NAMES = { "overview", "calls", "sms", "traffic" };

	@Test
	public void start() throws Exception {
		Host host = new Host();
		File data = new File(System.getProperty("phone.data", Host.DEFAULT_DATA));
		System.out.println("Phone data: " + data);
		host.load(data);

		final Main main = Robolectric.buildActivity(Main.class, launcherIntent(host)).setup().get();
		answerDialogs(host);
		final View overlay = main.findViewById(R.id.ProgressOverlay_ref);
		assertTrue("the startup sync did not end within " + SYNC_TIMEOUT_MS / 1000 + " s",
				host.driveUntil(() -> overlay.getVisibility() == View.GONE, SYNC_TIMEOUT_MS));

		ViewFlipper content = (ViewFlipper) main.findViewById(R.id.TabContent);
		for (int i = 0; i < TABS.length; i++) {
			main.findViewById(TABS[i]).performClick();
			host.advanceTime(SETTLE_MS);
			System.out.println("\n== Tab " + i + ": " + NAMES[i] + " ==");
			for (String line : Screen.text(content.getCurrentView())) {
				System.out.println(line);
			}
			File png = new File("target", "tab-" + i + "-" + NAMES[i] + ".png");
			Screen.png(main, png);
			System.out.println("(picture: " + png + ")");
		}
	}

	/** The intent the launcher sends: the package's one MAIN/LAUNCHER activity, which is Main. */
	private static Intent launcherIntent(Host host) {
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.context().getPackageName());
		List<ResolveInfo> found = host.context().getPackageManager().queryIntentActivities(query,
				0);
		assertEquals("launcher activities", 1, found.size());
		ActivityInfo activity = found.get(0).activityInfo;
		assertEquals(Main.class.getName(), activity.name);
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(activity.packageName, activity.name))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	/** Reads each dialog the start shows and presses its button, as the user would. */
	private static void answerDialogs(Host host) {
		for (int shown = 0; shown < 5; shown++) {
			host.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null || !dialog.isShowing()) {
				return;
			}
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button == null || button.getVisibility() != View.VISIBLE) {
				button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			}
			if (button == null || button.getVisibility() != View.VISIBLE) {
				button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			}
			System.out.println("\n== Dialog ==");
			for (String line : Screen.text(dialog.getWindow().getDecorView())) {
				System.out.println(line);
			}
			System.out.println("(pressed: " + button.getText() + ")");
			button.performClick();
		}
		throw new AssertionError("the start keeps showing dialogs");
	}
}
