/*
 * Keeps every direct use of android.app.backup.BackupManager in one class: callers probe with
 * checkAvailable and only then construct the wrapper, which forwards dataChanged to the platform
 * manager.
 */
package nitro.phonestats.backup;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Wraps {@link BackupManager}, which older Android versions lack. Call
 * checkAvailable before creating an instance.
 */
public class WrapBackupManager {

	private final BackupManager backupManager;

	/**
	 * @throws RuntimeException
	 *             if the platform has no BackupManager
	 */
	public static void checkAvailable() {
		try {
			// Class.forName looks the class up by name only, so the probe works even where the
			// class is absent.
			Class.forName("android.app.backup.BackupManager");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("BackupManager not available", e);
		}
	}

	public WrapBackupManager(Context ctx) {
		backupManager = new BackupManager(ctx);
	}

	/**
	 * Tells the backup service that the app's data changed.
	 */
	public void dataChanged() {
		backupManager.dataChanged();
	}
}
