/*
 * Creates one PremiumActivator when the process starts and exposes it to the rest of the app. On
 * termination it asks the shared StatManager to drop every registered handler before the platform
 * teardown runs.
 */
package nitro.phonestats;

import android.app.Application;

import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.PremiumActivator;

/**
 * Application implementation for PhoneStats.
 *
 */
public class DroidStatsApplication extends Application {
	private PremiumActivator activator;

	@Override
	public void onCreate() {
		this.activator = new PremiumActivator(this);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		StatManager.getInstance(this).destroyAllHandlers();
		super.onTerminate();
	}

	public PremiumActivator getActivator() {
		return activator;
	}
}
