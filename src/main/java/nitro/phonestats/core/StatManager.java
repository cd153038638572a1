package nitro.phonestats.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nitro.phonestats.backup.DroidStatsBackupManager;
import nitro.phonestats.core.helper.DatabaseHelper;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.PersistentBuffer;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.CallSecondsStat;
import nitro.phonestats.core.stat.LimitStat;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.core.watcher.PeriodicSmsChecker;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.widget.WidgetProviderBase;

/**
 * Process-wide holder of the current statistics, the database handle and the registered UI
 * handlers. The API level matches StrictMode, which is only used in debug builds.
 */
@TargetApi(9)
public class StatManager implements IStatManager {

	/**
	 * The statistics will be extrapolated, if at least this days are passed in
	 * the actual {@link BillMonth}
	 */
	public static final int DAYS_DONE_FOR_EXTRAPOLATE = 7;

	/*
	 * Informations about various datachanges will be posted over Handlers which
	 * can be added with {@link #addHandler()}
	 */
	public static final int MSG_DATA_CHANGE = 0;
	public static final int MSG_ERROR_POSTED = 1;
	public static final int MSG_PREFERENCE_CHANGED = 2;
	public static final int MSG_PREMIUM_INVALID = 3;

	private Context ctx;
	private static IStatManager instance = null;
	/** If the StatManager was created. */
	private static boolean inited = false;
	/**
	 * Static, so the flag reflects the last loadEvents() of whichever instance ran it.
	 */
	private static boolean loaded = false;

	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;
	private List<Handler> handlers = new ArrayList<Handler>();

	/**
	 * Set to true if events are currently syncing or analyzing. Prevent that
	 * things get done twice in the same time.
	 */
	private boolean lock;

	private DatabaseSyncer sync;
	private IEventAnalyzer analyzer;
	private DroidStatsBackupManager backupManager;

	public static final String ERROR_MESSAGE = "errorMessage";

	public static final String PREFERENCE_CHANGED_MESSAGE = "preferenceChange";
	private static SharedPreferences.OnSharedPreferenceChangeListener sPreferenceChangeListener;

	/**
	 * This map is also the lock for every access to the live stats.
	 */
	private HashMap<String, Stat<Long>> mStats = new HashMap<String, Stat<Long>>();
	private long lastUpdated = 0;

	private HashMap<Integer, HashMap<String, Stat<Long>>> historicalStats = new HashMap<Integer, HashMap<String, Stat<Long>>>();

	private StatManager(final Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Synchronized, so init() finishes before any other caller gets the instance. Only the context
	 * from the first call is kept.
	 */
	public static synchronized IStatManager getInstance(final Context ctx) {
		if (instance == null) {
			instance = new StatManager(ctx);
			NitroUtils.log("instance");
			instance.init();
		}
		return instance;
	}

	@Override
	public void init() {
		// The order matters. Stats must exist before resetStats() walks them, and the backup
		// manager needs both the syncer and the analyzer, so it is built after them.
		open();
		sync = new DatabaseSyncer(ctx);
		NotificationsChecker.getInstance(ctx);
		Settings.migrateSettings(ctx);
		registerSharedPreferenceListener();
		createStats();
		resetStats();
		analyzer = new EventAnalyzer(ctx);

		backupManager = new DroidStatsBackupManager(ctx, analyzer, sync);

		// jetzt checken wir noch bestimmte daten bezüglich
		// traffic und updatezeiträumen.
		TrafficEngine.initialize(ctx);

		if (!Settings.backgroundServicesDisabled(ctx)) {
			PeriodicSmsChecker.initialize(ctx);
		}

		if (NitroUtils.isDebug()) {
			// Only active on debug builds for errors where we really
			// care about. Not in live environment!
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll().penaltyLog().build());
		}
		loaded = false;
		inited = true;
	}

	@Override
	public void syncAndLoad() {
		// A call made while another sync or analysis runs is dropped, not queued.
		if (!isInProcessing()) {
			setInProcessing(true);

			// Events are only synchronized once the full sync is done.
			if (!sync.needsFullSync()) {
				syncBackend();
				loadEvents();
			}
			setInProcessing(false);
		}
	}

