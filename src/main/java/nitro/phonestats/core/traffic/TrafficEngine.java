/*
 * Static facade over the interface statistics content provider that keeps traffic counters, their
 * reset schedules and their backups. initialize runs once per process: it reads every counter row,
 * fires any reset whose cron time passed since the row's last update, schedules the next resets,
 * starts the repeating update broadcast and listens for preference changes. Counters are found by
 * interface-name prefix through getStatsID, and the row id it returns drives the reads, writes and
 * limit changes. Resets are never done here directly; each one is a broadcast built by Resetter
 * for a row URI. Backup and restore copy the SQLite file to and from a folder on external storage.
 */
package nitro.phonestats.core.traffic;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.CronExpression;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;

public class TrafficEngine {

	public  static final String wifi_API_prefix 		= "api_wifi";
	public  static 		 String mobile_API_prefix  = "api_mobile";

	/**
	 * Cron expression that resets a daily count every day at 0:00
	 */
	public static final String DAILY_CRON_EXPRESSION = "0 0 0 * * ? *";	
	
	/**
	 * Cron expression that resets a monthly count on the given day of the month at 0:00
	 */
	public static final String CRON_EXPRESSION_FORMAT ="0 0 0 %1$s * ? *";
	
	/**
	 * Matches monthly cron expressions built from CRON_EXPRESSION_FORMAT, capturing the day of month
	 */
	public static final String CRON_EXPRESSION_PATTERN = "0 0 0 ([0-9]{1,2}) \\* \\? \\*";
	
	/**
	 * getStatsID maps WIFI and MOBILE to an interface name; MOBILE_API has no branch there, so a
	 * lookup with it matches on the count prefix alone.
	 */
	public enum TrafficType {
		WIFI,
		MOBILE,
		MOBILE_API
	}
	
	/**
	 * Each value selects a name prefix in getStatsID: none for MONTHLY, "daily_" for DAILY and
	 * "alltime_" for ALTIME.
	 */
	public enum CountType {
		MONTHLY,
		DAILY,
		ALTIME
	}
	
	/**
	 * TOTAL is computed as received plus sent when reading; setStat rejects it because only the
	 * two directions are stored as columns.
	 */
	public enum TrafficDirection {
		TOTAL,
		INCOMING,
		OUTGOING
	}
	
	/* ContentProvider constants */
	private static final String[] PROJECTION = new String[] {
		"_id",					// 0
		"InterfaceName",		// 1
		"ResetCronExpression",	// 2
		"LastUpdate"			// 3
	};
	/**
	 * Wider projection used when reading counters; getStat reads indices 3 and 4 and
	 * getStatResetDate reads index 7, so the order must stay in step with those reads.
	 */
	private static final String[] PROJECTION2 = new String[] {
		"_id",					// 0
		"InterfaceName",		// 1
		"InterfaceAlias",		// 2
		"BytesReceived",		// 3
		"BytesSent",			// 4
		"BytesTransmissionLimit",	//5
		"LastUpdate",  //6
		"LastReset" //7
	};
	private static final Uri PSEUDOUPDATESTAT = Uri.parse("content://nitro.phonestats/interfacestats/3");
	private static final Uri CONTENTURI = Uri.parse("content://nitro.phonestats/interfacestats");


