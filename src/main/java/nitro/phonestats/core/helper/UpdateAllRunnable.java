/*
 * Background task that makes the StatManager for the given update service's application context
 * run syncAndLoad.
 */
package nitro.phonestats.core.helper;

import nitro.phonestats.core.StatManager;

class UpdateAllRunnable implements Runnable {
    final Updater.UpdateService service;

    UpdateAllRunnable(Updater.UpdateService updateService) {
        service = updateService;
    }

    @Override
    public void run() {
        StatManager.getInstance(service.getApplicationContext()).syncAndLoad();
    }
}
