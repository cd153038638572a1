/*
 * Stands in for the phone's per-uid traffic counters (android.net.TrafficStats.getUidRxBytes /
 * getUidTxBytes: the bytes each app's uid received and sent since the phone started), which
 * Robolectric answers with UNSUPPORTED. A uid that was never set still answers UNSUPPORTED, as a
 * phone without per-uid counting does. Everything else is Robolectric's ShadowTrafficStats (its
 * mobile and total setters keep working). Registered for the tests and the start in
 * src/test/resources/robolectric.properties; Host.addApp and the phone data's app lines set it.
 */
package nitro.phonestats.host;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import android.app.Application;
import android.net.TrafficStats;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

	/**
	 * Received and sent bytes by uid, kept for each application: Robolectric makes a new one for
	 * each test (a new phone), so each test starts with no uid set.
	 */
	private static final Map<Application, Map<Integer, long[]>> PHONES =
			new WeakHashMap<Application, Map<Integer, long[]>>();

	private static Map<Integer, long[]> uids() {
		Application app = RuntimeEnvironment.getApplication();
		Map<Integer, long[]> uids = PHONES.get(app);
		if (uids == null) {
			uids = new HashMap<Integer, long[]>();
			PHONES.put(app, uids);
		}
		return uids;
	}

	/** Sets the bytes the uid received (rx) and sent (tx). */
	public static synchronized void setUidBytes(int uid, long rx, long tx) {
		// Values stay as set: unlike a phone's counters, they do not grow with the traffic the app
		// makes, so a test sees new bytes only by calling this again.
		uids().put(uid, new long[] { rx, tx });
	}

	@Implementation
	protected static synchronized long getUidRxBytes(int uid) {
		long[] bytes = uids().get(uid);
		return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
	}

	@Implementation
	protected static synchronized long getUidTxBytes(int uid) {
		long[] bytes = uids().get(uid);
		return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
	}
}
