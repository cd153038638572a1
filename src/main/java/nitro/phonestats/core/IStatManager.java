package nitro.phonestats.core;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.Map;

import nitro.phonestats.backup.DroidStatsBackupManager;
import nitro.phonestats.core.stat.Stat;

/**
 * The Interface IStatManager.
 */
public interface IStatManager {

	/**
	 * Inits the manager.
	 */
	void init();

	/**
	 * Sync and load.
	 */
	void syncAndLoad();

	/**
	 * Gets the stats.
	 * 
	 * @return the stats
	 */
	Map<String, Stat<Long>> getStats();

	/**
	 * Load events.
	 */
	void loadEvents();

	/**
	 * Do manual correction.
	 * 
	 * @param diffCalls
	 *            the diff calls
	 * @param diffSMS
	 *            the diff sms
	 * @param diffData
	 *            the diff data
	 */
	void doManualCorrection(int diffCalls, int diffSMS, int diffData);

	/**
	 * Gets the stat.
	 * 
	 * @param key
	 *            the key
	 * @return the stat
	 */
	Stat<Long> getStat(String key);

	/**
	 * Reset database.
	 */
	void resetDatabase();

	/**
	 * Reset stats.
	 */
	void resetStats();

	/**
	 * New call event.
	 */
	void newCallEvent();

	/**
	 * Load buffered stats.
	 */
	void loadBufferedStats();

	/**
	 * First sync needed.
	 * 
	 * @return true, if successful
	 */
	boolean firstSyncNeeded();

	/**
	 * Post error.
	 * 
	 * @param errorMsg
	 *            the error msg
	 */
	void postError(String errorMsg);

	/**
	 * Adds the handler.
	 * 
	 * @param handler
	 *            the handler
	 */
	void addHandler(Handler handler);

	/**
	 * Destroy all handlers.
	 */
	void destroyAllHandlers();

	/**
	 * Removes the handler.
	 * 
	 * @param handler
	 *            the handler
	 */
	void removeHandler(Handler handler);

	/**
	 * Checks if is in processing.
	 * 
	 * @return true, if is in processing
	 */
	boolean isInProcessing();

	/**
	 * Sets the in processing.
	 * 
	 * @param isInProcessing
	 *            the new in processing
	 */
	void setInProcessing(boolean isInProcessing);

	/**
	 * Check number correction.
	 */
	void checkNumberCorrection();

	/**
	 * Sets the last updated.
	 * 
	 * @param time
	 *            the new last updated
	 */
	void setLastUpdated(long time);

	/**
	 * Gets the last updated.
	 * 
	 * @return the last updated
	 */
	long getLastUpdated();

	/**
	 * Gets the backup manager.
	 * 
	 * @return the backup manager
	 */
	DroidStatsBackupManager getBackupManager();

	/**
	 * Gets the analyzer.
	 * 
	 * @return the analyzer
	 */
	IEventAnalyzer getAnalyzer();

	/**
	 * Gets the database.
	 * 
	 * @return the database
	 */
	SQLiteDatabase getDatabase();

	/**
	 * Checks for new SMS.
	 */
	void newSMSCheck();

	/**
	 * Close.
	 */
	void close();

	/**
	 * Sync backend.
	 * 
	 * @return the int
	 */
	int syncBackend();

	/**
	 * Historical stats are addressed by an integer offset. isHistoricalStatsAvalaible and
	 * getHistoricalStat take the same offset, so check availability for an offset before reading a
	 * stat from it.
	 */
	void createHistoricalStats(int offset);

	boolean isHistoricalStatsAvalaible(int offset);

	/**
	 * Callers cast stats returned by key to concrete stat classes, so the key must name a stat of
	 * the expected kind.
	 */
	Stat<Long> getHistoricalStat(String type, int offset);


	/**
	 * Debug something.
	 */
	void debugSomething();

	/**
	 * NotificationsChecker reports bad limits through postError, and the managers in this package
	 * run their own queries and transactions on getDatabase directly.
	 */
	void firePreferenceChange(String key);

}
