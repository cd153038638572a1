/*
 * Background task started by Updater.UpdateService for UPDATE_SMS intents; it runs the
 * StatManager's newSMSCheck with the service's application context.
 */
package nitro.phonestats.core.helper;

import nitro.phonestats.core.StatManager;

class UpdateSmsRunnable implements Runnable {
    final Updater.UpdateService service;

    UpdateSmsRunnable(Updater.UpdateService updateService) {
        service = updateService;
    }

    @Override
    public void run() {
        StatManager.getInstance(service.getApplicationContext()).newSMSCheck();
    }
}