	/**
	 * Registers a {@link SharedPreferences.OnSharedPreferenceChangeListener}
	 * which notifies all handlers after a preference has been changed.
	 */
	private void registerSharedPreferenceListener() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Kept in a static field because SharedPreferences holds its listeners only weakly. A
		// listener referenced only locally could be collected and stop firing.
		sPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					final SharedPreferences sharedPreferences, final String key) {
				if (Settings.PREF_UPDATE_INTERVALL_TRAFFIC.equals(key)) {
					NitroUtils.log("Update intervall for traffic changed");
					TrafficEngine.scheduleAutomaticUpdates(ctx);
				}
				firePreferenceChange(key);
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(sPreferenceChangeListener);
	}

	@Override
	public void firePreferenceChange(final String key) {
		// Any preference change can shift billing periods or limits, so every cached historical
		// set is dropped. getHistoricalStat then throws until createHistoricalStats runs again.
		synchronized (historicalStats) {
			historicalStats.clear();
		}
		Bundle data = new Bundle();
		data.putString(PREFERENCE_CHANGED_MESSAGE, key);

		NitroUtils.log("PREFERENCE_CHANGED");

		synchronized (handlers) {
			for (Handler handler : handlers) {
				// Each handler needs its own Message, because a Message can be sent only once. The
				// Bundle is shared by all of them.
				Message msg = Message.obtain();
				msg.what = MSG_PREFERENCE_CHANGED;
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Creates and adds all the stats.
	 */
	private void createStats() {
		synchronized (mStats) {
			StatFactory.createMainStats(mStats, ctx);
		}
	}

	/**
	 * 
	 * @return True if instance field was created; false if not. Needed for the
	 *         {@link PeriodicSmsChecker} to preventing the creating of
	 *         {@link StatManager} when calling
	 *         {@link StatManager#getInstance(Context)}.
	 */
	@Deprecated
	public static boolean isInited() {
		return inited;
	}

	/**
	 * Also androids garbage collector kills the {@link StatManager} object
	 * time-over, this flag will say, the {@link StatManager} was created and
	 * everything is ok.
	 * 
	 * @return false if is going to initialize or a actual sync is in progress
	 */
	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Closes and invalidates all database stuff.
	 */
	@Override
	public void close() {
		database.close();
		databaseHelper.close();
	}

	/**
	 * Initializes database and retrieves a writable handle on it.
	 */
	private void open() {
		databaseHelper = new DatabaseHelper(ctx);
		database = databaseHelper.getWritableDatabase();
	}

	@Override
	public int syncBackend() {
		return sync.syncData();
	}

	/**
	 * Returns the remaining calltime minutes.
	 * 
	 * @return minutes
	 */
	@Deprecated
	public Long getRemainingMinutes() {
		LimitStat calls = (LimitStat) getStat(
				StatKeys.FREE_MINUTES);
		long actualMinutes = calls.getUsedValue();
		int callLimit = 0;
		if (Settings.useCalltimeLimit(ctx)) {
			callLimit = Settings.getCalltimeLimit(ctx);
		}
		NitroUtils.debug(actualMinutes + " " + callLimit);
		// When the limit is off, callLimit stays 0 and the result is minus the used minutes. With
		// a limit the result can also go negative once it is exceeded.
		return new Long(callLimit - actualMinutes);
	}

	@Deprecated
	public Long getRemainingSMS() {
		LimitStat sms = (LimitStat) getStat(
				StatKeys.FREE_SMS);
		long actualSMS = sms.getUsedValue();
		int smsLimit = 0;
		if (Settings.useSmsLimit(ctx)) {
			smsLimit = Settings.getSMSLimit(ctx);
		}
		return new Long(smsLimit - actualSMS);
	}

	/**
	 * This will post a message to all listeners.
	 */
	private void fireDataChange() {
		// TODO frage: warum werden dass ausschließlich daten geändert worden
		// sind, bevor die werte hierdraus bezogen werden?
		// sollte ja eh überall vorher schon gemacht werden.
		bufferStats();
		// bufferStats() above runs first, so the persisted values match what listeners and widgets
		// read next.
		synchronized (handlers) {
			for (Handler handler : handlers) {
				handler.sendEmptyMessage(MSG_DATA_CHANGE);
			}
		}

		// broadcast the android to update all of it's own widgets
		// FIXME: not all has to be refreshed, if only the
		// number-correction-date
		// has been changed. Do some magic here someone!
		Intent intent = new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE);
		ctx.sendBroadcast(intent);

		NotificationsChecker.getInstance(ctx).checkNotifications();
	}

	/**
	 * Just intended for debugging. Deletes all sms and call events from the
	 * database.
	 */
	@Override
	public void resetDatabase() {
		getDatabase().delete("smsevents", null, null);
		getDatabase().delete("callevents", null, null);
	}

	/**
	 * This will post an error message to all handlers. If prequired an dialog
	 * box could be implemented in MyActivity in handleMessage() of handler.
	 * 
	 * @param msg
	 *            Error string.
	 */
	@Override
	public void postError(final String msg) {
		NitroUtils.log("postError: " + msg);

		Bundle data = new Bundle();
		data.putString(ERROR_MESSAGE, msg);
		synchronized (handlers) {
			for (Handler handler : handlers) {
				Message errorMsg = Message.obtain();
				errorMsg.what = MSG_ERROR_POSTED;
				errorMsg.setData(data);
				handler.sendMessage(errorMsg);
			}
		}
	}

	@Override
	public void addHandler(final Handler handler) {
		synchronized (handlers) {
			// A handler is added at most once, so it never gets the same message twice.
			if (!handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	@Override
	public void removeHandler(final Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	/**
	 * Killing all the owned handlers. It's an safety method if the
	 * activities doesn't has received the handler, e.g. recreating the
	 * {@link Activity} without destroying.
	 */
	@Override
	public void destroyAllHandlers() {
		synchronized (handlers) {
			for (Handler handler : handlers) {
				// Only the handler's pending messages are dropped; its looper and thread, often
				// the main one, keep running.
				handler.removeCallbacksAndMessages(null);
			}
			handlers.clear();
		}
	}

	/**
	 * This method synchronized the missing call entries which are not logged in
	 * the local provider. After successful read from provider, it inserts this
	 * new entries in to the database. After sucessful insert into database, the
	 * analyzation analysis the events and post the data change messages to the
	 * listeners.
	 * 
	 * <p>
	 * Startet das Syncronizing und anschlißend das Analzing neuer Eintrage, es
	 * wird eine Meldung an die listener geschickt, das Daten sich verçndert
	 * haben.
	 * <p>
	 */
	@Override
	public void newCallEvent() {
		if (!isInProcessing()) {
			setInProcessing(true);
			// The latest event time is refreshed before syncing, so the call sync starts from it.
			// Events are reloaded even when no new call was found.
			sync.refreshLatestEventTime();
			sync.syncCalls(false, false);

			NitroUtils.log("new call event");

			loadEvents();

			setInProcessing(false);
		}
	}

	/**
	 * This starts the sms-backups. Offers an public method to check new SMS to
	 * periodic SMS Checker.
	 * 
	 * <p>
	 * This method synchronized the missing sms entries which are not logged in
	 * the local provider. After successful read from provider, it inserts this
	 * new entries in to the database. After sucessful insert into database, the
	 * analyzation analysis the events and post the data change messages to the
	 * listeners.
	 */
	@Override
	public void newSMSCheck() {

		if (!isInProcessing()) {

			setInProcessing(true);

			int newentries = 0;

			sync.refreshLatestEventTime();
			newentries += sync.syncIncomingSMS(false, false);
			newentries += sync.syncOutgoingSMS(false, false);

			NitroUtils.log("new sms event");

			// Unlike calls, SMS only trigger a reload when at least one new entry was synced.
			if (newentries > 0) {
				loadEvents();
			}

			setInProcessing(false);
		}
	}

	/**
	 * Called if a new call or sms event is added or deleted in or from the
	 * databse. This analyzes the database and fires data change events to
	 * listeners.
	 */
	@Override
	public synchronized void loadEvents() {
		NitroUtils.log("load events");
		// Stats are zeroed before analysis because analyze() fills the live stat objects.
		// isLoaded() reports false while it runs.
		resetStats();
		loaded = false;
		analyzer.analyze();
		loaded = true;
		fireDataChange();
	}

	/**
	 * This method resets the values of all statistics for the next analysis.
	 */
	@Override
	public void resetStats() {
		synchronized (mStats) {
			for (Stat<Long> stat : mStats.values()) {
				stat.reset();
			}
		}
	}

	// TODO: buffering in thread
	private void bufferStats() {
		synchronized (mStats) {
			// Start new transaction that way all stats are in one transaction
			PersistentBuffer.getInstance(ctx).startTransaction();
			for (Stat<Long> stat : mStats.values()) {
				stat.buffer();
			}
			PersistentBuffer.getInstance(ctx).commitTransaction();
			/*
			 * FIXME: Not in thread, because requires analyzing before this! In
			 * thread could result in caching wrong values. (not the actual
			 * newly) Maybe some last loaded refs are needed?
			 */

		}
	}

	@Override
	public Stat<Long> getStat(final String key) {
		synchronized (mStats) {
			return mStats.get(key);
		}
	}

	@Override
	public Map<String, Stat<Long>> getStats() {
		synchronized (mStats) {
			// Returns the live map. The lock only covers handing out the reference, so callers
			// that iterate must synchronize on the map themselves.
			return mStats;
		}
	}

	@Override
	public Stat<Long> getHistoricalStat(String key, int monthOffset) {
		synchronized (historicalStats) {
			// Callers must check isHistoricalStatsAvalaible or call createHistoricalStats first.
			if (!historicalStats.containsKey(monthOffset))
				throw new RuntimeException("Historical statistic set not calculated");

			HashMap<String, Stat<Long>> stats = historicalStats.get(monthOffset);
			return stats.get(key);
		}
	}

	@Override
	public boolean isHistoricalStatsAvalaible(int monthshift) {
		synchronized (historicalStats) {
			return historicalStats.containsKey(monthshift);
		}
	}

	@Override
	public void createHistoricalStats(int monthOffset) {
		// A fresh stat set is analyzed for the given month offset, so the live stats in mStats
		// stay untouched.
		HashMap<String, Stat<Long>> prevStats = new HashMap<String, Stat<Long>>();
		StatFactory.createMainStats(prevStats, ctx);

		Date periodBeginning = new Date();
		Date periodEnd = new Date();

		StatsUtils.calcPeriodDates(ctx, periodBeginning, periodEnd,
				monthOffset);

		analyzer.analyze(prevStats, periodBeginning, periodEnd);

		synchronized (historicalStats) {
			historicalStats.put(monthOffset, prevStats);
		}
		// This also buffers and rebroadcasts the current stats, not only the new historical set.
		fireDataChange();
	}

	/**
	 * Returns the database handle if open or opens it and then returns it
	 * 
	 * @return database handle
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		// After close() the handle is reopened on demand.
		if (!database.isOpen()) {
			open();
		}
		return database;
	}

	@Override
	public boolean firstSyncNeeded() {
		return sync.needsFullSync();
	}

	private int roundToMinutes(final long sec) {
		return (int) Math.round(sec / 60.0);
	}

	// -----------------------------------------------------------------------------------------------------------//
	// --------------------------------------------Extrapolieren
	// deprecated---------------------------------------------------------------//

	/**
	 * Extrapolate the sms-statistics to the end of month. It's counting the
	 * days from the beginning of the bill month.
	 * 
	 * @return estimated used sms till end of biller month
	 */
	@Deprecated
	public int getExtrapolatedSMS() {

		// -1 means "no estimate": either the feature is off, or fewer than 8 days have passed (the
		// check is strictly greater than 7).
		int estimatedSMS = -1;

		if (Settings.useExtrapolateFeature(ctx)) {
			Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
			long daysDone = StatsUtils.daysFrom(monthBeginning);

			LimitStat sms = (LimitStat) getStat(
					StatKeys.FREE_SMS);

			if (daysDone > DAYS_DONE_FOR_EXTRAPOLATE) {

				long daysTill = StatsUtils
						.daysTill(StatsUtils.incrMonth(monthBeginning));

				double messagesPerDay = 1.0 * sms.getUsedValue() / daysDone;
				NitroUtils.log("messagesPerDay: " + messagesPerDay);

				// Example: 40 SMS after 10 days gives 4.0 per day. With daysTill 20 that is 40 +
				// round(21 × 4.0) = 124.
				estimatedSMS = (int) (sms.getUsedValue() + (int) Math.round((daysTill + 1.0)
						* messagesPerDay));
				NitroUtils.log("estimatedSMS: " + estimatedSMS);
			}
		}
		return estimatedSMS;
	}

	@Deprecated
	public int getExtrapolatedMinutes() {

		int estimatedMin;

		if (!Settings.useExtrapolateFeature(ctx)) {
			estimatedMin = -1;
		} else {
			Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
			long daysDone = StatsUtils.daysFrom(monthBeginning);

			long secsPerDayOut;
			long secsPerDayIn;
			double minsPerDay;

			if (daysDone > DAYS_DONE_FOR_EXTRAPOLATE) {

				CallSecondsStat out = (CallSecondsStat) getStat(
						StatKeys.OUTGOING_SEC_PAYED_MONTH);
				CallSecondsStat in = (CallSecondsStat) getStat(
						StatKeys.INCOMING_SEC_PAYED_MONTH);

				// Integer division drops partial seconds per day. Incoming seconds count only when
				// incoming calls are billed.
				secsPerDayOut = out.getValue() / daysDone;
				secsPerDayIn = (Settings.billIncomingMinutes(ctx) ? in
						.getValue() / daysDone : 0);

				minsPerDay = (secsPerDayOut + secsPerDayIn) / 60.0;
				NitroUtils.debug("minsPerDay: " + minsPerDay);

				long daysTill = StatsUtils
						.daysTill(StatsUtils.incrMonth(monthBeginning));

				long outMinutes = out.getMinuteValue();
				long inMinutes = Settings.billIncomingMinutes(ctx) ? in
						.getMinuteValue() : 0;

				// Example: 36000 outgoing seconds over 10 days is 3600 s per day, or 60 minutes.
				// With outMinutes 600 and daysTill 20 the result is 600 + 21 × 60 = 1860.
				estimatedMin = (int) (outMinutes + inMinutes + (int) Math.round((daysTill + 1)
						* minsPerDay));

				NitroUtils.debug("estimatedMin: " + estimatedMin);

			} else {
				estimatedMin = -1;
			}
		}
		return estimatedMin;
	}

	@Deprecated
	public long getExtrapolatedTraffic() {

		long estimatedData = -1;

		if (!Settings.useExtrapolateFeature(ctx)) {
			estimatedData = -1;
		} else {
			Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
			long daysDone = StatsUtils.daysFrom(monthBeginning);

			double dataPerDay;

			if (daysDone > (DAYS_DONE_FOR_EXTRAPOLATE)) {

				// The division is done in long arithmetic, so the fraction is dropped before the
				// value widens to double.
				dataPerDay = getStat(
						StatKeys.MONTHLY_MOBILE).getValue() / daysDone;
				NitroUtils.log("dataPerDay: " + dataPerDay);

				long daysTill = StatsUtils
						.daysTill(StatsUtils.incrMonth(monthBeginning));

				estimatedData = getStat(StatKeys.MONTHLY_MOBILE)
						.getValue() + Math.round((daysTill + 1) * dataPerDay);

				NitroUtils.debug("estimatedData: " + estimatedData);
			}
		}
		return estimatedData;
	}

	@Deprecated
	public long getRemainingTraffic() {
		// Without a data limit the result is minus the used traffic, so it is always zero or
		// negative.
		return Settings.useDataLimit(ctx) 
				? Settings.getDataLimit(ctx) - getStat(StatKeys.MONTHLY_MOBILE).getValue()
				: -getStat(StatKeys.MONTHLY_MOBILE).getValue();
	}

	@Override
	public void debugSomething() {
		NitroUtils.isDebug();
	}

	@Override
	public IEventAnalyzer getAnalyzer() {
		return analyzer;
	}

	@Override
	public void checkNumberCorrection() {
		
		// state 2: correction already done
		if(Settings.getCorrectionState(ctx)==2){
			return;
		}
		
		// State 0 passes true to NumberCorrector; any other state except 2 passes false.
		if (Settings.getCorrectionState(ctx) == 0) {
		
			NumberCorrector nc;
			if (Settings.useCountryCodeCorrection(ctx)) {
				nc = new NumberCorrector(ctx, Settings.getCountryCode(ctx), true);
				nc.correct();
	
			} else {
				nc = new NumberCorrector(ctx, true);
				nc.correct();
			}
			Settings.setCorrectionState(ctx, 2);
		} else {
		
			NumberCorrector nc;
			if (Settings.useCountryCodeCorrection(ctx)) {
				nc = new NumberCorrector(ctx, Settings.getCountryCode(ctx), false);
				nc.correct();
			} else {
				nc = new NumberCorrector(ctx, false);
				nc.correct();
			}
			Settings.setCorrectionState(ctx, 2);
		}
	}

	@Override
	public void doManualCorrection(final int addMinutes, final int addSMS,
			final int addMBTraffic) {

		NitroUtils.log(addMinutes + " " + addSMS + " " + addMBTraffic);

		// Only positive amounts are applied; zero or negative input is ignored.
		if (addMinutes > 0)
			sync.correctMinutes(addMinutes);

		if (addSMS > 0)
			sync.correctSMS(addSMS);

		if (addMBTraffic > 0)
			TrafficEngine.correct3G(ctx, addMBTraffic);

		// Reported as a preference change, so listeners refresh and cached historical sets are
		// discarded.
		firePreferenceChange(Settings.PREF_MANUEL_CORRECTION);
	}

	@Override
	public synchronized void loadBufferedStats() {
		synchronized (mStats) {
			for (Stat<Long> stat : mStats.values()) {
				stat.loadBuffered();
			}
		}
	}

	@Override
	public long getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public synchronized boolean isInProcessing() {
		return lock;
	}

	@Override
	public synchronized void setInProcessing(boolean inProcessing) {
		this.lock = inProcessing;
	}

	@Override
	public DroidStatsBackupManager getBackupManager() {
		return backupManager;
	}
	
}