	/**
	 * Guards initialize so schedules and the listener are set up once per process, even if several
	 * components call it at the same time.
	 */
	private static AtomicBoolean sInitialized = new AtomicBoolean(false);
	/**
	 * Kept in a static field because SharedPreferences holds registered listeners weakly; without
	 * this reference the listener could be collected and stop firing. Null means not yet
	 * registered.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener sPreferenceListener;
	
	/**
	 * Performs initial setup checks and setting up the CronScheduler for interface counters
	 * @param context Context for systemServices
	 * @return <code>true</code> if the traffic counters were initialized during this method call, else <code>false</code>
	 */
	public static boolean initialize(Context context) {
		
		// compareAndSet flips the flag atomically, so exactly one caller gets true and runs the
		// setup; later calls return false at once.
		if(sInitialized.compareAndSet(false, true)) {
			
			ContentResolver cr = context.getContentResolver();

			NitroUtils.log("Initializing TrafficEngine..");
			/* Init cron schedules... */
			Cursor c = cr.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION, null, null, null);
			if(c != null) {
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String cronExpression = c.getString(2);
					// Rows without a cron expression are never reset automatically and get no
					// schedule.
					if (cronExpression != null) {
						String statsId = Long.toString(c.getLong(0));
						Uri itemUri = Uri.withAppendedPath(InterfaceStatsProvider.CONTENT_URI,statsId);
						Date last = new Date(c.getLong(3));
						try {
							// Example: with the daily expression and a LastUpdate of 22:00
							// yesterday, the next valid time is 0:00 today; if that is already
							// past, the reset was missed while no schedule ran and is sent now.
							Date schedule = new CronExpression(cronExpression).getNextValidTimeAfter(last);
							if(schedule.before(new Date())) {
								NitroUtils.log("Missed an automatic reset job for device with id "+statsId+". Sending reset intent now..");
								Resetter.broadcastResetIntent(context, itemUri);
							}
						} catch (ParseException e) {
							NitroUtils.log("Could not parse cron expression '"+cronExpression+"' while checking for missed reset jobs ... "+e);
						}

						// Scheduling happens even when the missed-reset check could not parse the
						// expression; what happens to it then is left to CronScheduler.
						Intent intent = Resetter.createResetterIntent(itemUri);
						CronScheduler.scheduleJob(context, intent, cronExpression);
					}
					c.moveToNext();
				}
				c.close();
			}

			// Started after the reset checks, with the listener registered last, so preference
			// changes only act once the initial schedules exist.
			scheduleAutomaticUpdates(context);
			registerSharedPreferencesListener(context);
			
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Schedules a repeating broadcast that updates the counters and the widget.
	 * @param context  Context for system services and preferences
	 */
	public static void scheduleAutomaticUpdates(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent("nitro.phonestats.ACTION_UPDATE_COUNTERS_PLUS_WIDGET");

		NitroUtils.log("Automatic updates scheduled");
		// RTC does not wake the device; the first broadcast goes at once and then repeats at the
		// configured interval. Because the PendingIntent uses request code 0 and
		// FLAG_CANCEL_CURRENT, each call cancels the earlier intent for this action, so
		// rescheduling replaces the timer instead of adding a second one.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),Settings.getUpdateIntervallTraffic(context), PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
	}


