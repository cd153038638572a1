/*
 * Tests the top-N lists behind a stat row. tapStatRow reaches them from Main's Calls tab. Free
 * users then get a three-row dialog, and premium users get a TopStatsActivity with a list page and
 * a chart page in a ViewPager. The chart page is a WebView loading a bundled HTML file that calls
 * back into TopStatsAdapter.ChartAdapter, so the test checks both the bridge's JSON and the assets
 * the page loads. The last tests build TopStatsAdapter straight from NumberCountMap data to pin
 * the sort order, the caps of 10 and 3, and the five-plus-Rest chart series.
 */
package nitro.phonestats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NumberCountMap;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.helper.Updater;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;
import nitro.phonestats.view.adapters.TopStatsAdapter;

/** A tap on a stat row of the Calls tab; the top-N and chart rules. */
@RunWith(RobolectricTestRunner.class)
public class TopStatsTest {

	/**
	 * Installs a bare package named nitro.phonestats.key in the shadow package manager. In these
	 * tests its presence is what separates the premium results from the free ones. It is
	 * package-private so the other activity tests can share it.
	 */
	static void installKey(Host host) {
		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		shadowOf(host.context().getPackageManager()).installPackage(key);
	}

	/** Four numbers called 4, 3, 2 and 1 times this month, three of them contacts. */
	private static Host phoneWithFourNumbers() {
		Host host = new Host();
		host.addContact("Anna Berg", "+49 170 1234567", Phone.TYPE_MOBILE, null);
		host.addContact("Tom Schulz", "0171 7654321", Phone.TYPE_HOME, null);
		host.addContact("Pizza Service", "089 4444444", Phone.TYPE_WORK, null);
		String[] numbers = { "+491701234567", "+491717654321", "+49894444444", "+49305559999" };
		long t = host.now() - 3600000;
		// Number n gets 4 − n calls, so the four numbers get 4, 3, 2 and 1. t moves 60,000 ms per
		// call, so the ten calls run from 59 to 50 minutes ago.
		for (int n = 0; n < numbers.length; n++) {
			for (int i = 0; i < numbers.length - n; i++) {
				host.addCall(CallLog.Calls.OUTGOING_TYPE, t += 60000, numbers[n], 30);
			}
		}
		return host;
	}

