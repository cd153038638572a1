/*
 * Stands in for what a phone does around the app and Robolectric does not: it installs the
 * stand-ins of the phone's providers (call log, SMS, MMS, contacts) and fills them, runs the
 * services the app starts, fires its alarms when they are due, and drives the main looper while
 * the app's background threads work. As a phone's layout has it, <ANDROID_DATA>/data/<package>
 * (Environment.getDataDirectory; the pom points ANDROID_DATA into target/) is the app's own data
 * folder: a link to the one Robolectric made for this test, replaced by each new Host.
 * Use it from the test thread (Robolectric's main thread), one Host per test.
 *
 * Clocks: the app's own System.currentTimeMillis() and new Date() are the real clock (Robolectric
 * does not rewrite app classes); Robolectric fakes SystemClock (looper times, elapsed-realtime
 * alarms) and the framework's clock. The Host sets that fake clock to the real one and moves it
 * along while it drives the app. advanceTime moves SystemClock, the looper and the time at which
 * alarms fire ahead of the real clock, not the app's System.currentTimeMillis().
 */
package nitro.phonestats.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony.TextBasedSmsColumns;
import android.view.View;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.view.TrafficView;

public final class Host {

	/** The phone-data file the start uses when none is named. */
	public static final String DEFAULT_DATA = "stubs/host/phone-data.txt";

	/** Where launch prints the dialogs it answers; null for nowhere. */
	public java.io.PrintStream log;

	private static final long SYNC_TIMEOUT_MS = 120000;

	/** Real time between two rounds of {@link #driveUntil}. */
	private static final long STEP_MS = 20;

	/** How far advanceTime moved the phone's clock past the real one (ms). */
	private long advanced;

	/** The Mains launched in this JVM; a new process ends their threads. */
	private static final List<Main> launched = new ArrayList<Main>();

	private final Application app;
	private final ContentResolver resolver;
	private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
	/** Running services by class name. */
	private final Map<String, Running> services = new LinkedHashMap<String, Running>();
	private int startId;

	private static final class Running {
		final ServiceController<? extends Service> controller;
		int lastStartId;

		Running(ServiceController<? extends Service> controller) {
			this.controller = controller;
		}
	}

