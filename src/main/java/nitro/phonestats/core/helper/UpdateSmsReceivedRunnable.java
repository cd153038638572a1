/*
 * Background task started by Updater.UpdateService for SMS_RECEIVED intents; it runs the
 * StatManager's newSMSCheck with the service's application context.
 */
package nitro.phonestats.core.helper;

import nitro.phonestats.core.StatManager;

class UpdateSmsReceivedRunnable implements Runnable {
    final Updater.UpdateService service;

    UpdateSmsReceivedRunnable(Updater.UpdateService s) {
        service = s;
    }

    @Override
    public void run() {
        StatManager.getInstance(service.getApplicationContext()).newSMSCheck();
    }
}
