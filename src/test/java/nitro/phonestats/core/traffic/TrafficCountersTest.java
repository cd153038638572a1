/*
 * Tests how device byte counters, set through ShadowTrafficStats, become per-interface rows of
 * daily, monthly and all-time counts. It also tests how the Traffic tab shows those rows and how
 * each row's reset alarm behaves. Helpers set the four counters, read stats through
 * TrafficEngine.getStatValueByKey, and find a row's content URI in InterfaceStatsProvider. That
 * URI is matched against scheduled alarms by the data of each alarm's saved intent. Tests move the
 * host clock with driveUntil and idle so that alarms, receivers and the tab's refresher thread
 * run. Two tests count live refresher threads by their stack frames.
 */
package nitro.phonestats.core.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTrafficStats;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;

/**
 * The device's counters reach the counter rows through TrafficEngine's alarm, the Traffic
 * tab's refresher and TrafficCounterReceiver; the rows' resets (Resetter, CronScheduler).
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficCountersTest {

	/** Real time the Traffic tab gets to show new counts (its refresher runs every 5 s). */
	private static final long REFRESH_MS = 20000;

	/**
	 * The totals include the mobile bytes, so wifi is read as total less mobile. For example, 5000
	 * received minus 1000 mobile gives 4000 wifi.
	 */
	private static void counters(int mobileRx, int mobileTx, int totalRx, int totalTx) {
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
	}

	/**
	 * A phone whose user switched animations off: the host draws no frames, so a view animation
	 * (a tab's fade) would never end, and Main counts as animating until it does.
	 */
	private static Host phoneWithoutAnimations() {
		Host host = new Host();
		// commit writes at once, so the flag is stored before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_animations_off", true).commit();
		return host;
	}

	private static long stat(Context ctx, String key) throws Exception {
		return TrafficEngine.getStatValueByKey(key, ctx);
	}

	/** The in, out and total counts of DAILY, MONTHLY and ALLTIME of MOBILE or WIFI. */
	private static void assertRows(Context ctx, String type, long in, long out) throws Exception {
		// Each period has an _IN key, an _OUT key and a bare key, and the bare key must hold their
		// sum. For example, DAILY_WIFI must equal DAILY_WIFI_IN plus DAILY_WIFI_OUT.
		for (String count : new String[] { "DAILY", "MONTHLY", "ALLTIME" }) {
			String key = count + "_" + type;
			assertEquals(key + "_IN", in, stat(ctx, key + "_IN"));
			assertEquals(key + "_OUT", out, stat(ctx, key + "_OUT"));
			assertEquals(key, in + out, stat(ctx, key));
		}
	}

	/** A row of the Traffic tab's list as Screen shows it: name | total | down | up. */
	private static String row(Context ctx, String name, long in, long out) {
		// formatFileSize formats by the context's locale, so building the expected text with the
		// same context keeps it matching the list.
		return "- " + name + " | " + Formatter.formatFileSize(ctx, in + out) + " | "
				+ Formatter.formatFileSize(ctx, in) + " | " + Formatter.formatFileSize(ctx, out);
	}

	private static boolean tabShows(Main main, String... rows) {
		List<String> lines = Screen.text(main.findViewById(R.id.DataStatisticList));
		// A row counts only as a whole line of the list; one missing row makes the tab count as
		// not yet refreshed.
		for (String row : rows) {
			if (!lines.contains(row)) {
				return false;
			}
		}
		return true;
	}

	private static boolean tabShowsOnly(Main main, long in, long out) {
		// True when the Today, This month and All time rows all show the same in and out counts;
		// other lines of the list are not checked.
		return tabShows(main, row(main, "Today", in, out), row(main, "This month", in, out),
				row(main, "All time", in, out));
	}

	private static Uri rowUri(Context ctx, String interfaceName) {
		// Looks the row's _id up by InterfaceName. The test fails when no row has that name, and
		// the cursor is closed in finally even then.
		Cursor c = ctx.getContentResolver().query(InterfaceStatsProvider.CONTENT_URI,
				new String[] { "_id" }, "InterfaceName = ?", new String[] { interfaceName }, null);
		try {
			assertTrue("row " + interfaceName, c.moveToFirst());
			return ContentUris.withAppendedId(InterfaceStatsProvider.CONTENT_URI, c.getLong(0));
		} finally {
			c.close();
		}
	}

	private static ShadowAlarmManager alarms(Context ctx) {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	/** The reset alarm of a counter row, null if it has none. */
	private static ScheduledAlarm resetAlarm(Context ctx, String interfaceName) {
		Uri uri = rowUri(ctx, interfaceName);
		// An alarm is matched by the data URI of its saved intent, which must equal the row's
		// content URI. Alarms without a PendingIntent operation are skipped.
		for (ScheduledAlarm alarm : alarms(ctx).getScheduledAlarms()) {
			if (alarm.operation != null
					&& uri.equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				return alarm;
			}
		}
		return null;
	}

	/** The first 0:00 after now on that day of the month (0: on any day). */
	private static long nextMidnight(int dayOfMonth) {
		// Starts from today's 0:00 and steps a whole day at a time, so the result is always after
		// now, even at midnight itself. With dayOfMonth 15 on the 20th, it walks on to the 15th of
		// the next month. dayOfMonth must be 0 or a day of the month, or the loop does not end.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		do {
			c.add(Calendar.DAY_OF_MONTH, 1);
		} while (dayOfMonth != 0 && c.get(Calendar.DAY_OF_MONTH) != dayOfMonth);
		return c.getTimeInMillis();
	}

	@Test
	public void trafficTabShowsTheGrowthOfTheDeviceCountersPerInterface() throws Exception {
		Host host = phoneWithoutAnimations();
		counters(1000, 400, 5000, 1400);
		Main main = host.launch().get();
		// The first reading (TrafficEngine's alarm at the start) counts the counters from zero;
		// wifi is all traffic less the mobile one.
		assertRows(main, "MOBILE", 1000, 400);
		assertRows(main, "WIFI", 4000, 1000);

		main.findViewById(R.id.TabTrafficBtn).performClick();
		// New readings once the tab is open: mobile becomes 3000 in and 500 out, and wifi becomes
		// 9000 - 3000 = 6000 in and 1600 - 500 = 1100 out.
		counters(3000, 500, 9000, 1600);
		// The list starts on the mobile rows; REFRESH_MS gives the 5 s refresher several rounds to
		// show them.
		assertTrue(host.driveUntil(() -> tabShowsOnly(main, 3000, 500), REFRESH_MS));
		assertRows(main, "MOBILE", 3000, 500);
		assertRows(main, "WIFI", 6000, 1100);

		// The wifi button switches the list to the wifi rows.
		main.findViewById(R.id.WifiBtn).performClick();
		assertTrue(host.driveUntil(() -> tabShowsOnly(main, 6000, 1100), REFRESH_MS));

		// Each row's info popup tells what it counts and since when.
		ListView list = (ListView) main.findViewById(R.id.DataStatisticList);
		// Child 1 is the row whose popup describes the monthly wifi count, as the expected text
		// and MONTHLY_WIFI's reset date show.
		list.getChildAt(1).findViewById(R.id.data_info).performClick();
		PopupWindow popup = shadowOf(host.context()).getLatestPopupWindow();
		String since = new java.text.SimpleDateFormat("dd.MM.yyyy").format(
				TrafficEngine.getStatResetDateByKey("MONTHLY_WIFI", main));
		assertEquals(java.util.Arrays.asList("Wifi data received and sent in this billing month.",
				"Counted since " + since), Screen.text(popup.getContentView()));
	}

	@Test
	public void aDeviceCounterThatFellCountsFromZeroAndOneTheDeviceLacksMakesNoRows()
			throws Exception {
		Host host = new Host();
		// A device without mobile counters: all its traffic is wifi.
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(1000);
		Main main = host.launch().get();
		assertRows(main, "WIFI", 5000, 1000);
		try {
			// Asking for the stat of an interface that has no row throws
			// InterfaceNotAvailableException; reaching fail would mean a mobile row exists.
			stat(main, "MONTHLY_MOBILE");
			fail("a mobile row was made");
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException expected) {
		}

		// After a reboot the device counts from zero again.
		ShadowTrafficStats.setTotalRxBytes(700);
		ShadowTrafficStats.setTotalTxBytes(300);
		TrafficEngine.updateStats(main);
		host.idle();
		// The readings fell below the stored 5000 and 1000, so they are added whole: 5000 + 700 =
		// 5700 and 1000 + 300 = 1300.
		assertRows(main, "WIFI", 5700, 1300);
	}

	@Test
	public void monthlyRowsResetOnTheBillingDayDailyRowsAtMidnightAllTimeRowsNever() {
		Host host = new Host();
		// Tomorrow's day of the month, kept within 1 to 28 so that every month has it. On the 5th
		// this gives 6, on the 28th it gives 1, and on the 31st it gives 4.
		int billingDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1;
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putInt("pref_month_beginning", billingDay).commit();
		counters(1000, 400, 5000, 1400);
		Main main = host.launch().get();

		for (String name : new String[] { "api_mobile", "api_wifi" }) {
			// Each interface has three rows: the bare name for the month, daily_ and alltime_.
			// Only the first two get reset alarms.
			assertEquals(name, nextMidnight(billingDay), resetAlarm(main, name).getTriggerAtMs());
			assertEquals(name, nextMidnight(0), resetAlarm(main, "daily_" + name).getTriggerAtMs());
			assertNull(name, resetAlarm(main, "alltime_" + name));
		}
	}

	@Test
	public void aResetAlarmZeroesItsRowOnlyWhichThenCountsOn() throws Exception {
		Host host = new Host();
		counters(1000, 400, 5000, 1400);
		Main main = host.launch().get();
		// Taken before the reset, so the row's new reset date can be checked as not earlier.
		long before = System.currentTimeMillis();

		// Firing the daily mobile alarm must zero only DAILY_MOBILE. Monthly and all-time mobile
		// keep 1000 + 400 = 1400, and daily wifi keeps 4000 + 1000 = 5000.
		alarms(main).fireAlarm(resetAlarm(main, "daily_api_mobile"));
		host.idle();
		assertEquals(0, stat(main, "DAILY_MOBILE"));
		assertTrue(TrafficEngine.getStatResetDateByKey("DAILY_MOBILE", main).getTime() >= before);
		assertEquals(1400, stat(main, "MONTHLY_MOBILE"));
		assertEquals(1400, stat(main, "ALLTIME_MOBILE"));
		assertEquals(5000, stat(main, "DAILY_WIFI"));
		// The reset schedules the same row's next alarm for the following midnight.
		assertEquals(nextMidnight(0), resetAlarm(main, "daily_api_mobile").getTriggerAtMs());

		counters(1500, 450, 5500, 1450);
		TrafficEngine.updateStats(main);
		host.idle();
		// Growth since the reset counts in the zeroed row: (1500 - 1000) + (450 - 400) = 550. The
		// monthly row reaches 1400 + 550 = 1950.
		assertEquals(550, stat(main, "DAILY_MOBILE"));
		assertEquals(1950, stat(main, "MONTHLY_MOBILE"));
	}

	@Test
	public void theStartSendsAResetItsAlarmMissed() throws Exception {
		Host host = new Host();
		// Rows a run two days ago left; the phone was off at midnight.
		long now = System.currentTimeMillis();
		Context ctx = host.context();
		// The monthly row's LastUpdate is now, so no reset of it was missed and it keeps its 1000.
		insertRow(ctx, "api_mobile", TrafficEngine.getCronExpression(1), now, 1000);
		insertRow(ctx, "daily_api_mobile", TrafficEngine.DAILY_CRON_EXPRESSION,
				now - 2 * 24 * 3600 * 1000L, 300);
		insertRow(ctx, "alltime_api_mobile", null, now - 2 * 24 * 3600 * 1000L, 5000);

		Main main = host.launch().get();
		// Only the daily row, whose LastUpdate lies before a missed midnight, is zeroed at launch;
		// the others keep their stored bytes.
		assertEquals(0, stat(main, "DAILY_MOBILE"));
		assertEquals(1000, stat(main, "MONTHLY_MOBILE"));
		assertEquals(5000, stat(main, "ALLTIME_MOBILE"));
	}

	/**
	 * Writes a counter row straight through the provider. A null cron, as the alltime row uses,
	 * leaves the row without a reset. The test fails unless insert returns a URI.
	 */
	private static void insertRow(Context ctx, String name, String cron, long lastUpdate,
			long received) {
		ContentValues v = new ContentValues();
		v.put("InterfaceName", name);
		v.put("ResetCronExpression", cron);
		v.put("LastUpdate", lastUpdate);
		v.put("BytesReceived", received);
		assertNotNull(ctx.getContentResolver().insert(InterfaceStatsProvider.CONTENT_URI, v));
	}

	@Test
	public void aSwipePastTheLastTabLeavesTheTrafficRefresherRefreshing() {
		Host host = phoneWithoutAnimations();
		counters(1000, 400, 5000, 1400);
		Main main = host.launch().get();
		main.findViewById(R.id.TabTrafficBtn).performClick();
		host.advanceTime(1000);

		// The list is on the last tab, so the swipe finds no tab to go to. The checks below make
		// sure Main ends up not animating and the refresher keeps updating.
		swipeLeft(main, main.findViewById(R.id.DataStatisticList));
		host.idle();
		assertFalse(Main.isAnimating());

		counters(3000, 500, 9000, 1600);
		assertTrue(host.driveUntil(() -> tabShowsOnly(main, 3000, 500), REFRESH_MS));
	}

	/** Leaving the app and coming back at once (after the debug build's 3 s) keeps one refresher. */
	@Test
	public void aQuickPauseAndResumeLeavesOneTrafficRefresher() {
		Host host = phoneWithoutAnimations();
		ActivityController<Main> controller = host.launch();
		// A condition that is never true makes driveUntil run the host for the full 4 s, past the
		// 3 s after which a resume updates the data.
		host.driveUntil(() -> false, 4000);
		controller.pause().resume();
		View overlay = controller.get().findViewById(R.id.ProgressOverlay_ref);
		// The progress overlay going away marks the update after the resume as done.
		assertTrue(host.driveUntil(() -> overlay.getVisibility() == View.GONE, 60000));
		// The refresher from before the pause wakes from its 5 s sleep.
		host.driveUntil(() -> false, 6000);
		assertEquals(1, refreshers());
	}

	/** Coming back before the data is due for an update (3 s here) starts the refresher again. */
	@Test
	public void aResumeWithoutUpdateKeepsTheTrafficTabRefreshing() {
		Host host = phoneWithoutAnimations();
		host.launch().pause().resume();
		// The refresher from before the pause wakes from its 5 s sleep.
		host.driveUntil(() -> false, 6000);
		assertEquals(1, refreshers());
	}

	/**
	 * Counts live threads with any frame in an inner or anonymous class of TrafficView. It looks
	 * at every thread of the JVM, not only the app's.
	 */
	private static long refreshers() {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame
						.getClassName().startsWith("nitro.phonestats.view.TrafficView$")))
				.count();
	}

	/** A quick swipe from right to left across the view, through the window as a finger does. */
	private static void swipeLeft(Main main, View view) {
		// Five events 10 ms apart, starting 10 px inside the right edge and moving 50 px left per
		// step, 200 px in all. They are sent to the decor view so the window's own routing picks
		// the target.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float y = at[1] + 10;
		float right = at[0] + view.getWidth() - 10;
		View window = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(down, down + 10 * i, actions[i], right - 50 * i, y, 0);
			window.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
