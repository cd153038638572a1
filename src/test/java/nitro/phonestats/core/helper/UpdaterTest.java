/*
 * Drives the path that keeps SMS stats current after the app has left the foreground. Each test
 * builds a host phone and syncs one inbox SMS through a launch, pause and stop. It then adds a
 * message to the provider and sets off either the SMS-received broadcast or the periodic check by
 * moving the clock. driveUntil polls the stat until it changes. The @After hook waits for work
 * still running in the background so none of it spills into the next test.
 */
package nitro.phonestats.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony.Sms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nitro.phonestats.core.StatKeys;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.host.Host;

/** The background updates that bring new SMS into the stats while the app is not shown. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

	/**
	 * Upper bound in ms for both the polling in the tests and the teardown wait.
	 */
	private static final long WAIT = 60000;

	private Host host;

	@After
	public void endBackgroundWork() {
		// Fails the test if background work is still running after WAIT; this runs after every
		// test.
		assertTrue(host.awaitBackgroundWork(WAIT));
	}

	private long stat(String key) {
		return StatManager.getInstance(host.context()).getStat(key).getValue();
	}

	/** A phone whose app synced one received SMS and was then left. */
	private void phoneWithTheAppLeft() {
		host = new Host();
		host.addSms(Sms.MESSAGE_TYPE_INBOX, host.now() - 600000, "+491701234567", "Hello");
		host.launch().pause().stop();
		// The baseline of 1 proves the launch synced the first SMS before the app was left, so any
		// later growth comes from the background path.
		assertEquals(1, stat(StatKeys.SMS_INBIX_MONTH));
	}

	@Test
	public void receivedSmsBroadcastBringsTheNewSmsIntoTheStats() {
		phoneWithTheAppLeft();
		// The messaging app stores the SMS; the phone broadcasts it as PDUs (a 3GPP SMS-DELIVER
		// from +491701234567 with the text "Hi").
		host.addSms(Sms.MESSAGE_TYPE_INBOX, host.now() - 1000, "+491701234567", "Hi");
		byte[] pdu = hex("00040C9194711032547600006221518120000002C834");
		host.context().sendOrderedBroadcast(new Intent(Updater.SMS_RECEIVED)
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"), null);

		// The new count is polled because it arrives after sendOrderedBroadcast returns; the
		// assert below gives the failure if WAIT runs out first.
		host.driveUntil(() -> stat(StatKeys.SMS_INBIX_MONTH) == 2, WAIT);
		assertEquals(2, stat(StatKeys.SMS_INBIX_MONTH));
	}

	@Test
	public void periodicSmsCheckRunsAtTheSetInterval() {
		phoneWithTheAppLeft();
		host.addSms(Sms.MESSAGE_TYPE_SENT, host.now() - 1000, "+491701234567", "Sent elsewhere");

		// The default interval is 90 minutes.
		host.advanceTime(89 * 60000);
		assertEquals(0, stat(StatKeys.SMS_SENT_MONTH));
		// Two more minutes take the clock to 91 minutes after the app was left, past the interval,
		// so the check becomes due only now.
		host.advanceTime(2 * 60000);
		host.driveUntil(() -> stat(StatKeys.SMS_SENT_MONTH) == 1, WAIT);
		assertEquals(1, stat(StatKeys.SMS_SENT_MONTH));
	}

	/**
	 * Turns each pair of hex digits into one byte, with values above 7f wrapping to negative
	 * through the cast; an odd trailing digit is dropped by the integer division.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
