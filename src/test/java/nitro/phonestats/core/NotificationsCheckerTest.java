/*
 * Sets call and SMS limits in the preferences, adds SMS close to one limit, and moves Main to the
 * background. It then adds a long call and broadcasts UPDATE_CALLS, and reads the posted
 * notifications from ShadowNotificationManager.
 */
package nitro.phonestats.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import nitro.phonestats.core.helper.Updater;
import nitro.phonestats.host.Host;

/** The limit notifications, posted when a background update passes a limit. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsCheckerTest {

	/**
	 * Upper bound, in milliseconds, on every wait here: 60 s.
	 */
	private static final long WAIT = 60000;

	private Host host;

	@After
	public void endBackgroundWork() {
		// Fails the test if its background work is still running after WAIT, so none of it carries
		// over.
		assertTrue(host.awaitBackgroundWork(WAIT));
	}

	@Test
	public void passedAndNearLimitsAreNotifiedOnceTheAppIsLeft() {
		host = new Host();
		PreferenceManager.getDefaultSharedPreferences(host.context()).edit()
				.putBoolean("pref_calltime_limit", true).putString("pref_calltime_free", "1")
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "10").commit();
		// Nine sent SMS about ten minutes back, 1 ms apart; nine of the ten allowed is the 90 %
		// that passes the 85 % threshold.
		for (int i = 0; i < 9; i++) {
			host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 600000 + i, "+491701234567", "Hi");
		}
		ShadowNotificationManager notifications = shadowOf((NotificationManager) host.context()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// While Main is shown, nothing is notified.
		host.launch().pause().stop();
		assertEquals(0, notifications.size());

		// A call of 2 minutes passes the 1-minute limit; 9 of 10 SMS are past the 85 % threshold.
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 1000, "+491701234567", 120);
		host.context().sendBroadcast(new Intent(Updater.UPDATE_CALLS));
		// Waits until both notifications, one per limit, have been posted.
		host.driveUntil(() -> notifications.size() == 2, WAIT);

		// Notifications are looked up by id: 2 holds the call limit and 3 the SMS limit.
		Notification calls = notifications.getNotification(2);
		assertEquals("Call limit reached", calls.tickerText);
		assertEquals("Limit exceeded", calls.extras.getString(Notification.EXTRA_TITLE));
		Notification sms = notifications.getNotification(3);
		assertEquals("SMS limit nearly reached", sms.tickerText);
		assertEquals("Limit nearly reached", sms.extras.getString(Notification.EXTRA_TITLE));
	}
}
