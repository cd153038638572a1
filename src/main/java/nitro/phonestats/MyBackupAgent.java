/*
 * Backs up and restores the app's preferences file and a temp file of excluded call numbers
 * through Android's backup framework, but registers its helpers only when NitroUtils.isDebug() is
 * true. Before each backup, ExcludedNumbersManager writes the call numbers to the temp file so the
 * file helper copies current data. After each restore, the base class writes the file back first,
 * and then it is read into ExcludedNumbersManager.
 */
package nitro.phonestats;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import nitro.phonestats.core.ExcludedNumbersManager;
import nitro.phonestats.core.helper.NitroUtils;

/**
 * This is used only for developers. It saves the settings to the Backup as well.
 *
 */
@TargetApi(8)
public class MyBackupAgent extends BackupAgentHelper {
	/**
	 * Matches Android's default preferences file name, which is the package name plus
	 * "_preferences", here for the package nitro.phonestats.
	 */
	static final String PREFS = "nitro.phonestats_preferences";
	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";
	/**
	 * Key under which the file helper stores the temp file, kept apart from the preferences key.
	 */
	static final String EXCLUDED_NUMBERS_CALL_BACKUP_KEY = "excluded_numbers_calls";
	/**
	 * A bare file name, which FileBackupHelper resolves inside the app's files directory.
	 */
	private static final String TEMP_EXCLUDED_NUMBERS_CALLS_DAT = "temp_excluded_numbers_calls.dat";

	// Allocate a helper and add it to the backup agent
	@Override
	public void onCreate() {
		super.onCreate();
		// When this is false no helper is added, so a backup or restore carries no data through
		// helpers.
		if (NitroUtils.isDebug()) {
			SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
					this, PREFS);
			addHelper(PREFS_BACKUP_KEY, helper);
			FileBackupHelper helperSettingsInDB = new FileBackupHelper(this,
					TEMP_EXCLUDED_NUMBERS_CALLS_DAT);
			addHelper(EXCLUDED_NUMBERS_CALL_BACKUP_KEY, helperSettingsInDB);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// Runs first, so the file helper has restored the temp file before it is read back.
		super.onRestore(data, appVersionCode, newState);
		if (NitroUtils.isDebug())
			readExcludedNumbersCallsTempFile();
	}
	
	private void generateExcludedNumbersCallsTempFile() {
		new ExcludedNumbersManager(this).saveToFileCalls(TEMP_EXCLUDED_NUMBERS_CALLS_DAT, true, null);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		// The temp file must be written before super.onBackup so the file helper copies fresh
		// contents rather than the previous run's.
		if (NitroUtils.isDebug())
			generateExcludedNumbersCallsTempFile();
		super.onBackup(oldState, data, newState);
	}
	
	private void readExcludedNumbersCallsTempFile() {
		new ExcludedNumbersManager(this).readFromFileCalls(
				MyBackupAgent.TEMP_EXCLUDED_NUMBERS_CALLS_DAT, true, null);
	}
}
