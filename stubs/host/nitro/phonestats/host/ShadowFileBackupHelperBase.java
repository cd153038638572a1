/*
 * Stands in for the phone's native part of the file backup helpers (FileBackupHelper,
 * SharedPreferencesBackupHelper), which Robolectric lacks: a backup writes each file whole as
 * one entity under its key, a restore writes an entity's data back to its file. (The phone also
 * keeps the files' state to send only changed ones; this sends every file each time.) Used by
 * tests with @Config(shadows = ShadowFileBackupHelperBase.class), with Robolectric's
 * BackupDataOutput and BackupDataInput.
 */
package nitro.phonestats.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

	@Implementation
	protected static void performBackup_checked(ParcelFileDescriptor oldState,
			BackupDataOutput data, ParcelFileDescriptor newState, String[] files, String[] keys) {
		try {
			for (int i = 0; i < files.length; i++) {
				File file = new File(files[i]);
				// A missing file is simply skipped: because oldState is never read, no delete
				// entity is sent for a file that existed at the last backup, as the phone's helper
				// sends.
				if (file.exists()) {
					byte[] content = Files.readAllBytes(file.toPath());
					data.writeEntityHeader(keys[i], content.length);
					data.writeEntityData(content, content.length);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Backup failed", e);
		}
	}

	@Implementation
	protected boolean writeFile(File file, BackupDataInputStream in) {
		file.getParentFile().mkdirs();
		byte[] content = new byte[in.size()];
		try {
			int read = 0;
			while (read < content.length) {
				int n = in.read(content, read, content.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(content, 0, read);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
