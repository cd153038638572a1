/*
 * Stands in for the data a phone has before the app starts: its call log, SMS boxes and contacts.
 * Reads the host's phone-data file (format in README.md, example in stubs/host/phone-data.txt)
 * and hands each entry to the Host, which stores it in the stand-in providers.
 *
 *   contact | NAME | NUMBER | TYPE          TYPE: mobile, home, work, other or a label of its own
 *   call    | in, out or missed | WHEN | NUMBER | SECONDS    (SECONDS may be left out: 0)
 *   sms     | in or out | WHEN | NUMBER | BODY               (BODY: the rest of the line)
 *   traffic | mobile or total | RX | TX   the device's byte counters since boot
 *   app     | PACKAGE | RX | TX [| system]     bytes its uid received and sent (per-uid traffic)
 *   WHEN:   now | -N m | -N h | DAY HH:MM[:SS]   with DAY: today | -N d | YYYY-MM-DD
 */
package nitro.phonestats.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony.TextBasedSmsColumns;

import org.robolectric.shadows.ShadowTrafficStats;

final class PhoneData {

	private static final Pattern AGO = Pattern.compile("-(\\d+)\\s*([mh])");
	private static final Pattern DAY_TIME = Pattern
			.compile("(today|-(\\d+)\\s*d|(\\d{4})-(\\d\\d)-(\\d\\d))\\s+(\\d\\d?):(\\d\\d)(?::(\\d\\d))?");

	private PhoneData() {
	}

	/**
	 * Reads every entry of the file into the host; relative times count from now (ms).
	 * 
	 * @throws IllegalArgumentException naming the line of an entry it cannot read
	 */
	static void read(BufferedReader in, Host host, long now) throws IOException {
		String line;
		int number = 0;
		while ((line = in.readLine()) != null) {
			number++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			try {
				entry(line, host, now);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("phone data, line " + number + ": "
						+ e.getMessage() + "\n  " + line, e);
			}
		}
	}

	private static void entry(String line, Host host, long now) {
		String[] f = line.split("\\|", 5);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i].trim();
		}
		String kind = f[0].toLowerCase();
		if (kind.equals("contact")) {
			fields(f, 4);
			int type = phoneType(f[3]);
			host.addContact(f[1], f[2], type, type == Phone.TYPE_CUSTOM ? f[3] : null);
		} else if (kind.equals("call")) {
			fields(f, 4);
			int seconds = f.length > 4 && f[4].length() > 0 ? Integer.parseInt(f[4]) : 0;
			host.addCall(callType(f[1]), time(f[2], now), f[3], seconds);
		} else if (kind.equals("sms")) {
			fields(f, 5);
			host.addSms(smsBox(f[1]), time(f[2], now), f[3], f[4]);
		} else if (kind.equals("traffic")) {
			fields(f, 4);
			traffic(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]));
		} else if (kind.equals("app")) {
			fields(f, 4);
			host.addApp(f[1], f.length > 4 && f[4].equalsIgnoreCase("system"),
					Long.parseLong(f[2]), Long.parseLong(f[3]));
		} else {
			throw new IllegalArgumentException("unknown entry \"" + f[0]
					+ "\" (contact, call, sms, traffic or app)");
		}
	}

	private static void fields(String[] f, int count) {
		if (f.length < count) {
			throw new IllegalArgumentException(f[0] + " needs " + count + " fields, found "
					+ f.length);
		}
	}

	/** Sets the device's counters (Robolectric's TrafficStats stand-in) of mobile or all data. */
	private static void traffic(String counters, int rx, int tx) {
		String w = counters.toLowerCase();
		if (w.equals("mobile")) {
			ShadowTrafficStats.setMobileRxBytes(rx);
			ShadowTrafficStats.setMobileTxBytes(tx);
		} else if (w.equals("total")) {
			ShadowTrafficStats.setTotalRxBytes(rx);
			ShadowTrafficStats.setTotalTxBytes(tx);
		} else {
			throw new IllegalArgumentException("traffic counters \"" + counters
					+ "\" (mobile or total)");
		}
	}

	/**
	 * Only these three call types can be named; voicemail, rejected and blocked calls, which a
	 * phone's call log also holds, cannot be written in the file.
	 */
	private static int callType(String word) {
		String w = word.toLowerCase();
		if (w.equals("in")) {
			return CallLog.Calls.INCOMING_TYPE;
		} else if (w.equals("out")) {
			return CallLog.Calls.OUTGOING_TYPE;
		} else if (w.equals("missed")) {
			return CallLog.Calls.MISSED_TYPE;
		}
		throw new IllegalArgumentException("call type \"" + word + "\" (in, out or missed)");
	}

	/**
	 * Only inbox and sent can be named; draft, outbox, failed and queued messages, which a phone
	 * also keeps, must be inserted through the provider.
	 */
	private static int smsBox(String word) {
		String w = word.toLowerCase();
		if (w.equals("in")) {
			return TextBasedSmsColumns.MESSAGE_TYPE_INBOX;
		} else if (w.equals("out")) {
			return TextBasedSmsColumns.MESSAGE_TYPE_SENT;
		}
		throw new IllegalArgumentException("sms direction \"" + word + "\" (in or out)");
	}

	private static int phoneType(String word) {
		String w = word.toLowerCase();
		if (w.equals("mobile")) {
			return Phone.TYPE_MOBILE;
		} else if (w.equals("home")) {
			return Phone.TYPE_HOME;
		} else if (w.equals("work")) {
			return Phone.TYPE_WORK;
		} else if (w.equals("other")) {
			return Phone.TYPE_OTHER;
		}
		// Any other word, even a type Android names, such as "Fax" or "pager", becomes TYPE_CUSTOM
		// with that word as its label.
		return Phone.TYPE_CUSTOM;
	}

	/**
	 * The time (ms) a WHEN field names, in the default time zone, relative ones counted from now.
	 */
	static long time(String when, long now) {
		String w = when.toLowerCase();
		if (w.equals("now")) {
			return now;
		}
		Matcher m = AGO.matcher(w);
		if (m.matches()) {
			long unit = m.group(2).equals("m") ? 60000L : 3600000L;
			return now - Long.parseLong(m.group(1)) * unit;
		}
		m = DAY_TIME.matcher(w);
		if (!m.matches()) {
			throw new IllegalArgumentException("time \"" + when
					+ "\" (now, -N m, -N h, today HH:MM, -N d HH:MM or YYYY-MM-DD HH:MM)");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		if (m.group(2) != null) {
			cal.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(m.group(2)));
		} else if (m.group(3) != null) {
			cal.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) - 1,
					Integer.parseInt(m.group(5)));
		}
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(6)));
		cal.set(Calendar.MINUTE, Integer.parseInt(m.group(7)));
		cal.set(Calendar.SECOND, m.group(8) != null ? Integer.parseInt(m.group(8)) : 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
