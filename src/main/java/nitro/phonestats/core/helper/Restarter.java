/*
 * Relaunches the Main activity when its broadcast arrives; StatsUtils.restartApp schedules that
 * broadcast by alarm two seconds ahead. A receiver context has no task of its own, so
 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity.
 */
package nitro.phonestats.core.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nitro.phonestats.Main;

/**
 * Starts the Main activity anew in a new task when the broadcast is received.
 */
public class Restarter extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
			 Intent intent2 = new Intent(context, Main.class);
			 intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 context.startActivity(intent2);
  }
}
