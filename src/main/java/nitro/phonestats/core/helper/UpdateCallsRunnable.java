/*
 * Background task started by Updater.UpdateService for UPDATE_CALLS intents; it runs the
 * StatManager's newCallEvent with the service's application context.
 */
package nitro.phonestats.core.helper;

import nitro.phonestats.core.StatManager;

class UpdateCallsRunnable implements Runnable {
    final Updater.UpdateService service;

    UpdateCallsRunnable(Updater.UpdateService updateService) {
        service = updateService;
    }

    @Override
    public void run() {
        StatManager.getInstance(service.getApplicationContext()).newCallEvent();
    }
}
