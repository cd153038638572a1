/*
 * Robolectric test of the status-bar widget. With call and SMS data and limits in place and Main
 * launched and left once, each step changes a preference or installs the key package, then sends
 * the manual-update broadcast and idles the Host. The result is read from Robolectric's
 * NotificationManager shadow under the id STATUS_BAR_WIDGET, and each step builds on the state the
 * earlier ones left, so their order matters.
 */
package nitro.phonestats.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony.Sms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import nitro.phonestats.R;
import nitro.phonestats.host.Host;
import nitro.phonestats.host.Screen;

/** The status-bar widget, an ongoing notification for premium users. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarWidgetTest {

	private static final long WAIT = 60000;
	/**
	 * The id under which the widget's notification is looked up in the shadow NotificationManager.
	 */
	private static final int STATUS_BAR_WIDGET = 4;

	private Host host;

	@After
	public void endBackgroundWork() {
		// Waits for the threads the app started so none of them reaches into the next test's Host.
		assertTrue(host.awaitBackgroundWork(WAIT));
	}

	/** Sends the update broadcast that StatManager sends after each data change. */
	private void manualUpdate() {
		host.context().sendBroadcast(new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE));
		// idle delivers the broadcast and runs the services and alarms it leads to, without
		// waiting for background threads.
		host.idle();
	}

	@Test
	public void shownForAPremiumUserOnlyInTheChosenThemeUntilSwitchedOff() {
		host = new Host();
		host.addCall(CallLog.Calls.OUTGOING_TYPE, host.now() - 120000, "+491701234567", 120);
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 60000, "+491701234567", "On my way");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context());
		prefs.edit().putBoolean("pref_calltime_limit", true).putString("pref_calltime_free", "100")
				.putBoolean("pref_sms_limit", true).putString("pref_sms_free", "50")
				.putBoolean("pref_widget_use_statusbarwidget", true).commit();
		// The startup sync counts the call and SMS; pausing and stopping right away leaves the app
		// before the widget is checked.
		host.launch().pause().stop();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) host.context()
				.getSystemService(Context.NOTIFICATION_SERVICE));

		manualUpdate();
		// The preference alone is not enough: without the key package no notification is posted.
		assertNull(notifications.getNotification(STATUS_BAR_WIDGET));

		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		shadowOf(host.context().getPackageManager()).installPackage(key);
		manualUpdate();
		Notification widget = notifications.getNotification(STATUS_BAR_WIDGET);
		// FLAG_ONGOING_EVENT keeps the user from dismissing the notification.
		assertTrue((widget.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// With no theme preference set, the light layout is used; the value 1 below switches to
		// the dark one.
		assertEquals(R.layout.widget_notification_light, widget.contentView.getLayoutId());
		// apply inflates the RemoteViews into real views so Screen.text can read them; 98 and 49
		// come from the 120 s call and one SMS against limits of 100 and 50.
		assertEquals(Arrays.asList("98 min", "49 SMS", "-", "-"),
				Screen.text(widget.contentView.apply(host.context(), null)));

		prefs.edit().putString("pref_status_bar_widget_theme", "1").commit();
		manualUpdate();
		assertEquals(R.layout.widget_notification_dark,
				notifications.getNotification(STATUS_BAR_WIDGET).contentView.getLayoutId());

		prefs.edit().putBoolean("pref_widget_use_statusbarwidget", false).commit();
		manualUpdate();
		// Switching the preference off removes the notification at the next update.
		assertNull(notifications.getNotification(STATUS_BAR_WIDGET));
	}
}
