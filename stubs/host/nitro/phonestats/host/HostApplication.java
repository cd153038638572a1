/*
 * Stands in for the end of the app's process on a phone. A phone never calls
 * Application.onTerminate (it is meant for emulated processes only); Robolectric calls it after
 * each test, where DroidStatsApplication's would reach StatManager (and build one if the test
 * had none).
 * Everything else is the app's own DroidStatsApplication. Named in src/test/resources/
 * robolectric.properties.
 */
package nitro.phonestats.host;

import nitro.phonestats.DroidStatsApplication;

public class HostApplication extends DroidStatsApplication {

	/**
	 * No super call: no inherited onTerminate runs here.
	 */
	@Override
	public void onTerminate() {
	}
}
