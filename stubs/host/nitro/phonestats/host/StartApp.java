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

import java.io.File;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import nitro.phonestats.Main;
import nitro.phonestats.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-hdpi")
public class StartApp {

	/** Time a tab gets to settle after its button is pressed (its fade runs 0.5 s). */
	private static final long SETTLE_MS = 1000;
	/** Real time a tab's list rows get to show their text (the Traffic tab's come from threads). */
	private static final long FILL_MS = 10000;
	private static final int[] TABS = { R.id.TabOverviewBtn, R.id.TabCallsBtn, R.id.TabSMSBtn,
			R.id.TabTrafficBtn };
	private static final String[] NAMES = { "overview", "calls", "sms", "traffic" };

	@Test
	public void start() throws Exception {
		Host host = new Host();
		File data = new File(System.getProperty("phone.data", Host.DEFAULT_DATA));
		System.out.println("Phone data: " + data);
		host.load(data);

		host.log = System.out;
		Main main = host.launch().get();

		ViewFlipper content = (ViewFlipper) main.findViewById(R.id.TabContent);
		for (int i = 0; i < TABS.length; i++) {
			// performClick calls the click listener directly, without the touch events a finger on
			// the phone would send.
			main.findViewById(TABS[i]).performClick();
			host.advanceTime(SETTLE_MS);
			final View tab = content.getCurrentView();
			host.driveUntil(() -> rowsFilled(tab), FILL_MS);
			System.out.println("\n== Tab " + i + ": " + NAMES[i] + " ==");
			for (String line : Screen.text(content.getCurrentView())) {
				System.out.println(line);
			}
			File png = new File("target", "tab-" + i + "-" + NAMES[i] + ".png");
			Screen.png(main, png);
			System.out.println("(picture: " + png + ")");
		}
	}

	/** Whether each row of each list under v shows some text. */
	private static boolean rowsFilled(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (group instanceof AdapterView ? Screen.text(child).isEmpty() : !rowsFilled(child)) {
					return false;
				}
			}
		}
		return true;
	}
}
