/*
 * APNDroidStarter talks to the APNDroid app through activity results. On setup it starts a status
 * request, and on the reported APN_STATE it either starts a change request or just finishes. The
 * tests play the other app by passing results to receiveResult and then check the next request
 * started, the toast and that the activity finishes.
 */
package nitro.phonestats.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** APNDroidStarter asks the APNDroid app (another program, answered here) for its state. */
@RunWith(RobolectricTestRunner.class)
public class APNDroidStarterTest {

	/**
	 * Prefix shared by the actions and extras of the other app's intents.
	 */
	private static final String APNDROID = "com.google.code.apndroid.intent.";

	/**
	 * A reply as the other app returns it; each test adds the extras it needs.
	 */
	private static Intent answer() {
		return new Intent(APNDROID + "REQUEST_RESULT");
	}

	@Test
	public void mobileDataReportedOnIsSwitchedOff() {
		APNDroidStarter starter = Robolectric.buildActivity(APNDroidStarter.class).setup().get();
		ShadowActivity shadow = shadowOf(starter);

		// The status request goes out as soon as the activity is set up, with request code
		// STATE_REQUEST.
		IntentForResult status = shadow.getNextStartedActivityForResult();
		assertEquals(APNDROID + "action.STATUS_REQUEST", status.intent.getAction());
		assertEquals(APNDroidStarter.STATE_REQUEST, status.requestCode);
		shadow.receiveResult(status.intent, Activity.RESULT_OK,
				answer().putExtra("APN_STATE", APNDroidStarter.STATE_ON));

		IntentForResult change = shadow.getNextStartedActivityForResult();
		assertEquals(APNDROID + "action.CHANGE_REQUEST", change.intent.getAction());
		assertEquals(APNDroidStarter.CHANGE_REQUEST, change.requestCode);
		// Mobile data is targeted to STATE_OFF while the MMS target stays STATE_ON.
		assertEquals(APNDroidStarter.STATE_OFF,
				change.intent.getIntExtra(APNDROID + "extra.TARGET_STATE", -1));
		assertEquals(APNDroidStarter.STATE_ON,
				change.intent.getIntExtra(APNDROID + "extra.TARGET_MMS_STATE", -1));
		shadow.receiveResult(change.intent, Activity.RESULT_OK,
				answer().putExtra("SWITCH_SUCCESS", true));

		// A reported success ends in this toast, and the activity then finishes.
		assertEquals("Switch was successful", ShadowToast.getTextOfLatestToast());
		assertTrue(starter.isFinishing());
	}

	@Test
	public void mobileDataReportedOffIsLeftAsItIs() {
		APNDroidStarter starter = Robolectric.buildActivity(APNDroidStarter.class).setup().get();
		ShadowActivity shadow = shadowOf(starter);

		IntentForResult status = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(status.intent, Activity.RESULT_OK,
				answer().putExtra("APN_STATE", APNDroidStarter.STATE_OFF));

		// Data already reported off starts no change request, and the activity simply finishes.
		assertNull(shadow.getNextStartedActivityForResult());
		assertTrue(starter.isFinishing());
	}
}
