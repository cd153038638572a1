/*
 * scheduleJob either sets one RTC_WAKEUP alarm or falls back to stopScheduledJob, so a job with an
 * unusable expression ends up with no pending alarm. Both methods rebuild the PendingIntent from
 * the intent with request code 0, which is how they find the same alarm again.
 */
package nitro.phonestats.core.traffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

import nitro.phonestats.core.helper.NitroUtils;

/**
 * Fires a broadcast intent at the next time a Quartz cron expression names. The alarm is a one-shot
 * alarm: the receiver of the intent schedules the following run itself. The intent (with its data
 * URI) identifies the job, so scheduling the same intent again replaces its alarm.
 */
public class CronScheduler {

	/**
	 * Sets the alarm for the intent to the next time the expression names after now. A null,
	 * empty, unparsable or exhausted expression leaves the job without an alarm.
	 */
	public static void scheduleJob(Context context, Intent intent, String cronExpression) {
		if (cronExpression == null || cronExpression.trim().length() == 0) {
			stopScheduledJob(context, intent);
			return;
		}

		Date next;
		try {
			// getNextValidTimeAfter returns a time strictly after the given one, so a receiver
			// that reschedules at the exact fire time gets the following occurrence, not the same
			// one again.
			next = new CronExpression(cronExpression).getNextValidTimeAfter(new Date());
		} catch (ParseException e) {
			NitroUtils.log("Could not parse cron expression '" + cronExpression + "', job not scheduled: " + e);
			stopScheduledJob(context, intent);
			return;
		}
		// Null means the expression names no later time, for example one limited to a past year.
		if (next == null) {
			NitroUtils.log("Cron expression '" + cronExpression + "' has no future fire time, job not scheduled");
			stopScheduledJob(context, intent);
			return;
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with no flags returns the existing PendingIntent for an equal intent
		// (same action, data and component), so the set below replaces that intent's earlier
		// alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; set is a one-shot alarm, not a
		// repeating one.
		am.set(AlarmManager.RTC_WAKEUP, next.getTime(), pi);
		NitroUtils.log("Scheduled job " + intent.getData() + " for " + next);
	}

	/**
	 * Cancels the alarm set for the intent, if there is one.
	 */
	public static void stopScheduledJob(Context context, Intent intent) {
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so stopping a job that
		// was never scheduled does nothing.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds
			// nothing for this job.
			pi.cancel();
			NitroUtils.log("Stopped job " + intent.getData());
		}
	}
}
