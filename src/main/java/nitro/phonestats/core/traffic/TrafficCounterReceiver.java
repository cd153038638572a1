/*
 * Each broadcast takes one snapshot of the device counters, turns it into a mobile and a wifi
 * reading, and passes each to count. count works out the growth from the stored last reading, and
 * add applies it to three rows through the ContentResolver, making missing rows and their Resetter
 * alarms. The readings file, keyed by interface name plus _rx or _tx, is the only state kept
 * between broadcasts, so growth must be computed before the new reading is stored.
 */
package nitro.phonestats.core.traffic;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.widget.WidgetProviderBase;

/**
 * Feeds the counter rows of the InterfaceStatsProvider from the device's counters
 * (android.net.TrafficStats): mobile from the mobile counters, wifi from the total ones less the
 * mobile ones. nitro.phonestats.ACTION_UPDATE_COUNTERS comes from the Traffic tab every 5 s,
 * ACTION_UPDATE_COUNTERS_PLUS_WIDGET from TrafficEngine's repeating alarm, which then also asks
 * the widgets to update.
 * Each update adds the growth since the last reading to the monthly, daily and all-time row of
 * the interface. The last reading is kept in a preferences file of its own (changes of the default
 * preferences reset the stats). A device counter below the last reading started again after a
 * reboot, so it counts from zero, as does one never read before. The rows of an interface are
 * made on its first reading, with their reset schedules; a device without counters for an
 * interface gets no rows for it.
 */
public class TrafficCounterReceiver extends BroadcastReceiver {

	private static final String ACTION_UPDATE_COUNTERS_PLUS_WIDGET = "nitro.phonestats.ACTION_UPDATE_COUNTERS_PLUS_WIDGET";

	private static final String READINGS_FILE = "nitro.phonestats_traffic_readings";

	@Override
	public void onReceive(Context context, Intent intent) {
		InterfaceStats mobile = reading(TrafficEngine.mobile_API_prefix,
				TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes());
		// Without mobile counters, mobile counts as 0, so the wifi reading becomes the whole
		// device total.
		long mobileRx = mobile != null ? mobile.getBytesReceived() : 0;
		long mobileTx = mobile != null ? mobile.getBytesSent() : 0;
		long totalRx = TrafficStats.getTotalRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		InterfaceStats wifi = null;
		// Wifi is derived from the totals, so it needs both of them supported.
		if (totalRx != TrafficStats.UNSUPPORTED && totalTx != TrafficStats.UNSUPPORTED)
			wifi = reading(TrafficEngine.wifi_API_prefix, totalRx - mobileRx, totalTx - mobileTx);

		if (mobile != null)
			count(context, mobile);
		if (wifi != null)
			count(context, wifi);

		if (ACTION_UPDATE_COUNTERS_PLUS_WIDGET.equals(intent.getAction()))
			context.sendBroadcast(new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE));
	}

	/**
	 * @return the device's counters of one interface, null where the device has none
	 */
	private static InterfaceStats reading(String interfaceName, long rx, long tx) {
		// TrafficStats.UNSUPPORTED is -1; this test must come before the clamping below, which
		// would otherwise hide it as 0.
		if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED)
			return null;
		InterfaceStats stats = new InterfaceStats(interfaceName);
		// Total less mobile can dip below zero where the two are read a moment apart.
		stats.setBytesReceived(Math.max(rx, 0));
		// Example: a total of 1000 with mobile read a moment later at 1010 gives -10, which is
		// stored as 0.
		stats.setBytesSent(Math.max(tx, 0));
		return stats;
	}

	/**
	 * Adds the growth since the last reading to the interface's rows and keeps this reading.
	 */
	private static void count(Context context, InterfaceStats reading) {
		String name = reading.getInterfaceName();
		SharedPreferences last = context.getSharedPreferences(READINGS_FILE, Context.MODE_PRIVATE);
		// Example keys are api_wifi_rx and api_wifi_tx; a missing key reads as 0, so a first
		// reading counts in full.
		long rx = growth(reading.getBytesReceived(), last.getLong(name + "_rx", 0));
		long tx = growth(reading.getBytesSent(), last.getLong(name + "_tx", 0));

		// The cron expression matters only when a row is made; a row that already exists keeps its
		// schedule whatever the month-beginning setting is now.
		add(context, name, TrafficEngine.getCronExpression(Settings.getMonthBeginning(context)), rx, tx);
		add(context, "daily_" + name, TrafficEngine.DAILY_CRON_EXPRESSION, rx, tx);
		add(context, "alltime_" + name, null, rx, tx);

		// The reading is stored only after all three rows are updated, so the next call measures
		// its growth from this reading.
		last.edit().putLong(name + "_rx", reading.getBytesReceived())
				.putLong(name + "_tx", reading.getBytesSent()).commit();
	}

	private static long growth(long now, long last) {
		// Example: last 5000 and now 7000 give 2000; after a reboot, now 300 is below 5000, so all
		// 300 count.
		return now >= last ? now - last : now;
	}

	/**
	 * Adds the bytes to the row of that name; a missing row is made with them and its reset
	 * schedule (none for a null cron expression).
	 */
	private static void add(Context context, String rowName, String cronExpression, long rx, long tx) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(InterfaceStatsProvider.CONTENT_URI,
				new String[] { "_id", "BytesReceived", "BytesSent" }, "InterfaceName = ?",
				new String[] { rowName }, null);
		// -1 marks a missing row; ids from the AUTOINCREMENT key start at 1.
		long id = -1;
		long received = 0;
		long sent = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
				received = c.getLong(1);
				sent = c.getLong(2);
			}
			c.close();
		}

		ContentValues cv = new ContentValues();
		cv.put("BytesReceived", received + rx);
		cv.put("BytesSent", sent + tx);
		// A new row takes LastUpdate from here and LastReset from the provider's insert default.
		cv.put("LastUpdate", System.currentTimeMillis());
		// An existing row keeps its cron expression and alarm; only the counters and LastUpdate
		// change.
		if (id != -1) {
			cr.update(ContentUris.withAppendedId(InterfaceStatsProvider.CONTENT_URI, id), cv, null, null);
			return;
		}

		cv.put("InterfaceName", rowName);
		cv.put("ResetCronExpression", cronExpression);
		// insert returns null when the row can't be made, and then no alarm is set.
		Uri itemUri = cr.insert(InterfaceStatsProvider.CONTENT_URI, cv);
		NitroUtils.log("Counter row " + rowName + " made: " + itemUri);
		// The all-time row passes a null expression, so it never gets a reset alarm.
		if (itemUri != null && cronExpression != null)
			CronScheduler.scheduleJob(context, Resetter.createResetterIntent(itemUri), cronExpression);
	}
}
