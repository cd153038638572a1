/*
 * Backs up and restores call and SMS event data and the exclusion settings in timestamped
 * directories under "DroidStats/data/" and "DroidStats/config/", and exports events as CSV under
 * "DroidStats/export/". Each backup or export names its directory after the current time in whole
 * seconds, and each restore picks the subdirectory with the largest numeric name. The three
 * writing methods confirm their work with a toast posted through mHandler, so setHandler must be
 * called before any of them. Restores also clear or reset cached statistics state in the
 * StatManager singleton.
 */
package nitro.phonestats.backup;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import nitro.phonestats.core.DatabaseSyncer;
import nitro.phonestats.core.ExcludedNumbersManager;
import nitro.phonestats.core.ExcludedTimesManager;
import nitro.phonestats.core.IEventAnalyzer;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.settings.core.Settings;

public class DroidStatsBackupManager
{
	private Context ctx;

	private IStatManager statManager;

	private IEventAnalyzer analyzer;

	private DatabaseSyncer syncer;

	private Handler mHandler;

	public DroidStatsBackupManager(Context ctx, IEventAnalyzer analyzer,
			DatabaseSyncer syncer)

	{
		this.ctx = ctx;
		// Taken from the StatManager singleton for the given context, not passed in by the caller.
		statManager = StatManager.getInstance(ctx);
		this.analyzer = analyzer;
		this.syncer = syncer;

	}

	/**
	 * Needed before backupData, backupSettings or exportCSV: they call mHandler.post, and a null
	 * handler throws NullPointerException.
	 */
	public void setHandler(Handler handler)
	{
		mHandler = handler;

	}

	public void backupData()
	{
		// Division binds tighter than concatenation, so milliseconds become seconds first; for
		// example 5500 ms gives "DroidStats/data/5".
		final String path = "DroidStats/data/" + System.currentTimeMillis()
				/ 1000;

		// Traffic data is written only in debug mode; the SMS and call events are always written.
		if (NitroUtils.isDebug())
			TrafficEngine.backupData(ctx, path);
		syncer.backupSMSEvents("sms.dat", path);
		syncer.backupCallEvents("calls.dat", path);

		// The toast is handed to the handler, so it runs on the handler's thread rather than the
		// calling one.
		mHandler.post(new Runnable()
		{

			public void run()
			{
				NitroUtils.longToast(ctx, "exported to\n" + path);

			}
		});

	}

	public void restoreData()
	{
		// get latest dataversion
		long lastchange = 0;
		// Keeps the largest numeric directory name: with "5", "12" and "old", "old" fails to parse
		// (its trace is printed and it is skipped) and 12 wins.
		for (File f : NitroUtils.getSubdirs("DroidStats/data/"))

			try
			{
				long id = Long.parseLong(f.getName());
				if (id > lastchange)
					lastchange = id;
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

		// With no numeric directory, lastchange stays 0 and nothing is restored or reset.
		if (lastchange > 0)
		{
			final String path = "DroidStats/data/" + lastchange;

			if (NitroUtils.isDebug())
				TrafficEngine.restoreData(ctx, path);
			syncer.restoreSMSEvents("sms.dat", path);
			syncer.restoreCallEvents("calls.dat", path);

			// Runs after the events are restored, clearing computed stats and zeroing the
			// last-updated marker.
			statManager.resetStats();
			statManager.setLastUpdated(0);

		}

	}

	public void backupSettings()
	{
		ExcludedNumbersManager manager = new ExcludedNumbersManager(ctx);
		ExcludedTimesManager timesManager = new ExcludedTimesManager(ctx);
		final String path = "DroidStats/config/" + System.currentTimeMillis()
				/ 1000;

		// export to sd-card-backup
		manager.saveToFileCalls("excludednumbersCalls.dat", false, path);
		manager.saveToFileSms("excludednumbersSms.dat", false, path);
		timesManager.saveToFile("excludedtimesCalls.dat", false, path);
		Settings.backupSettings(ctx, path);
		mHandler.post(new Runnable()
		{

			public void run()
			{
				NitroUtils.longToast(ctx, "exported to\n" + path);

			}
		});

	}

	public void restoreSettings()
	{
		ExcludedNumbersManager manager = new ExcludedNumbersManager(ctx);
		ExcludedTimesManager timesManager = new ExcludedTimesManager(ctx);

		// import from sd-card-backup
		long lastchange = 0;
		// Uses the same largest-numeric-name selection as restoreData, but over the config
		// directory.
		for (File f : NitroUtils.getSubdirs("DroidStats/config/"))

			try
			{
				long id = Long.parseLong(f.getName());
				if (id > lastchange)
					lastchange = id;
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

		if (lastchange > 0)
		{
			String path = "DroidStats/config/" + lastchange;

			manager.readFromFileCalls("excludednumbersCalls.dat", false, path);
			manager.readFromFileSms("excludednumbersSms.dat", false, path);
			timesManager.readFromFile("excludedtimesCalls.dat", false, path);

			Settings.restoreSettings(ctx, path);
			// Must follow restoreSettings so that the traffic reset date uses the restored
			// month-beginning value.
			TrafficEngine.changeResetDate(Settings.getMonthBeginning(ctx), ctx);

			statManager.setLastUpdated(0);

		}

	}

	public void exportCSV()
	{
		final String path = "DroidStats/export/" + System.currentTimeMillis()
				/ 1000;

		// export to sd-card
		analyzer.exportEvents("events.csv", path);

		mHandler.post(new Runnable()
		{

			public void run()
			{
				NitroUtils.longToast(ctx, "exported to\n" + path);

			}
		});
	}

}
