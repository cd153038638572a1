/*
 * Handles a request to check the SMS watch service by logging and calling
 * StatsUtils.checkServiceConnection with the receiving context.
 */
package nitro.phonestats.core.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that checks whether the SMS watch service connection needs a restart.
 */
public class SmsWatchServiceRestarter extends BroadcastReceiver {

	public final static boolean DISABLE_SERVICE = true;
	
  /**
   * Action string a sender uses to ask for this check. onReceive never tests the incoming action,
   * so any intent delivered to this receiver runs the check.
   */
  public final static String ACTION_RESTART_SMSWATCHSERVICE = "nitro.phonestats.ACTION_RESTART_SMSWATCHSERVICE";

  @Override
	public void onReceive(Context context, Intent intent) {

	  NitroUtils.log("try to check if SmsWatchService needs restart");

	  StatsUtils.checkServiceConnection(context);

	}
}