	/**
	 * Installs the provider stand-ins into the test's application and sets Robolectric's fake
	 * clock (SystemClock, the framework's System.currentTimeMillis) to the real one.
	 */
	public Host() {
		newProcess();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(MmsProvider.class, MmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		SystemClock.setCurrentTimeMillis(wallClock());
		Path dataFolder = Paths.get(Environment.getDataDirectory().getPath(), "data",
				app.getPackageName());
		try {
			Files.createDirectories(dataFolder.getParent());
			Files.deleteIfExists(dataFolder);
			Files.createSymbolicLink(dataFolder, app.getDataDir().toPath());
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * A phone starts each run of the app in a new process; Robolectric keeps the app's classes,
	 * and so their static state (singletons bound to an earlier test's application), from test to
	 * test. This sets that state back to what a new process starts with.
	 */
	private static void newProcess() {
		endThreads();
		reset("nitro.phonestats.core.StatManager", "instance", null);
		reset("nitro.phonestats.core.StatManager", "inited", false);
		reset("nitro.phonestats.core.StatManager", "loaded", false);
		reset("nitro.phonestats.core.StatManager", "sPreferenceChangeListener", null);
		reset("nitro.phonestats.core.NotificationsChecker", "instance", null);
		reset("nitro.phonestats.core.helper.PersistentBuffer", "instance", null);
		reset("nitro.phonestats.core.helper.StatsUtils", "numbers", null);
		reset("nitro.phonestats.settings.core.Settings", "temp", null);
		reset("nitro.phonestats.core.traffic.TrafficEngine", "sInitialized",
				new java.util.concurrent.atomic.AtomicBoolean(false));
		reset("nitro.phonestats.core.traffic.TrafficEngine", "sPreferenceListener", null);
		reset("nitro.phonestats.Main$FirstSyncService", "syncedAlready", false);
		reset("nitro.phonestats.Main$FirstSyncService", "running", false);
		reset("nitro.phonestats.Main", "isAnimating", false);
		reset("nitro.phonestats.Main", "fullSyncEnded", true);
	}

	/**
	 * A phone ends the old process with its threads; here the app's threads of the last test
	 * (the Traffic tab's endless refresher, a widget update, an analysis) run on and would bind the
	 * new singletons to the old application. Stops the refreshers of the Mains launched before,
	 * wakes a thread that sleeps in the app's code, and waits (at most 30 s) until no thread is in
	 * the app's code.
	 */
	private static void endThreads() {
		for (Main main : launched) {
			((TrafficView) main.findViewById(R.id.TrafficView)).stopTrafficRefresher();
		}
		launched.clear();
		long deadline = wallClock() + 30000;
		while (wallClock() < deadline) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = t.getValue();
				if (t.getKey() == Thread.currentThread() || !inApp(stack)) {
					continue;
				}
				if (stack[0].getClassName().equals(Thread.class.getName())
						&& stack[0].getMethodName().startsWith("sleep")) {
					// Only threads sleeping in Thread.sleep are interrupted; others are waited
					// for, and after 30 s the loop returns with them still running, where a
					// phone's process end would stop them.
					t.getKey().interrupt();
				}
				busy = true;
			}
			if (!busy) {
				return;
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** In the app's code, or about to enter it: an AsyncTask between its executor and its work. */
	private static boolean inApp(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			String name = frame.getClassName();
			if (name.startsWith("nitro.phonestats.") && !name.startsWith("nitro.phonestats.host.")
					|| name.startsWith("android.os.AsyncTask")) {
				return true;
			}
		}
		return false;
	}

	private static void reset(String className, String field, Object value) {
		try {
			java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className + "." + field, e);
		}
	}

	public Application context() {
		return app;
	}

	/**
	 * The phone's wall-clock time (ms): the real time plus what advanceTime added. Relative times
	 * of the phone data and RTC alarms count from it.
	 */
	public long now() {
		return wallClock() + advanced;
	}

	private static long wallClock() {
		return Instant.now().toEpochMilli();
	}

	// --- phone data ---

	/** Fills the stand-ins from a phone-data file (format: README.md, "Phone data"). */
	public void load(File file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.UTF_8));
		try {
			PhoneData.read(in, this, now());
		} finally {
			in.close();
		}
	}

	/** Adds a call-log entry; type is a CallLog.Calls.*_TYPE, date in ms. */
	public Uri addCall(int type, long date, String number, int seconds) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DURATION, seconds);
		return resolver.insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** Adds an SMS to a box (TextBasedSmsColumns.MESSAGE_TYPE_INBOX, _SENT, ...), date in ms. */
	public Uri addSms(int box, long date, String address, String body) {
		ContentValues v = new ContentValues();
		v.put(TextBasedSmsColumns.TYPE, box);
		v.put(TextBasedSmsColumns.DATE, date);
		v.put(TextBasedSmsColumns.ADDRESS, address);
		v.put(TextBasedSmsColumns.BODY, body);
		return resolver.insert(Uri.parse("content://sms/"), v);
	}

