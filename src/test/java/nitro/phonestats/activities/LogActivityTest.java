/*
 * Drives the event log screen in a Robolectric host. Each test seeds a Host with contacts and call
 * or SMS rows, makes the user premium with TopStatsTest.installKey, and opens Main or LogActivity.
 * It then waits on host.driveUntil, because contact names and filter results arrive after the
 * calls that start them. The first tests reach the log as a user does, through Main's options
 * menu, and read the ExpandableListView back as text through Screen.text. The last test builds a
 * LogViewAdapter straight from PhoneEvent objects to pin down which typed texts the search filter
 * keeps.
 */
package nitro.phonestats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony.Sms;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.PhoneEvent;
import nitro.phonestats.core.PhoneEvent.CallEvent;
import nitro.phonestats.core.helper.Updater;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;
import nitro.phonestats.view.adapters.LogViewAdapter;

/** The event log from the menu; the rules of its search filter. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	/**
	 * One day in milliseconds: 24 × 3,600,000 = 86,400,000. The L suffix makes the product long,
	 * so 40 * DAY (3,456,000,000) does not overflow int.
	 */
	private static final long DAY = 24 * 3600000L;

	/** Chooses the options-menu item with that title, as the user does. */
	private static void choose(android.app.Activity activity, String title) {
		// The activity fills a fresh RoboMenu through its own onCreateOptionsMenu, so the item
		// found is the one the app inflates. Titles are compared as Strings because getTitle
		// returns a CharSequence. If no item matches, it throws AssertionError, so a renamed item
		// fails loudly.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Joins the visible rows with newlines so one regex or startsWith can check both their text
	 * and their order.
	 */
	private static String rows(ExpandableListView list) {
		return String.join("\n", Screen.text(list));
	}

	@Test
	public void premiumUserReadsTheLogByMonthSearchesItAndExportsItAsCsv() throws Exception {
		Host host = new Host();
		host.addContact("Anna Berg", "+49 170 1234567", Phone.TYPE_MOBILE, null);
		host.addContact("Tom Schulz", "0171 7654321", Phone.TYPE_HOME, null);
		long now = host.now();
		// Stored as 01701234567 while Anna's contact is +49 170 1234567; the expected rows show
		// that both forms resolve to her name. Forty days back puts the call in an earlier month's
		// section.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, now - 40 * DAY, "01701234567", 610);
		host.addCall(CallLog.Calls.INCOMING_TYPE, now - 3600000, "+491717654321", 300);
		host.addSms(Sms.MESSAGE_TYPE_SENT, now - 600000, "+491701234567", "See you");
		TopStatsTest.installKey(host);
		Main main = host.launch().get();

		choose(main, "Event log");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
		// The intent Main started is replayed into a real LogActivity; setup takes it through
		// create, start and resume.
		LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
		final ExpandableListView list = (ExpandableListView) log.findViewById(R.id.loglist);
		LogViewAdapter adapter = (LogViewAdapter) list.getExpandableListAdapter();

		// Newest first, one section a month, names from the contacts.
		assertEquals(Arrays.asList(month(now), month(now - 40 * DAY)),
				Arrays.asList(adapter.getSections()));
		// Rows show raw numbers until the contact lookups finish, so waiting until no "+49" is
		// left means every row has its name.
		host.driveUntil(() -> !rows(list).contains("+49"), 30000);
		String rows = rows(list);
		// Three rows, newest first: the SMS to Anna 10 minutes ago, Tom's call an hour ago, then
		// Anna's call 40 days ago.
		assertTrue(rows, rows.matches("- Anna Berg Mobile \\| .*\n- Tom Schulz Home \\| .*\n"
				+ "- Anna Berg Mobile \\| .*"));

		// The search button shows the overlay. Typing into the field starts the filter, whose
		// result arrives later, hence the wait for a single group.
		log.findViewById(R.id.searchBtn).performClick();
		assertEquals(View.VISIBLE, log.findViewById(R.id.searchOverlay).getVisibility());
		((EditText) log.findViewById(R.id.searchfield)).setText("tom");
		host.driveUntil(() -> adapter.getGroupCount() == 1, 30000);
		// Lets queued work run before the remaining row's text is read.
		host.idle();
		assertTrue(rows(list), rows(list).startsWith("- Tom Schulz Home | "));
		// The delete button empties the search: the filter goes back to all three events and the
		// overlay is hidden.
		log.findViewById(R.id.deletebutton).performClick();
		host.driveUntil(() -> adapter.getGroupCount() == 3, 30000);
		assertEquals(View.GONE, log.findViewById(R.id.searchOverlay).getVisibility());

		// csv() looks only at the first subfolder of this folder for events.csv.
		File export = new File(Environment.getExternalStorageDirectory(), "DroidStats/export");
		choose(log, "Export CSV");
		// The export finishes in the background, so this polls until the file exists. The result
		// is a header plus one line per event: 3 events give 4 lines.
		host.driveUntil(() -> csv(export) != null, 30000);
		List<String> lines = Files.readAllLines(csv(export).toPath(), StandardCharsets.UTF_8);
		assertEquals("number;time;type;length;billed", lines.get(0));
		assertEquals(4, lines.size());
	}

	@Test
	public void theLogShowsANewCallAfterItWasPausedAndResumed() {
		Host host = new Host();
		// One call an hour ago gives a single group at first.
		host.addCall(CallLog.Calls.INCOMING_TYPE, host.now() - 3600000, "+491717654321", 300);
		TopStatsTest.installKey(host);
		Main main = host.launch().get();
		choose(main, "Event log");
		ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The pause and resume is the case under test: after it, the log must still take in a call
		// announced by UPDATE_CALLS.
		log.pause().resume();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491701234567", 60);
		// The broadcast announces the new call. driveUntil's result is asserted, so the test fails
		// if the list does not reach two groups within 30 s.
		host.context().sendBroadcast(new Intent(Updater.UPDATE_CALLS));
		ExpandableListView list = (ExpandableListView) log.get().findViewById(R.id.loglist);
		assertTrue(host.driveUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2,
				30000));
	}

	/** A row the list reuses before the lookups for its old event end keeps its new event's. */
	@Test
	public void aReusedRowKeepsTheNameAndPictureOfItsNewEvent() {
		Host host = new Host();
		host.addContact("Anna Berg", "+491701234567", Phone.TYPE_MOBILE, null);
		host.addContact("Tom Schulz", "+491717654321", Phone.TYPE_HOME, null);
		// Tom's call a day back is the oldest of seven events, so newest first it is group 6.
		// Anna's six calls, 1 to 6 minutes back, are groups 0 to 5.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - DAY, "+491717654321", 60);
		for (int i = 1; i <= 6; i++) {
			host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - i * 60000, "+491701234567", 60);
		}
		TopStatsTest.installKey(host);
		host.launch();
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) log.findViewById(R.id.loglist);
		LogViewAdapter adapter = (LogViewAdapter) list.getExpandableListAdapter();
		// Expanding group 0 makes the list's second child the child row under it, which holds the
		// contact photo.
		list.expandGroup(0);
		// The condition never holds, so this runs the host up to the 2000 ms limit and lets the
		// first lookups for Anna finish.
		host.driveUntil(() -> false, 2000);
		// row is group 0's header view and child is its expanded child view. Both are passed back
		// below as convertView, the way the list reuses them while scrolling.
		View row = list.getChildAt(0);
		View child = list.getChildAt(1);
		ImageView photo = (ImageView) child.findViewById(R.id.contact_photo);
		// Anna's bitmap is kept so it can be compared by identity afterwards.
		Bitmap anna = ((BitmapDrawable) photo.getDrawable()).getBitmap();

		// Scrolled down to Tom's call, the last, and back up before its lookups ended.
		adapter.getGroupView(6, false, row, list);
		// Binding the same two views to group 6 and straight back to group 0 starts lookups for
		// Tom whose results come after Anna's event is bound again.
		adapter.getChildView(6, 0, true, child, list);
		adapter.getGroupView(0, true, row, list);
		adapter.getChildView(0, 0, true, child, list);
		host.driveUntil(() -> false, 2000);
		// Once the stale lookups have ended, the header and the photo must still be Anna's.
		// assertSame requires the very same Bitmap object, not an equal one.
		assertEquals("Anna Berg Mobile", ((TextView) row.findViewById(R.id.header)).getText()
				.toString());
		assertSame(anna, ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	private static String month(long time) {
		// Month label in "MMM yyyy" form, the shape compared with adapter.getSections.
		return DateFormat.format("MMM yyyy", new Date(time)).toString();
	}

	/** The events.csv of the export folder, or null while there is none. */
	private static File csv(File export) {
		// listFiles returns null while the folder does not exist and an empty array before any
		// run. Only runs[0] is checked, and isFile stays false until events.csv has been written.
		File[] runs = export.listFiles();
		if (runs == null || runs.length == 0) {
			return null;
		}
		File file = new File(runs[0], "events.csv");
		return file.isFile() ? file : null;
	}

	private static PhoneEvent call(String number) {
		// A minimal outgoing call with the given number, stamped with the current time.
		CallEvent event = new CallEvent(null);
		event.number = number;
		event.datetime = new Date();
		event.action = CallEvent.CallAction.OUTGOING_CALL;
		return event;
	}

	/** The numbers the filter keeps for the text typed. */
	private static List<String> filter(Host host, LogViewAdapter adapter, String text) {
		// A one-element array because the lambda may only capture effectively final locals. The
		// filter listener sets it once the result is published, and only then are the remaining
		// groups read in order.
		final boolean[] done = { false };
		adapter.getFilter().filter(text, count -> done[0] = true);
		host.driveUntil(() -> done[0], 30000);
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			numbers.add(((PhoneEvent) adapter.getGroup(i)).number);
		}
		return numbers;
	}

	@Test
	public void searchMatchesTheStartOfANameWordOrOfTheNumber() {
		Host host = new Host();
		host.addContact("Anna Berg", "+491701234567", Phone.TYPE_MOBILE, null);
		host.addContact("Tom Schulz", "+491717654321", Phone.TYPE_HOME, null);
		// The adapter is built directly over four events, with no activity; "-1" belongs to no
		// contact.
		LogViewAdapter adapter = new LogViewAdapter(host.context(), Arrays.asList(
				call("+491701234567"), call("+491717654321"), call("089123"), call("-1")));

		// "anna" matches the lower-case start of "Anna", and "Schu" matches the start of "Schulz".
		assertEquals(Arrays.asList("+491701234567"), filter(host, adapter, "anna"));
		assertEquals(Arrays.asList("+491717654321"), filter(host, adapter, "Schu"));
		// The phone type is a word of the name too.
		assertEquals(Arrays.asList("+491717654321"), filter(host, adapter, "home"));
		// "+4917" starts both contact numbers but not "089123", so both are kept, in their
		// original order.
		assertEquals(Arrays.asList("+491701234567", "+491717654321"),
				filter(host, adapter, "+4917"));
		assertEquals(Arrays.asList("089123"), filter(host, adapter, "089"));
		// A number the app cannot tell is found by its label.
		assertEquals(Arrays.asList("-1"), filter(host, adapter, "unknown"));
		// "erg" occurs inside "Berg" but starts no word, so nothing is kept. The empty text keeps
		// all four events.
		assertEquals(Arrays.asList(), filter(host, adapter, "erg"));
		assertEquals(4, filter(host, adapter, "").size());
	}
}
