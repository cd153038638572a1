/*
 * Receives broadcasts and forwards each one, with its action and any extras, to the nested
 * UpdateService, which maps the action to a statistics update. For UPDATE_ALL, UPDATE_SMS,
 * UPDATE_CALLS and SMS_RECEIVED the service starts a named worker thread that calls a StatManager
 * method. For the web SMS and VoIP actions it only shows a debug toast. The service stops itself
 * right after dispatch and does not wait for the threads it started.
 */
package nitro.phonestats.core.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class Updater extends BroadcastReceiver {

    public static final String UPDATE_ALL = "NITRO_PHONESTATS_UPDATE_ALL";
    public static final String UPDATE_SMS = "NITRO_PHONESTATS_UPDATE_SMS";
    public static final String UPDATE_CALLS = "NITRO_PHONESTATS_UPDATE_CALLS";

    public static final String INSERT_VOIP_CALL = "de.ub0r.android.callmeter.SAVE_SIPCALL";
    public static final String INSERT_WEB_SMS = "de.ub0r.android.callmeter.SAVE_WEBSMS";
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service gets the same action so that onStart can choose the update; extras are
        // copied only when the broadcast has some.
        Intent i = new Intent(context, UpdateService.class);
        i.setAction(intent.getAction());
        if (intent.getExtras() != null) i.putExtras(intent.getExtras());
        // startService returns null when no matching service can be started; that case only shows
        // a debug toast.
        if (context.startService(i) == null) {
            NitroUtils.shortDebugToast(context, "panic");
        }
    }

    public static class UpdateService extends Service {

        @Override
        public void onStart(Intent intent, int id) {
            String updateMode = intent.getAction();
            if (updateMode.equals(UPDATE_ALL)) {
                new Thread(new UpdateAllRunnable(this), "UpdaterALL").start();
                NitroUtils.shortDebugToast(getApplicationContext(), "update all");
            } else if (updateMode.equals(UPDATE_SMS)) {
                new Thread(new UpdateSmsRunnable(this), "UpdaterSMS").start();
                NitroUtils.shortDebugToast(getApplicationContext(), "smsCheck");
            } else if (updateMode.equals(UPDATE_CALLS)) {
                new Thread(new UpdateCallsRunnable(this), "UpdaterCalls").start();
                NitroUtils.shortDebugToast(getApplicationContext(), "newCallEvent");
            } else if (updateMode.equals(INSERT_WEB_SMS)) {
                // The uri and connector extras are only shown in the toast, not stored.
                NitroUtils.shortDebugToast(getApplicationContext(), "newWebSMS\n" + intent.getStringExtra("uri") + "\n"
                        + intent.getStringExtra("connector"));
            } else if (updateMode.equals(INSERT_VOIP_CALL)) {
                NitroUtils.shortDebugToast(getApplicationContext(), "newVOIPCall");
            } else if (updateMode.equals(SMS_RECEIVED)) {
                new Thread(new UpdateSmsReceivedRunnable(this), "UpdaterSMS").start();
                NitroUtils.shortDebugToast(getApplicationContext(), "smsReceived");
            }
            super.onStart(intent, id);
            // stopSelf runs straight after dispatch; the worker threads started above are not
            // joined and keep running on their own.
            stopSelf();
        }
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

    }
}
