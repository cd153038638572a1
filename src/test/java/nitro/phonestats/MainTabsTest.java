/*
 * Exercises Main's four tabs through the views a user touches: tab buttons, swipes, D-pad keys,
 * Back and the SHOW_VIEW extra. The tabs are flipper children 0 to 3: Overview, Calls, SMS and
 * Traffic. The RealViewAnimator shadow lets the flipper's animations run, so each tab switch or
 * monthly/total flip is followed by advancing the clock by SETTLE_MS before anything is read.
 * Lists are read through their adapters with rows, and a row's info popup is the context's newest
 * popup window. The last test reads StatManager's private handlers list to check that destroying
 * Main unregisters its tab views.
 */
package nitro.phonestats;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nitro.phonestats.core.StatManager;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;

/** The Calls and SMS tabs, the navigation between the tabs, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealViewAnimator.class)
public class MainTabsTest {

	/** Time a tab switch or a flip gets to end (their animations run 0.5 s at most). */
	private static final long SETTLE_MS = 1000;
	/**
	 * Milliseconds in a day, used to place records 70 days back, outside the current billing
	 * month.
	 */
	private static final long DAY = 86400000L;

	/** Calls and SMS of this billing month, and some of 70 days ago, which only count in total. */
	private static Host phone() {
		Host host = new Host();
		long now = host.now();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, now - 120000, "+491701234567", 120);
		// 300 s counts only in total, as five billed minutes; with the recent 120 s call that
		// gives 7 paid minutes in total against 2 this month.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, now - 70 * DAY, "+491701234567", 300);
		host.addSms(Sms.MESSAGE_TYPE_SENT, now - 60000, "+491701234567", "On my way");
		host.addSms(Sms.MESSAGE_TYPE_INBOX, now - 30000, "+491701234567", "Fine");
		// The old sent SMS raises total sent to 2, while the monthly count stays at 1.
		host.addSms(Sms.MESSAGE_TYPE_SENT, now - 70 * DAY, "+491701234567", "Happy birthday");
		return host;
	}

	@Test
	public void callsTabListsTheCallsFlipsToTotalAndExplainsARow() {
		Host host = phone();
		Main main = host.launch().get();
		main.findViewById(R.id.TabCallsBtn).performClick();
		host.advanceTime(SETTLE_MS);
		List<String> monthly = asList("Outgoing paid minutes | 2 min", "Outgoing calls | 1 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics");
		// Each row is its texts joined with " | ", so a value and its unit read as one cell; the
		// last row switches to all statistics.
		assertEquals(monthly, rows(main));

		main.findViewById(R.id.TotalBtn).performClick();
		// The flip swaps the values at its midpoint, unseen.
		assertEquals(monthly, rows(main));
		host.advanceTime(SETTLE_MS);
		assertEquals(asList("Outgoing paid minutes | 7 min", "Outgoing calls | 2 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics"),
				rows(main));

		// The info icon of a row: the stat's description and the favorite toggle.
		assertEquals(asList("Info", "Remove from favorites"), openInfo(host, main, 1));
		click(popup(host), "Info");
		assertEquals(asList("Number of outgoing calls since the first record."),
				Screen.text(popup(host).getContentView()));
	}

	@Test
	public void smsTabListsTheMessagesMonthlyAndTotal() {
		Host host = phone();
		Main main = host.launch().get();
		main.findViewById(R.id.TabSMSBtn).performClick();
		host.advanceTime(SETTLE_MS);
		assertEquals(2, displayed(main));
		assertEquals(asList("Sent paid SMS | 1 SMS", "Received SMS | 1 SMS", "Show all statistics"),
				rows(main));

		// The lookup starts from the current child, because searching from the activity root could
		// find another tab's button with the same id.
		current(main).findViewById(R.id.TotalBtn).performClick();
		host.advanceTime(SETTLE_MS);
		assertEquals(asList("Sent paid SMS | 2 SMS", "Received SMS | 1 SMS", "Show all statistics"),
				rows(main));
	}

	@Test
	public void tabButtonsSwipeDpadBackAndTheShowViewExtraMoveBetweenTabs() {
		Host host = phone();
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_calltime_limit", true).putString("pref_calltime_free", "100")
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "50").commit();
		ActivityController<Main> controller = host.launch();
		Main main = controller.get();
		ViewFlipper tabs = (ViewFlipper) main.findViewById(R.id.TabContent);

		// The Overview, with its limit boxes, swipes as the other tabs do.
		host.advanceTime(SETTLE_MS);
		assertEquals(View.VISIBLE, main.findViewById(R.id.smsLimit).getVisibility());
		// Dragging from x 250 to x 50 moves the finger left, which shows the next tab, Calls.
		swipe(tabs, 250, 50);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 1, R.id.TabCallsBtn);

		main.findViewById(R.id.TabTrafficBtn).performClick();
		host.advanceTime(SETTLE_MS);
		// A tab button jumps directly, here from Calls to Traffic without passing SMS.
		assertTab(main, 3, R.id.TabTrafficBtn);
		main.findViewById(R.id.TabCallsBtn).performClick();
		host.advanceTime(SETTLE_MS);
		assertTab(main, 1, R.id.TabCallsBtn);

		// A finger moving left shows the next tab, moving right the previous one; the tab bar
		// follows when the slide has ended.
		swipe(tabs, 250, 50);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 2, R.id.TabSMSBtn);
		swipe(tabs, 50, 250);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 1, R.id.TabCallsBtn);

		// D-pad right with the focus in the tab's list.
		focus(main, current(main).findViewById(R.id.CallStatisticList));
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 2, R.id.TabSMSBtn);
		focus(main, current(main).findViewById(R.id.CallStatisticList));
		press(main, KeyEvent.KEYCODE_DPAD_LEFT);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 1, R.id.TabCallsBtn);

		// A widget or notification opens the app on a tab.
		showView(host, controller, new Intent(main, Main.class).putExtra(Main.SHOW_VIEW, 3));
		assertTab(main, 3, R.id.TabTrafficBtn);

		// Back returns to the Overview first, and only there leaves.
		press(main, KeyEvent.KEYCODE_BACK);
		host.advanceTime(SETTLE_MS);
		assertTab(main, 0, R.id.TabOverviewBtn);
		assertFalse(main.isFinishing());
		press(main, KeyEvent.KEYCODE_BACK);
		// The second Back finishes at once, with no clock advance needed.
		assertTrue(main.isFinishing());
	}

	@Test
	public void togglingAFavoriteMovesTheRowBetweenFavoritesAndAll() {
		Host host = phone();
		Main main = host.launch().get();
		main.findViewById(R.id.TabCallsBtn).performClick();
		host.advanceTime(SETTLE_MS);

		openInfo(host, main, 1);
		click(popup(host), "Remove from favorites");
		host.idle();
		assertEquals(asList("Outgoing paid minutes | 2 min", "Incoming minutes | 0 min",
				"Incoming calls | 0 calls", "Show all statistics"), rows(main));

		// The last row shows all statistics, the removed one among them.
		clickRow(main, 3);
		List<String> all = rows(main);
		assertEquals(asList("Outgoing minutes | 2 min", "Outgoing paid minutes | 2 min",
				"Outgoing calls | 1 calls", "Failed calls | 0 calls", "Incoming minutes | 0 min",
				"Incoming calls | 0 calls", "Missed calls | 0 calls", "Show favorites only"), all);

		// In the full list, row 2 is Outgoing calls, now offered for adding back.
		assertEquals(asList("Info", "Add to favorites"), openInfo(host, main, 2));
		click(popup(host), "Add to favorites");
		// The last row of the full list switches back to favorites, which again hold all four
		// stats.
		clickRow(main, all.size() - 1);
		assertEquals(asList("Outgoing paid minutes | 2 min", "Outgoing calls | 1 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics"),
				rows(main));
	}

	@Test
	public void monthlyAndTotalListsKeepTheirOwnModeAndWithoutAnimationsSwapAtOnce() {
		Host host = phone();
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_animations_off", true).commit();
		Main main = host.launch().get();
		main.findViewById(R.id.TabCallsBtn).performClick();
		host.advanceTime(SETTLE_MS);
		// Row 4 is Show all statistics; the monthly list grows to 7 stats plus the row that
		// switches back.
		clickRow(main, 4);
		assertEquals(8, rows(main).size());

		// Total keeps its own mode (favorites) and, with animations off, shows its values at once.
		main.findViewById(R.id.TotalBtn).performClick();
		assertEquals(asList("Outgoing paid minutes | 7 min", "Outgoing calls | 2 calls",
				"Incoming minutes | 0 min", "Incoming calls | 0 calls", "Show all statistics"),
				rows(main));
		// All of total has the averages, which the month lacks.
		clickRow(main, 4);
		List<String> total = rows(main);
		assertEquals(11, total.size());
		assertTrue(total.toString(), total.get(9).startsWith("Average paid call length | "));

		// Back on Monthly the list is still in all mode, as it was left before the switch to
		// total.
		main.findViewById(R.id.MonthlyBtn).performClick();
		assertEquals(asList("Outgoing minutes | 2 min", "Outgoing paid minutes | 2 min",
				"Outgoing calls | 1 calls", "Failed calls | 0 calls", "Incoming minutes | 0 min",
				"Incoming calls | 0 calls", "Missed calls | 0 calls", "Show favorites only"),
				rows(main));
	}

	@Test
	public void theShowViewExtraSelectsTabsZeroToThreeAndElseTheOverview() {
		Host host = phone();
		ActivityController<Main> controller = host.launch();
		Main main = controller.get();

		showView(host, controller, new Intent(main, Main.class).putExtra(Main.SHOW_VIEW, 1));
		assertTab(main, 1, R.id.TabCallsBtn);
		// An intent without the extra leaves the tab as it is.
		showView(host, controller, new Intent(main, Main.class));
		assertTab(main, 1, R.id.TabCallsBtn);
		// 4 (the event log) has no tab.
		showView(host, controller, new Intent(main, Main.class).putExtra(Main.SHOW_VIEW, 4));
		assertTab(main, 0, R.id.TabOverviewBtn);
	}

	/** A Main that is gone (turned, closed) leaves no tab listening to the stats. */
	@Test
	public void aDestroyedMainLeavesNoTabListeningToTheStats() throws Exception {
		Host host = phone();
		ActivityController<Main> controller = host.launch();
		// Three handlers from the view package are registered while Main is alive; after destroy
		// there must be none.
		assertEquals(3, viewHandlers(host, "nitro.phonestats.view.").size());
		controller.pause().stop().destroy();
		assertEquals(asList(), viewHandlers(host, "nitro.phonestats.view."));
		// Nor does its error alert show over a screen that is gone.
		int shown = ShadowDialog.getShownDialogs().size();
		// An error posted on the shared StatManager after destroy must add no shown dialog;
		// comparing counts allows for dialogs shown earlier.
		StatManager.getInstance(host.context()).postError("Wrong cost setting format");
		host.idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** The classes of the stat manager's handlers whose names start with prefix. */
	public static List<String> viewHandlers(Host host, String prefix) throws Exception {
		// handlers is private, so it is read by reflection; if the field name no longer matches,
		// getDeclaredField throws and the test fails.
		java.lang.reflect.Field field = StatManager.class.getDeclaredField("handlers");
		field.setAccessible(true);
		List<String> names = new ArrayList<String>();
		// Only the class names are kept, filtered by prefix, so handlers from other packages are
		// ignored.
		for (Object handler : (List<?>) field.get(StatManager.getInstance(host.context()))) {
			if (handler.getClass().getName().startsWith(prefix)) {
				names.add(handler.getClass().getName());
			}
		}
		return names;
	}

	// --- what the user does and sees ---

	private static View current(Main main) {
		// Ids repeat across tabs, so lookups go through the flipper's current child.
		return ((ViewFlipper) main.findViewById(R.id.TabContent)).getCurrentView();
	}

	private static int displayed(Main main) {
		return ((ViewFlipper) main.findViewById(R.id.TabContent)).getDisplayedChild();
	}

	private static void assertTab(Main main, int child, int button) {
		// The flipper's child and the checked tab button must agree, so a switch that the tab bar
		// misses fails here.
		assertEquals(child, displayed(main));
		assertEquals(button,
				((RadioGroup) main.findViewById(R.id.TabButtonHost)).getCheckedRadioButtonId());
	}

	private static ListView list(Main main) {
		return (ListView) current(main).findViewById(R.id.CallStatisticList);
	}

	/** Every row of the shown tab's list, as the user sees it when scrolling through. */
	private static List<String> rows(Main main) {
		ListView list = list(main);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convertView builds every row fresh, including rows scrolled off
			// screen.
			rows.add(String.join(" | ", Screen.text(adapter.getView(i, null, list))));
		}
		return rows;
	}

	private static void clickRow(Main main, int position) {
		ListView list = list(main);
		// The row view is built fresh for the click, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the info icon of a row on screen; returns what its popup shows. */
	private static List<String> openInfo(Host host, Main main, int position) {
		host.advanceTime(100);
		ListView list = list(main);
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible one; the row must therefore be on screen.
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.data_info)
				.performClick();
		host.idle();
		assertTrue(popup(host).isShowing());
		return Screen.text(popup(host).getContentView());
	}

	private static PopupWindow popup(Host host) {
		// Each call returns the newest popup window recorded by the context's shadow.
		return shadowOf(host.context()).getLatestPopupWindow();
	}

	/** Taps the popup's item with that title. */
	private static void click(PopupWindow popup, String title) {
		// The tap goes to the text's parent, the view holding the item; if no text matches, item
		// is null and the cast line throws.
		View item = findText(popup.getContentView(), title);
		((View) item.getParent()).performClick();
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly; returns null when
	 * none matches.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A quick horizontal swipe across the lower part of the tabs' area. */
	private static void swipe(View tabs, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Ten pixels above the bottom edge, in the lower part of the area.
		float y = tabs.getHeight() - 10;
		// Down, a move at the midpoint and up all fall within 20 ms of each other.
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE,
				(fromX + toX) / 2, y, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Moves the focus as the D-pad does (Robolectric reports the focus only when told). */
	private static void focus(Main main, View view) {
		// requestFocus must succeed; setCurrentFocus then makes the shadow report that same view.
		assertTrue(view.requestFocus());
		shadowOf(main).setCurrentFocus(view);
	}

	private static void press(Main main, int keyCode) {
		// A full press is a down followed by an up of the same key code.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Delivers the intent to the running Main as the phone does (pause, new intent, resume). */
	private static void showView(Host host, ActivityController<Main> controller, Intent intent) {
		// A running activity receives an intent through pause, newIntent and resume, in that
		// order.
		controller.pause().newIntent(intent).resume();
		final View overlay = controller.get().findViewById(R.id.ProgressOverlay_ref);
		// Waits up to 60000 ms for the progress overlay to be GONE and fails if it stays, then
		// lets the tab switch settle.
		assertTrue(host.driveUntil(() -> overlay.getVisibility() == View.GONE, 60000));
		host.advanceTime(SETTLE_MS);
	}
}