	private static void registerSharedPreferencesListener(final Context context) {
		if(sPreferenceListener == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

					// A new interval takes effect by calling scheduleAutomaticUpdates again, which
					// replaces the existing alarm.
					if("pref_update_intervall_traffic".equals(key)) {
						scheduleAutomaticUpdates(context);
						NitroUtils.log("update intervall changed");
					}else if ("traffic_usage_threshold_medium".equals(key) || "traffic_usage_threshold_high".equals(key)) {
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
						ContentResolver cr=context.getContentResolver();
						Cursor c = cr.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION, null, null, null);
						// Both branches close the cursor; an empty result skips the loop but still
						// closes it.
						if (c!=null&&c.getCount()>0) {
							c.moveToFirst();
							while (!c.isAfterLast()) {
								ContentValues cv=new ContentValues();
								cv.put("NotificationLevel", 0);
								cr.update(InterfaceStatsProvider.CONTENT_URI, cv, "_id="+c.getLong(0), null);
								c.moveToNext();
							}
							c.close();
						} else if (c != null)
							c.close();
					}
				}
			};
			sp.registerOnSharedPreferenceChangeListener(sPreferenceListener);
		}
		
	}
	
	/**
	 * Sets the start of a new billing day
	 * @param newDay day of month that starts a new billing day
	 * @param ctx Context for system services
	 */
	public static void changeResetDate(int newDay, Context ctx) {
		// Example: newDay 15 gives "0 0 0 15 * ? *", which is 0:00:00 on day 15 of every month in
		// the Quartz field order of seconds, minutes, hours, day, month, weekday, year.
		String cronExpression = getCronExpression(newDay);
		Intent intent;
		NitroUtils.log(cronExpression);
		try {
			// Both ids are looked up before any update, so if either lookup throws
			// InterfaceNotAvailableException, the empty catch leaves both rows and both schedules
			// untouched.
			int mobileId = get3gMonthlyID(ctx);
			int wifiId = getWifiMonthlyID(ctx);
			
			// getStatsID returns -1 when no row matches, and such a counter is skipped.
			if(mobileId != -1) {
				Uri uri = Uri.withAppendedPath(CONTENTURI, String.valueOf(mobileId));	
				ContentValues cv = new ContentValues();
				cv.put("ResetCronExpression", cronExpression);
				NitroUtils.log("onChangedDay: "+ uri);
				// The row is updated before its job is rescheduled, so the stored expression
				// matches the scheduled one; initialize reads the stored one after a restart.
				ctx.getContentResolver().update(uri, cv, null, null);
				
				intent = Resetter.createResetterIntent(uri);
				if (cronExpression != null)
					CronScheduler.scheduleJob(ctx, intent, cronExpression);
				else
					CronScheduler.stopScheduledJob(ctx, intent);
	 	
				
				// Only the mobile counter triggers this call, after its reset date changes.
				if(Settings.useAPNDroid(ctx))
					JuiceDefenderIntegration.allowMobileData(ctx);
			}
		
		

			
			// The wifi monthly counter gets the same day, so both monthly counters reset together.
			if(wifiId != -1) {
				Uri uri = Uri.withAppendedPath(CONTENTURI, String.valueOf(wifiId));	
				ContentValues cv = new ContentValues();
				cv.put("ResetCronExpression", cronExpression);
				NitroUtils.log("onChangedDay: "+ uri);
				ctx.getContentResolver().update(uri, cv, null, null);
				
				intent = Resetter.createResetterIntent(uri);
				if (cronExpression != null)
					CronScheduler.scheduleJob(ctx, intent, cronExpression);
				else
					CronScheduler.stopScheduledJob(ctx, intent);
			}
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {
		}
	}
	
	/**
	 * The day is inserted unchecked; CRON_EXPRESSION_PATTERN only captures one or two digits, so a
	 * day of another width would not match it.
	 */
	public static String getCronExpression(int day) {
		return String.format(CRON_EXPRESSION_FORMAT, day);
	}
	
	public static int get3gMonthlyID(Context ctx) throws InterfaceStatsProvider.InterfaceNotAvailableException{
		return getStatsID(TrafficType.MOBILE, CountType.MONTHLY, ctx);
	}

	public static int getWifiMonthlyID(Context ctx) throws InterfaceStatsProvider.InterfaceNotAvailableException{
		return getStatsID(TrafficType.WIFI, CountType.MONTHLY, ctx);
	}

	
	/**
	 * Returns -1 for every direction when no row matches the id; otherwise TOTAL is received plus
	 * sent. Example: 3,000 received and 1,000 sent give 4,000.
	 */
	public static long getStat(Context ctx, TrafficType trafficType, CountType countType, TrafficDirection trafficDirection) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor result;
		
		result = contentResolver.query(CONTENTURI, PROJECTION2, "_id =" + getStatsID(trafficType, countType, ctx), null, "InterfaceName DESC");
		
		// The -1 sentinels let callers such as correct3G tell a missing row apart from a zero
		// count.
		long in = -1;
		long out = -1;
		long total = -1;
		
		if(result.moveToFirst()) {
			in = result.getLong(3);
			out = result.getLong(4);
			total = in + out;
		}
		
		if(result != null)
			result.close();
		
		if (trafficDirection == TrafficDirection.INCOMING)
			return in;
		else if (trafficDirection == TrafficDirection.OUTGOING)
			return out;
		else
			return total;
	}
	
	/**
	 * Builds a LIKE pattern of count prefix plus interface name and returns the _id of the first
	 * row in descending name order, or -1. Example: with an interface name of wlan0, DAILY gives
	 * daily_wlan0% and MONTHLY gives wlan0%.
	 */
	private static int getStatsID(TrafficType trafficType, CountType countType, Context ctx) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		String searchString = "";
		
		switch(countType) {
			case MONTHLY:
				break;
			case DAILY:
				searchString += "daily_";
				break;
			case ALTIME:
				searchString += "alltime_";
				break;
		}
		
		switch(trafficType) {
			case WIFI:
				searchString += InterfaceStatsProvider.getInterfaceNameWifiMonthly(ctx);
				break;
			case MOBILE:
				searchString += InterfaceStatsProvider.getInterfaceNameMobileMonthly(ctx);
				break;
		}
		ContentResolver contentResolver = ctx.getContentResolver();
		// Because the pattern ends in %, any row whose name starts with the search string matches;
		// the descending sort decides which one wins when several do.
		Cursor result = contentResolver.query(CONTENTURI, PROJECTION, "InterfaceName LIKE \"" + searchString + "%\"" , null, "InterfaceName DESC");
		int ret = -1;
		if(result.moveToFirst()) {
			ret = result.getInt(0);
		}
		
		if(result != null)
			result.close();		
		return ret;
	}
	
	/**
	 * Only sends the broadcast; the counters are updated by whatever receives it, so values read
	 * right after this call may still be the old ones.
	 */
	public static void updateStats(Context ctx) {
		ctx.sendBroadcast(new Intent("nitro.phonestats.ACTION_UPDATE_COUNTERS"));
	}
	
	public static String formatDataNumberInMB ( long bytes, boolean padding_mb) {
		if(bytes < 0) NitroUtils.log("negative bytes");
    	// Integer division truncates: 1,572,864 bytes (1.5 MiB) gives 1. A negative count is only
    	// logged, then divided toward zero.
    	long mb = bytes / (1024 * 1024);
  		if(padding_mb)
  			return mb + " MB";
  		else 
  			return mb + "";
	}

	/**
	 * Only the mobile monthly row gets the limit; its NotificationLevel goes back to 0 so the
	 * levels are counted again against the new limit. A missing row or interface leaves everything
	 * unchanged.
	 */
	public static void setDataLimit(Context ctx, Long limit) {
		try {
			int id = get3gMonthlyID(ctx);
			if (id != -1) {
				Uri uri = Uri.withAppendedPath(CONTENTURI, String.valueOf(id));

        		ContentValues cv = new ContentValues();
        		cv.put("BytesTransmissionLimit", limit);
        		cv.put("NotificationLevel", 0);
        		ctx.getContentResolver().update(uri, cv, null, null);
			}
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {}
	}

	public static void resetCounters(Context context) {
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(CONTENTURI, PROJECTION,
				null, null, "InterfaceName DESC");

		// Ids are gathered and the cursor closed before any broadcast, so no cursor stays open
		// while resets are sent; each row gets its own reset intent.
		List<Integer> idlist = new ArrayList<Integer>();

		if (c.moveToFirst()) {

			do {

				int id = c.getInt(0);
				idlist.add(id);

			} while (c.moveToNext());

		}
		c.close();
		for (Integer i : idlist) {
			Uri u = ContentUris.withAppendedId(CONTENTURI, i);
			Resetter.broadcastResetIntent(context, u);
		}

	}
	/* **************************************************************************
	 * 
	 * Backup / Restore functions
	 * 
	 * **************************************************************************
	 */
	
	public static Long getStatValueByKey(String key, Context ctx) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		// Keys name the period and the type, with an optional _IN or _OUT for one direction; an
		// unknown key returns null, while a known key with no row returns -1.
		if (key.equals("DAILY_MOBILE")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.DAILY, TrafficDirection.TOTAL);
		} else if (key.equals("DAILY_MOBILE_IN")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.DAILY, TrafficDirection.INCOMING);
		} else if (key.equals("DAILY_MOBILE_OUT")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.DAILY, TrafficDirection.OUTGOING);
		} else if (key.equals("MONTHLY_MOBILE")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.MONTHLY, TrafficDirection.TOTAL);
		} else if (key.equals("MONTHLY_MOBILE_IN")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.MONTHLY, TrafficDirection.INCOMING);
		} else if (key.equals("MONTHLY_MOBILE_OUT")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.MONTHLY, TrafficDirection.OUTGOING);
		} else if (key.equals("ALLTIME_MOBILE")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.ALTIME, TrafficDirection.TOTAL);
		} else if (key.equals("ALLTIME_MOBILE_IN")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.ALTIME, TrafficDirection.INCOMING);
		} else if (key.equals("ALLTIME_MOBILE_OUT")) {
			return getStat(ctx, TrafficType.MOBILE, CountType.ALTIME, TrafficDirection.OUTGOING);
		} else if (key.equals("DAILY_WIFI")) {
			return getStat(ctx, TrafficType.WIFI, CountType.DAILY, TrafficDirection.TOTAL);
		} else if (key.equals("DAILY_WIFI_IN")) {
			return getStat(ctx, TrafficType.WIFI, CountType.DAILY, TrafficDirection.INCOMING);
		} else if (key.equals("DAILY_WIFI_OUT")) {
			return getStat(ctx, TrafficType.WIFI, CountType.DAILY, TrafficDirection.OUTGOING);
		} else if (key.equals("MONTHLY_WIFI")) {
			return getStat(ctx, TrafficType.WIFI, CountType.MONTHLY, TrafficDirection.TOTAL);
		} else if (key.equals("MONTHLY_WIFI_IN")) {
			return getStat(ctx, TrafficType.WIFI, CountType.MONTHLY, TrafficDirection.INCOMING);
		} else if (key.equals("MONTHLY_WIFI_OUT")) {
			return getStat(ctx, TrafficType.WIFI, CountType.MONTHLY, TrafficDirection.OUTGOING);
		} else if (key.equals("ALLTIME_WIFI")) {
			return getStat(ctx, TrafficType.WIFI, CountType.ALTIME, TrafficDirection.TOTAL);
		} else if (key.equals("ALLTIME_WIFI_IN")) {
			return getStat(ctx, TrafficType.WIFI, CountType.ALTIME, TrafficDirection.INCOMING);
		} else if (key.equals("ALLTIME_WIFI_OUT")) {
			return getStat(ctx, TrafficType.WIFI, CountType.ALTIME, TrafficDirection.OUTGOING);
		}
		return null;
	}

	public static Date getStatResetDateByKey(String key, Context ctx) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		// Only total keys are accepted, since a reset date belongs to the whole row; direction
		// keys and unknown keys return null.
		if (key.equals("DAILY_MOBILE")) {
			return getStatResetDate(ctx, TrafficType.MOBILE, CountType.DAILY);
		} else if (key.equals("MONTHLY_MOBILE")) {
			return getStatResetDate(ctx, TrafficType.MOBILE, CountType.MONTHLY);
		} else if (key.equals("ALLTIME_MOBILE")) {
			return getStatResetDate(ctx, TrafficType.MOBILE, CountType.ALTIME);
		} else if (key.equals("DAILY_WIFI")) {
			return getStatResetDate(ctx, TrafficType.WIFI, CountType.DAILY);
		} else if (key.equals("MONTHLY_WIFI")) {
			return getStatResetDate(ctx, TrafficType.WIFI, CountType.MONTHLY);
		} else if (key.equals("ALLTIME_WIFI")) {
			return getStatResetDate(ctx, TrafficType.WIFI, CountType.ALTIME);
		}
		return null;
	}

	private static Date getStatResetDate(Context ctx, TrafficType trafficType, CountType countType) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor result;
		
		result = contentResolver.query(CONTENTURI, PROJECTION2, "_id =" + getStatsID(trafficType, countType, ctx), null, "InterfaceName DESC");
		
		Date ret = null;
		
		if(result.moveToFirst()) {
			// LastReset holds milliseconds since the epoch; null is returned when no row matches.
			ret = new Date(result.getLong(7));
		}
		
		if(result != null)
			result.close();
		
		return ret;
	}
	
	/**
	 * Adds MB mebibytes to the outgoing mobile count of all three periods. Example: MB 10 adds
	 * 10,485,760 bytes to each. The 1024L keeps the product in long arithmetic, since 1024 * 1024
	 * * 2048 would overflow an int.
	 */
	public static void correct3G(Context ctx, int MB) {
		try {
			long rvalueA = getStat(ctx, TrafficType.MOBILE, CountType.ALTIME, TrafficDirection.OUTGOING);
			long rvalueM = getStat(ctx, TrafficType.MOBILE, CountType.MONTHLY, TrafficDirection.OUTGOING);
			long rvalueD = getStat(ctx, TrafficType.MOBILE, CountType.DAILY, TrafficDirection.OUTGOING);
			
			// Nothing is written unless all three rows were found, so the periods change together
			// or not at all.
			if(rvalueA >= 0 && rvalueM >= 0 && rvalueD >= 0) {
				setStat(ctx, TrafficType.MOBILE, CountType.ALTIME, TrafficDirection.OUTGOING, rvalueA + 1024L * 1024 * MB);
				setStat(ctx, TrafficType.MOBILE, CountType.MONTHLY, TrafficDirection.OUTGOING, rvalueM + 1024L * 1024 * MB);
				setStat(ctx, TrafficType.MOBILE, CountType.DAILY, TrafficDirection.OUTGOING, rvalueD + 1024L * 1024 * MB);
			}
		} catch (InterfaceStatsProvider.InterfaceNotAvailableException e) {}
	}

	
	private static void setStat(Context ctx, TrafficType trafficType, CountType countType, TrafficDirection trafficDirection, long valueBytes) throws InterfaceStatsProvider.InterfaceNotAvailableException {
		NitroUtils.log("setStat: "+ trafficType +" " + countType + " " + trafficDirection + " "+ valueBytes);
		ContentValues cv = new ContentValues();
		// Only one column is written; the other direction keeps its value.
		if (trafficDirection == TrafficDirection.OUTGOING) {
			cv.put("BytesSent", valueBytes);
		} else if (trafficDirection == TrafficDirection.INCOMING) {
			cv.put("BytesReceived", valueBytes);
		} else {
			throw new IllegalArgumentException("Please specifiy direction of traffic");
		}
		ctx.getContentResolver().update(InterfaceStatsProvider.CONTENT_URI, cv,
				"_id=" + getStatsID(trafficType, countType, ctx), null);
	}
 
	public static void resetInterfaces(Context context) {
		// A null selection deletes every row, so all counters and their stored reset expressions
		// go; scheduled jobs are not stopped here.
		context.getContentResolver().delete(InterfaceStatsProvider.CONTENT_URI, null, null);
	}


    public static void backupData(Context ctx,String dir) {
        // Path of the live counter database inside the app's data directory; restoreData uses the
        // same path.
        File database = new File(Environment.getDataDirectory()+"/data/nitro.phonestats/databases/datacounters.db"); 
        
        File sd = Environment.getExternalStorageDirectory();
        
        // The backup folder is resolved under the external storage root; for example, dir "backup"
        // gives <root>/backup/.
        dir = sd.getAbsolutePath() + "/"+dir+"/";
        File sg = new File(dir);
        if(!sg.exists())
        	sg.mkdirs();
        File data = new File(sg, "datacounters.db");
        try {
            // createNewFile does nothing if the file already exists, so an earlier backup in the
            // same folder becomes the copy target.
            data.createNewFile();
            NitroUtils.copyFile(database,data);
            NitroUtils.log("trafficdata backed up");
        } catch (IOException e) {
            e.printStackTrace();
            NitroUtils.log("trafficdata backup error");
        }
    }
    
    public static void restoreData(Context ctx,String dir) {
        File database = new File(Environment.getDataDirectory()+"/data/nitro.phonestats/databases/datacounters.db"); 
        
        File sd = Environment.getExternalStorageDirectory();
        
        dir = sd.getAbsolutePath() + "/"+dir+"/";
        File sg = new File(dir);
        // Reads the same file name that backupData writes, so a restore takes the latest backup
        // from that folder.
        File data = new File(sg, "datacounters.db");
        try {
            // The current database file is deleted and recreated before the backup is copied over
            // it, only when the backup can be read.
            if (!data.canRead())
                throw new FileNotFoundException(data.getPath());
            database.delete();
            database.createNewFile();
            NitroUtils.copyFile(data,database);
            NitroUtils.log("trafficdata restored");
        } catch (IOException e) {
            e.printStackTrace();
            NitroUtils.log("trafficdata restore error");
        }
    }

}
