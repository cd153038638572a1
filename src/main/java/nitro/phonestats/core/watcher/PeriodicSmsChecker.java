/*
 * Schedules or cancels the repeating alarm that makes Updater.UpdateService run its SMS update,
 * using the interval read from Settings. Calling initialize again after the setting changes
 * replaces or removes the earlier alarm, because both branches build the same service intent with
 * request code 0.
 */
package nitro.phonestats.core.watcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.Updater;
import nitro.phonestats.settings.core.Settings;

/**
 * Checks for new SMS periodically: a repeating alarm starts the
 * {@link Updater.UpdateService} with {@link Updater#UPDATE_SMS} at the interval
 * of the preference pref_update_intervall_sms. An interval of 0 (never)
 * cancels the alarm.
 */
public class PeriodicSmsChecker {

	public static void initialize(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, Updater.UpdateService.class);
		i.setAction(Updater.UPDATE_SMS);

		// The interval is in milliseconds, since it is added to System.currentTimeMillis(). For
		// example, 900000 starts the first check 15 minutes from now and logs "every 15 min".
		long interval = Settings.getUpdateIntervallSMS(ctx);
		if (interval <= 0) {
			// The cancel finds the alarm by an equal intent (same action and component), so it
			// removes the alarm set in the other branch.
			am.cancel(PendingIntent.getService(ctx, 0, i, 0));
			NitroUtils.log("Periodic sms check cancelled");
		} else {
			// FLAG_CANCEL_CURRENT replaces an alarm of an earlier interval
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
					PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
			NitroUtils.log("Periodic sms check every " + interval / 60000 + " min");
		}
	}
}