	/** Taps the Calls tab's row with that header, as the user does, once its stat has numbers. */
	private static void tapStatRow(Host host, Main main, String header, String stat) {
		main.findViewById(R.id.TabCallsBtn).performClick();
		// After the tab switch and one second of clock, the wait on getTopSubStats ensures the
		// tapped stat has numbers to list.
		host.advanceTime(1000);
		IStatManager model = StatManager.getInstance(main);
		host.driveUntil(() -> !model.getStat(stat).getTopSubStats().isEmpty(), 30000);
		ListView list = (ListView) main.findViewById(R.id.CallStatisticList);
		// Only rows currently laid out are searched. getPositionForView maps the visible child
		// back to its adapter position for performItemClick.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.data_header);
			if (name != null && name.getText().toString().equals(header)) {
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				host.idle();
				return;
			}
		}
		throw new AssertionError("no row " + header + " in " + Screen.text(list));
	}

	/** Asserts the rows of a top list, given the time to look up the contact names. */
	private static void assertRows(Host host, String expected, final ListView list) {
		// Waits first because contact names arrive later, then asserts again so that a timeout
		// fails with the actual rows in the message.
		host.driveUntil(() -> expected.equals(String.join("\n", Screen.text(list))), 30000);
		assertEquals(expected, String.join("\n", Screen.text(list)));
	}

	@Test
	public void freeUserGetsTheTopThreeDialogWhoseButtonOpensTheUpgradeScreen() {
		Host host = phoneWithFourNumbers();
		Main main = host.launch().get();
		tapStatRow(host, main, "Outgoing calls", StatKeys.OUTGOING_CALLS_MONTH);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.topStatsList);
		// Only three rows although four numbers were called: the free list is capped at three.
		assertEquals(3, list.getAdapter().getCount());
		assertRows(host, "- Anna Berg Mobile | 4 calls\n- Tom Schulz Home | 3 calls\n"
				+ "- Pizza Service Work | 2 calls", list);

		dialog.findViewById(R.id.topStatsUpgrade).performClick();
		assertEquals(PremiumAdActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void premiumUserGetsTopStatsWithContactsAndTheChartPage() throws Exception {
		Host host = phoneWithFourNumbers();
		installKey(host);
		Main main = host.launch().get();
		tapStatRow(host, main, "Outgoing calls", StatKeys.OUTGOING_CALLS_MONTH);

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TopStatsActivity.class.getName(), intent.getComponent().getClassName());
		TopStatsActivity top = Robolectric.buildActivity(TopStatsActivity.class, intent).setup()
				.get();
		assertEquals("Outgoing calls", ((TextView) top.findViewById(R.id.header)).getText()
				.toString());
		ListView list = (ListView) top.findViewById(R.id.topStatsList);
		// Premium shows all four numbers. The fourth has no contact, so its row keeps the raw
		// number.
		assertRows(host, "- Anna Berg Mobile | 4 calls\n- Tom Schulz Home | 3 calls\n"
				+ "- Pizza Service Work | 2 calls\n- +49305559999 | 1 calls", list);

		// The pager shows the layout's two pages, each once.
		ViewPager pager = (ViewPager) top.findViewById(R.id.flipper);
		// Exactly two children, the list and the chart container, so neither page is added twice.
		assertEquals(2, pager.getChildCount());
		assertEquals(list, pager.getChildAt(0));
		assertEquals(top.findViewById(R.id.topStatsChartContainer), pager.getChildAt(1));
		// chartViewBtn moves the pager to page 1, where the pie chart page is loaded.
		top.findViewById(R.id.chartViewBtn).performClick();
		host.idle();
		assertEquals(1, pager.getCurrentItem());
		WebView chart = (WebView) top.findViewById(R.id.topStatsChart);
		ShadowWebView web = shadowOf(chart);
		assertEquals("file:///android_asset/flot/html/piechart.html", web.getLastLoadedUrl());
		// The object the page reaches under the name ChartAdapter. getData returns a JSON array of
		// series, and the first is Anna's, with the largest count.
		TopStatsAdapter.ChartAdapter bridge = (TopStatsAdapter.ChartAdapter) web
				.getJavascriptInterface("ChartAdapter");
		JSONArray series = new JSONArray(bridge.getData());
		assertEquals(4, series.length());
		assertEquals("Anna Berg Mobile", series.getJSONObject(0).getString("label"));
		// The page and each script it loads are in the app's assets.
		String page = asset(top, "flot/html/piechart.html");
		// The page links its scripts relative to flot/html as ../path, so each captured path is
		// resolved under flot/. Each script must be over 1000 characters, and there must be
		// exactly three.
		Matcher script = Pattern.compile("<script src=\"\\.\\./([^\"]+)\"").matcher(page);
		int scripts = 0;
		for (; script.find(); scripts++) {
			assertTrue(script.group(1), asset(top, "flot/" + script.group(1)).length() > 1000);
		}
		assertEquals(3, scripts);
		// The page must use the bridge's name and method names exactly as the Java side spells
		// them.
		assertTrue(page, page.contains("ChartAdapter") && page.contains(".getData()")
				&& page.contains(".chartSeriesClicked(") && page.contains(".chartSeriesUnfocused()"));

		// A tapped slice shows its row over the chart; a tap beside the pie hides it.
		View overlay = top.findViewById(R.id.selectedUserOverlay);
		// Calls the bridge as the page would for Tom's slice, series index 1; the overlay must
		// then be shown and contain that label.
		bridge.chartSeriesClicked(1, "Tom Schulz Home", "3", 30f, "#a2cc3a");
		host.idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(Screen.text(overlay).toString(), Screen.text(overlay).contains("Tom Schulz Home"));
		bridge.chartSeriesUnfocused();
		host.idle();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void pastMonthsTopStatsKeepThatMonthWhenTheStatsRefresh() {
		Host host = new Host();
		host.addContact("Anna Berg", "+49 170 1234567", Phone.TYPE_MOBILE, null);
		Date begin = new Date();
		// calcPeriodDates with offset -1 sets begin to the start of the previous period. A call
		// one day (86,400,000 ms) later falls in that past month.
		StatsUtils.calcPeriodDates(host.context(), begin, new Date(), -1);
		host.addCall(CallLog.Calls.OUTGOING_TYPE, begin.getTime() + 86400000L, "+491701234567", 60);
		installKey(host);
		host.launch();
		// Page 0 of the debug history is last month; its "Outgoing calls" row opens the top list.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Page 0 of the pager holds the past month's list, and position 1 is its "Outgoing calls"
		// row. The started intent carries the month stat's key as statid.
		ListView rows = (ListView) ((ViewPager) history.findViewById(R.id.flipper)).getChildAt(0)
				.findViewById(R.id.StatisticList);
		rows.performItemClick(null, 1, 1);
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(StatKeys.OUTGOING_CALLS_MONTH, intent.getStringExtra("statid"));
		TopStatsActivity top = Robolectric.buildActivity(TopStatsActivity.class, intent).setup()
				.get();
		ListView list = (ListView) top.findViewById(R.id.topStatsList);
		assertRows(host, "- Anna Berg Mobile | 1 calls", list);

		// A call made now refreshes the stats; the list still shows last month.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+49305559999", 60);
		host.context().sendBroadcast(new Intent(Updater.UPDATE_CALLS));
		IStatManager model = StatManager.getInstance(top);
		host.driveUntil(() -> !model.getStat(StatKeys.OUTGOING_CALLS_MONTH).getTopSubStats()
				.isEmpty(), 30000);
		host.idle();
		assertEquals("- Anna Berg Mobile | 1 calls", String.join("\n", Screen.text(list)));
	}

	@Test
	public void topStatsWithoutAStatShowNothingAndTheirButtonsStillWork() {
		Host host = new Host();
		installKey(host);
		// Started without extras, so there is no stat to show. Both buttons must still switch
		// pages, the pager ends on page 0 after the list button, and the list gets no adapter.
		TopStatsActivity top = Robolectric.buildActivity(TopStatsActivity.class).setup().get();
		top.findViewById(R.id.chartViewBtn).performClick();
		host.idle();
		top.findViewById(R.id.listViewBtn).performClick();
		host.idle();
		assertEquals(0, ((ViewPager) top.findViewById(R.id.flipper)).getCurrentItem());
		assertEquals(null, ((ListView) top.findViewById(R.id.topStatsList)).getAdapter());
	}

	private static String asset(TopStatsActivity activity, String path) throws Exception {
		InputStream in = activity.getAssets().open(path);
		try {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// stream as one token, and an empty asset yields "". The finally block closes the
			// stream even if reading throws.
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} finally {
			in.close();
		}
	}

	private static NumberCountMap counts(long... values) {
		NumberCountMap map = new NumberCountMap();
		for (int i = 0; i < values.length; i++) {
			// Keys "01700", "01701" and so on give each value its own number.
			map.put("0170" + i, values[i]);
		}
		return map;
	}

	@Test
	public void topListIsSortedByCountAndCappedAtTenForPremiumAndThreeForFree() {
		Host host = new Host();
		// Twelve counts, 1 to 12. Free is capped at 3 rows, premium at 10, and the premium values
		// must never increase. The tenth of 12, 11, …, 3 is 3, which the last assertion checks.
		NumberCountMap map = counts(1, 12, 3, 11, 5, 10, 7, 9, 2, 8, 4, 6);
		TopStatsAdapter free = new TopStatsAdapter(host.context(), map, R.string.unit_calls);
		assertEquals(3, free.getCount());
		installKey(host);
		TopStatsAdapter premium = new TopStatsAdapter(host.context(), map, R.string.unit_calls);
		assertEquals(10, premium.getCount());
		long last = Long.MAX_VALUE;
		for (int i = 0; i < premium.getCount(); i++) {
			@SuppressWarnings("unchecked")
			long value = ((java.util.Map.Entry<String, Long>) premium.getItem(i)).getValue();
			assertTrue(value <= last);
			last = value;
		}
		assertEquals(3, last);
	}

	@Test
	public void chartHasTheFiveTopNumbersAndTheirRestAsOneSeries() throws Exception {
		Host host = new Host();
		// Eight counts. The five largest, 10, 9, 8, 7 and 6, take positions 0 to 4. The remaining
		// 3 + 1 + 2 = 6 form a single "Rest" series with position -1.
		TopStatsAdapter adapter = new TopStatsAdapter(host.context(),
				counts(3, 10, 1, 9, 8, 2, 7, 6), R.string.unit_calls);
		JSONArray series = new JSONArray(adapter.getChartAdapter(new WebView(host.context()))
				.getData());
		assertEquals(6, series.length());
		long[] top = { 10, 9, 8, 7, 6 };
		for (int i = 0; i < top.length; i++) {
			assertEquals(i, series.getJSONObject(i).getInt("position"));
			assertEquals(top[i], series.getJSONObject(i).getLong("data"));
		}
		assertEquals(-1, series.getJSONObject(5).getInt("position"));
		assertEquals(6, series.getJSONObject(5).getLong("data"));
		assertEquals("Rest", series.getJSONObject(5).getString("label"));

		// Five numbers or fewer leave nothing for a Rest series.
		series = new JSONArray(new TopStatsAdapter(host.context(), counts(3, 10, 1), R.string.unit_calls)
				.getChartAdapter(new WebView(host.context())).getData());
		// Three counts give exactly three series.
		assertEquals(3, series.length());
	}
}
