/*
 * Checks that the premium state follows whether a separate key package is installed. Both the
 * activator's state and NitroUtils.isPremium report free at first, then premium right after the
 * shadow package manager is given that package, with no restart in between.
 */
package nitro.phonestats.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nitro.phonestats.DroidStatsApplication;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivatorTest {

	@Test
	public void premiumOnlyWithTheKeyPackageInstalled() {
		DroidStatsApplication app = (DroidStatsApplication) RuntimeEnvironment.getApplication();
		// The app's own package is always there; it must not count as the key.
		assertEquals(PremiumActivator.PremiumState.FREE, app.getActivator().getState());
		assertFalse(NitroUtils.isPremium(app, null));

		PackageInfo key = new PackageInfo();
		key.packageName = "nitro.phonestats.key";
		// The same activator is asked again below, so its state must be read afresh and not kept
		// from start-up.
		shadowOf(app.getPackageManager()).installPackage(key);

		assertEquals(PremiumActivator.PremiumState.PREMIUM, app.getActivator().getState());
		assertTrue(NitroUtils.isPremium(app, null));
	}
}
