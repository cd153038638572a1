/*
 * Exercises the export and import entries of Prefs and the app's backup agent. Tests seed calls,
 * SMS, settings and free numbers through Host and ExcludedNumbersManager, then make the user
 * premium through SettingsUser. They tap a preference and wait with driveUntil for a toast or for
 * Prefs to finish, because the work ends asynchronously. events reads the synced rows straight
 * from the stats database for comparison. nextProcess drops cached preferences so that later reads
 * come from the files, as in a fresh process.
 */
package nitro.phonestats.settings;

import static nitro.phonestats.settings.SettingsUser.pressOk;
import static nitro.phonestats.settings.SettingsUser.started;
import static nitro.phonestats.settings.SettingsUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nitro.phonestats.Main;
import nitro.phonestats.MyBackupAgent;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.core.ExcludedNumbersManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.ShadowFileBackupHelperBase;
import nitro.phonestats.settings.core.Settings;

/** Export and import in Prefs (premium), and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** The synced events as "table|type|number|time|length" rows, sorted. */
	private static List<String> events(Host host) {
		// Sorted, so two snapshots compare equal whatever order the rows were stored in after an
		// import.
		List<String> rows = new ArrayList<String>();
		for (String table : new String[] { "callevents", "smsevents" }) {
			Cursor c = StatManager.getInstance(host.context()).getDatabase().rawQuery(
					"SELECT type, number, time, length FROM " + table, null);
			while (c.moveToNext()) {
				rows.add(table + "|" + c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|"
						+ c.getInt(3));
			}
			c.close();
		}
		Collections.sort(rows);
		return rows;
	}

	private static boolean toastStarts(String text) {
		// String.valueOf turns a missing toast into the text "null", so the check yields false
		// instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text);
	}

	@Test
	public void exportAndImportSendAFreeUserToTheUpgradeScreen() {
		Host host = new Host();
		Prefs prefs = new SettingsUser(host).openFromMenu();
		for (String key : new String[] { "pref_export_data", "pref_import_data", "pref_export_config",
				"pref_import_config", "pref_export_csv" }) {
			// Every export and import entry marks itself for free users through the start of its
			// summary.
			assertTrue(key, prefs.findPreference(key).getSummary().toString().startsWith("[PRO ONLY] "));
		}

		tap(prefs, "pref_export_data");
		// The tap sends a free user to PremiumAdActivity and closes Prefs; no export folder is
		// made.
		started(PremiumAdActivity.class);
		assertTrue(prefs.isFinishing());
		assertEquals(0, NitroUtils.getSubdirs("DroidStats/data/").length);
	}

	@Test
	public void exportedDataComesBackOnImportAndTheAppRestarts() throws IOException {
		Host host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		host.addCall(CallLog.Calls.INCOMING_TYPE, host.now() - 90000, "+49891111111", 61);
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+49 170 1234567", "On my way");
		SettingsUser user = new SettingsUser(host);
		SettingsUser.premium(host);
		List<String> synced = events(host);
		// Three events synced: two calls and one SMS.
		assertEquals(3, synced.size());
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_export_data");
		assertTrue(host.driveUntil(() -> toastStarts("exported to\nDroidStats/data/"), 20000));
		tap(prefs, "pref_export_csv");
		assertTrue(host.driveUntil(() -> toastStarts("exported to\nDroidStats/export/"), 20000));
		File csv = new File(NitroUtils.getSubdirs("DroidStats/export/")[0], "events.csv");
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals("number;time;type;length;billed", lines.get(0));
		// A header plus one line per event: 1 + 3 = 4.
		assertEquals(4, lines.size());

		// The events are lost (reset), then imported.
		tap(prefs, "pref_reset_db");
		// The reset asks for confirmation, and OK in its dialog clears the events.
		pressOk(ShadowDialog.getLatestDialog());
		assertEquals(0, events(host).size());
		tap(prefs, "pref_import_data");
		// The import closes Prefs when it is done, so its finishing marks the end.
		assertTrue(host.driveUntil(prefs::isFinishing, 20000));
		assertEquals(synced, events(host));

		// The import ends the process and has Restarter start the app anew.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Three seconds of host time let the delayed restart start Main.
		host.advanceTime(3000);
		started(Main.class);

		// A second import, from a backup without the counter database, adds no row and keeps it.
		assertTrue(new File(NitroUtils.getSubdirs("DroidStats/data/")[0], "datacounters.db").delete());
		// A new Prefs is opened from the old intent, since the first one finished.
		prefs = user.open(prefs.getIntent());
		tap(prefs, "pref_import_data");
		assertTrue(host.driveUntil(prefs::isFinishing, 20000));
		assertEquals(synced, events(host));
		// The existing counter database stays and is not emptied.
		assertTrue(host.context().getDatabasePath("datacounters.db").length() > 0);
	}

	@Test
	public void exportedSettingsAndFreeNumbersComeBackOnImport() {
		Host host = new Host();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(host.context());
		settings.edit().putBoolean("pref_sms_limit", true).putString("pref_sms_free", "42").commit();
		SettingsUser user = new SettingsUser(host);
		SettingsUser.premium(host);
		ExcludedNumbersManager free = new ExcludedNumbersManager(host.context());
		free.createEntryCalls("+491701234567");
		free.createEntrySMS("0800*");
		Prefs prefs = user.openFromMenu();

		tap(prefs, "pref_export_config");
		assertTrue(host.driveUntil(() -> toastStarts("exported to\nDroidStats/config/"), 20000));
		// Another length: the host's file times count whole seconds.
		settings.edit().putString("pref_sms_free", "7").commit();
		// These changes must be undone by the import: the free SMS count goes from 7 back to 42,
		// and both free lists are refilled.
		free.clearEntriesCalls();
		free.clearEntriesSMS();
		tap(prefs, "pref_import_config");
		assertTrue(host.driveUntil(prefs::isFinishing, 20000));
		// Read at once, still in this process.
		assertEquals(42, Settings.getSMSLimit(host.context()));

		// Read again after the caches are cleared, so the value must come from the settings file
		// too.
		nextProcess();
		assertEquals(42, Settings.getSMSLimit(host.context()));
		assertEquals(new HashSet<String>(Arrays.asList("+491701234567")), free.getSimpleExcludedNumbersCalls());
		// Patterns are read back per list, and "sms" gives the SMS patterns.
		assertEquals(new HashSet<String>(Arrays.asList("0800*")), free.getExcludePatterns("sms"));
	}

	/** An import from a folder without a settings file leaves the settings as they are. */
	@Test
	public void anImportWithoutASettingsFileKeepsTheSettings() {
		Host host = new Host();
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "42").commit();
		SettingsUser user = new SettingsUser(host);
		SettingsUser.premium(host);
		// An empty folder under DroidStats/config/ is what the import picks up, and it holds no
		// settings file.
		new File(Environment.getExternalStorageDirectory(), "DroidStats/config/1").mkdirs();
		Prefs prefs = user.openFromMenu();
		tap(prefs, "pref_import_config");
		assertTrue(host.driveUntil(prefs::isFinishing, 20000));

		nextProcess();
		assertEquals(42, Settings.getSMSLimit(host.context()));
	}

	/** The app's next process reads the settings file anew. */
	private static void nextProcess() {
		// ContextImpl keeps loaded SharedPreferences in a static cache, and setting it to null
		// makes the next read load from disk. The static temp field of Settings is set to null as
		// well.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(BackupTest.class.getClassLoader(),
				"android.app.ContextImpl"), "sSharedPrefsCache", null);
		ReflectionHelpers.setStaticField(Settings.class, "temp", null);
	}

	/** The backup host backs the app up and restores it onto a reset phone. */
	@Test
	@Config(shadows = ShadowFileBackupHelperBase.class)
	public void theBackupAgentRestoresTheSettingsAndTheFreeNumbers() throws IOException {
		Host host = new Host();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context());
		prefs.edit().putBoolean("pref_sms_limit", true).putString("pref_sms_free", "42").commit();
		ExcludedNumbersManager free = new ExcludedNumbersManager(host.context());
		free.createEntryCalls("+491701234567");
		MyBackupAgent agent = BackupAgentController.of(new MyBackupAgent()).create().get();
		// The same state file serves both onBackup and onRestore. The old state passed to onBackup
		// is null, as on a first backup.
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(host.context().getCacheDir(), "state"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);

		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, data, state);
		List<BackupDataEntity> backup = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
		List<String> keys = new ArrayList<String>();
		for (BackupDataEntity entity : backup) {
			keys.add(entity.key());
		}
		// Two entities in this order: the calls' free-number file, then the default preferences
		// file, each prefixed by its helper's key.
		assertEquals(Arrays.asList("excluded_numbers_calls:temp_excluded_numbers_calls.dat",
				"prefs:nitro.phonestats_preferences"), keys);

		// The phone is reset, then restored.
		prefs.edit().clear().commit();
		free.clearEntriesCalls();
		BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : backup) {
			restore.addEntity(entity);
		}
		// Restored with app version 1 from the very entities the backup produced.
		agent.onRestore(restore.build(), 1, state);

		nextProcess();
		assertEquals(42, Settings.getSMSLimit(host.context()));
		assertEquals(new HashSet<String>(Arrays.asList("+491701234567")), free.getSimpleExcludedNumbersCalls());
	}
}