	/**
	 * Adds a phone number to the contact of that display name, created if there is none yet; type
	 * is a Phone.TYPE_*, label the name of a TYPE_CUSTOM. Returns the contact's id.
	 */
	public long addContact(String name, String number, int type, String label) {
		long id;
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
				Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		try {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			} else {
				ContentValues v = new ContentValues();
				v.put(Contacts.DISPLAY_NAME, name);
				id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, v));
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, type);
		v.put(Phone.LABEL, label);
		resolver.insert(Phone.CONTENT_URI, v);
		return id;
	}

	/** The uid the next app that addApp installs gets. */
	private int nextUid = 20001;

	/**
	 * Sets the bytes an app's uid received (rx) and sent (tx) since the phone started, installing
	 * the app first unless its package is there: with a uid of its own, labelled with its package
	 * name, preinstalled (ApplicationInfo.FLAG_SYSTEM) if system. Returns the uid.
	 */
	public int addApp(String packageName, boolean system, long rx, long tx) {
		PackageManager pm = app.getPackageManager();
		ApplicationInfo info;
		try {
			info = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = new ApplicationInfo();
			info.packageName = packageName;
			info.uid = nextUid++;
			info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
			PackageInfo pkg = new PackageInfo();
			pkg.packageName = packageName;
			pkg.applicationInfo = info;
			shadowOf(pm).installPackage(pkg);
		}
		ShadowUidTrafficStats.setUidBytes(info.uid, rx, tx);
		return info.uid;
	}

	// --- services ---

	/**
	 * Runs the services the app started or stopped since the last call, as the phone would: a
	 * service is created on its first start and gets onStartCommand (onStart) for each start, an
	 * IntentService handles the intent on its own worker thread; a service that stopped itself
	 * (after its last start) or was stopped is destroyed. Services of other apps, and services
	 * the manifest does not declare, are not run. Returns the number of starts delivered.
	 */
	public int runServices() {
		ShadowApplication shadow = shadowOf(app);
		int delivered = 0;
		Intent intent;
		// Started services run only when the Host is driven (runServices directly, or idle and
		// what calls it); on a phone the system starts them by itself, but here they wait in the
		// shadow's queue until then.
		while ((intent = shadow.getNextStartedService()) != null) {
			if (start(intent)) {
				delivered++;
			}
		}
		while ((intent = shadow.getNextStoppedService()) != null) {
			ComponentName name = component(intent);
			Running running = name == null ? null : services.remove(name.getClassName());
			if (running != null) {
				running.controller.destroy();
			}
		}
		for (Map.Entry<String, Running> e : new ArrayList<Map.Entry<String, Running>>(
				services.entrySet())) {
			Running running = e.getValue();
			ShadowService shadowService = shadowOf(running.controller.get());
			int stopId = Math.max(shadowService.getStopSelfId(), shadowService.getStopSelfResultId());
			if (shadowService.isStoppedBySelf() && (stopId == 0 || stopId >= running.lastStartId)) {
				services.remove(e.getKey());
				running.controller.destroy();
			}
		}
		return delivered;
	}

	private ComponentName component(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName,
				info.serviceInfo.name);
	}

	private boolean start(Intent intent) {
		ComponentName name = component(intent);
		if (name == null || !name.getPackageName().equals(app.getPackageName())) {
			return false;
		}
		try {
			app.getPackageManager().getServiceInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			System.err.println("Host: service not in the manifest, not started: " + name);
			return false;
		}
		Running running = services.get(name.getClassName());
		if (running == null) {
			Class<? extends Service> type;
			try {
				type = Class.forName(name.getClassName(), true, Host.class.getClassLoader())
						.asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("service class missing: " + name, e);
			}
			running = new Running(Robolectric.buildService(type, intent).create());
			services.put(name.getClassName(), running);
		}
		// One start id counts across every service of this Host, whereas on a phone each service
		// numbers its own starts; the stop check in runServices compares a service's stop id with
		// its own lastStartId.
		running.lastStartId = ++startId;
		running.controller.withIntent(intent).startCommand(0, running.lastStartId);
		return true;
	}

	// --- alarms ---

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Milliseconds until the alarm is due on its own clock (wall or elapsed), <= 0 if due. */
	private long dueIn(ScheduledAlarm alarm) {
		boolean wall = alarm.getType() == AlarmManager.RTC
				|| alarm.getType() == AlarmManager.RTC_WAKEUP;
		return alarm.getTriggerAtMs() - (wall ? now() : SystemClock.elapsedRealtime());
	}

	private ScheduledAlarm nextAlarm() {
		ScheduledAlarm next = null;
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (next == null || dueIn(alarm) < dueIn(next)) {
				next = alarm;
			}
		}
		return next;
	}

	/**
	 * Fires the alarm: sends its PendingIntent (runs its listener). A repeating alarm stays
	 * scheduled at its next time after now; missed repeats are delivered once, as on a phone.
	 */
	private void fire(ScheduledAlarm alarm) {
		long late = -dueIn(alarm);
		alarms().fireAlarm(alarm);
		long interval = alarm.getIntervalMs();
		if (interval > 0 && alarm.operation != null && late >= interval) {
			AlarmManager manager = (AlarmManager) app
					.getSystemService(Context.ALARM_SERVICE);
			manager.setRepeating(alarm.getType(),
					alarm.getTriggerAtMs() + (late / interval + 1) * interval, interval,
					alarm.operation);
		}
	}

	/** Fires every alarm whose time has come, earliest first. Returns how many fired. */
	public int fireDueAlarms() {
		int fired = 0;
		ScheduledAlarm alarm;
		// Alarms fire only when the Host fires them (fireDueAlarms, idle, advanceTime,
		// driveUntil); on a phone a due alarm fires by itself, even while no test code runs.
		while ((alarm = nextAlarm()) != null && dueIn(alarm) <= 0) {
			fire(alarm);
			fired++;
		}
		return fired;
	}

	// --- looper and time ---

	/**
	 * Runs what is due now until nothing is left: started services, due alarms, the main
	 * looper's tasks (broadcasts, posted results of background work). Does not wait for
	 * background threads.
	 */
	public void idle() {
		int work;
		do {
			work = runServices() + fireDueAlarms();
			mainLooper.idle();
		} while (work > 0 || shadowOf(app).peekNextStartedService() != null);
	}

	/**
	 * Lets ms pass on the phone at once: alarms fire at their times, in order, and the main
	 * looper runs its delayed tasks as their times come. Moves SystemClock and {@link #now()};
	 * the app's System.currentTimeMillis() stays the real clock.
	 */
	public void advanceTime(long ms) {
		long left = ms;
		idle();
		ScheduledAlarm alarm;
		while ((alarm = nextAlarm()) != null && Math.max(0, dueIn(alarm)) <= left) {
			long step = Math.max(0, dueIn(alarm));
			pass(step);
			left -= step;
			fire(alarm);
			idle();
		}
		pass(left);
		idle();
	}

	private void pass(long ms) {
		mainLooper.idleFor(Duration.ofMillis(ms));
		advanced += ms;
	}

	/**
	 * Drives the app until done holds or timeoutMs of real time passed: rounds of
	 * {@link #idle()} with short real sleeps while the app's background threads work. The app's
	 * clock moves along with the real one. Returns whether done held.
	 */
	public boolean driveUntil(BooleanSupplier done, long timeoutMs) {
		long start = wallClock();
		long last = start;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return true;
			}
			long now = wallClock();
			if (now - start >= timeoutMs) {
				return false;
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			now = wallClock();
			mainLooper.idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/**
	 * Starts Main as the launcher does, answers the welcome or what's-new dialog as the user
	 * would (printing it to log, if set), and drives the host until the startup sync has ended
	 * (the progress overlay is gone).
	 */
	public ActivityController<Main> launch() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
				launcherIntent()).setup();
		launched.add(controller.get());
		answerDialogs();
		final View overlay = controller.get().findViewById(R.id.ProgressOverlay_ref);
		if (!driveUntil(() -> overlay.getVisibility() == View.GONE, SYNC_TIMEOUT_MS)) {
			throw new AssertionError("the startup sync did not end within "
					+ SYNC_TIMEOUT_MS / 1000 + " s");
		}
		return controller;
	}

	/** The intent the launcher sends: the package's one MAIN/LAUNCHER activity, which is Main. */
	private Intent launcherIntent() {
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query,
				0);
		assertEquals("launcher activities", 1, found.size());
		ActivityInfo activity = found.get(0).activityInfo;
		assertEquals(Main.class.getName(), activity.name);
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(activity.packageName, activity.name))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	/** Reads each dialog the start shows and presses its button, as the user would. */
	private void answerDialogs() {
		for (int shown = 0; shown < 5; shown++) {
			idle();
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
			if (log != null) {
				log.println("\n== Dialog ==");
				for (String line : Screen.text(dialog.getWindow().getDecorView())) {
					log.println(line);
				}
				log.println("(pressed: " + button.getText() + ")");
			}
			button.performClick();
		}
		throw new AssertionError("the start keeps showing dialogs");
	}

	/** The threads that ran before this host: an earlier test's, not this one's. */
	private final java.util.Set<Thread> earlier = new java.util.HashSet<Thread>(
			Thread.getAllStackTraces().keySet());

	/**
	 * Drives the host until no thread this test started runs the app's code any more (the app's
	 * background work, and what it started, has ended) or timeoutMs passed; returns whether it
	 * ended. A test calls it last, so no thread of its app reaches into the next test's process.
	 */
	public boolean awaitBackgroundWork(long timeoutMs) {
		return driveUntil(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				// Threads that existed when this Host was made are skipped, so an earlier test's
				// leftovers do not hold up this wait; the next Host's endThreads deals with them.
				if (e.getKey() != Thread.currentThread() && !earlier.contains(e.getKey())
						&& inApp(e.getValue())) {
					return false;
				}
			}
			return true;
		}, timeoutMs);
	}
}
