/*
 * Runs on a broadcast, either from an alarm that CronScheduler set or from broadcastResetIntent on
 * demand. Both paths use createResetterIntent, so their intents are equal and the pending alarm is
 * found again. onReceive reads the row's cron expression first, writes the reset, then schedules
 * only the next reset from that expression.
 */
package nitro.phonestats.core.traffic;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import nitro.phonestats.core.helper.NitroUtils;

/**
 * Resets one counter row of the InterfaceStatsProvider: the row's item URI is the intent's data.
 * The counters go back to zero, LastReset becomes now, and the next reset is scheduled from the
 * row's ResetCronExpression (rows without one are reset only on demand).
 */
public class Resetter extends BroadcastReceiver {

	/**
	 * @param itemUri item URI of the counter row, e.g. content://nitro.phonestats/interfacestats/3
	 * @return an explicit broadcast intent for this receiver; the URI tells rows (and their alarms)
	 * apart
	 */
	public static Intent createResetterIntent(Uri itemUri) {
		Intent intent = new Intent();
		// The explicit component sends the broadcast to this receiver. The data URI plays no part
		// in delivery but keeps the PendingIntents of different rows apart.
		intent.setClassName("nitro.phonestats", Resetter.class.getName());
		intent.setData(itemUri);
		return intent;
	}

	public static void broadcastResetIntent(Context context, Uri itemUri) {
		context.sendBroadcast(createResetterIntent(itemUri));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri itemUri = intent.getData();
		if (itemUri == null)
			return;

		ContentResolver cr = context.getContentResolver();
		// Only the cron expression is read; the counters are overwritten whatever their values.
		Cursor c = cr.query(itemUri, new String[] { "ResetCronExpression" }, null, null, null);
		if (c == null)
			return;
		if (!c.moveToFirst()) {
			// The row was deleted since the alarm was set: nothing to reset, nothing to reschedule.
			c.close();
			NitroUtils.log("Reset of " + itemUri + " skipped, the row does not exist");
			return;
		}
		// A null expression makes scheduleJob cancel any pending alarm, so the row is then reset
		// only on demand.
		String cronExpression = c.getString(0);
		c.close();

		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("BytesReceived", 0L);
		cv.put("BytesSent", 0L);
		cv.put("LastReset", now);
		// Marks the row as written after this reset, so a restart does not see the reset as missed.
		cv.put("LastUpdate", now);
		// Counters start from zero, so the limit warnings start over too.
		cv.put("NotificationLevel", 0);
		// Writing through the item URI limits the update to this row, and the provider then
		// notifies observers.
		cr.update(itemUri, cv, null, null);
		NitroUtils.log("Counters of " + itemUri + " reset");

		// A new intent equal to the one that fired, so scheduleJob replaces any alarm still
		// pending for this row, including after an on-demand reset.
		CronScheduler.scheduleJob(context, createResetterIntent(itemUri), cronExpression);
	}
}
