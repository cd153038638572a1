/*
 * Shared static helpers. They round call durations to the billing increment chosen in the
 * preferences and compute billing-period dates from the configured month-start day and day counts.
 * They also normalise phone numbers and match wildcard patterns against a cached list of contact
 * numbers, pick the SMS split length, format byte counts and restart the app by alarm. The only
 * shared state is the contact-number cache, filled on the first search, and the refresh gap, set
 * in a static initializer. Cached numbers are stored as cleanupNumber returns them, so search
 * patterns must match that form.
 */
package nitro.phonestats.core.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nitro.phonestats.core.wrapper.ContactsWrapper;
import nitro.phonestats.settings.core.Settings;

/**
 * Utility functions
 */
public class StatsUtils extends NitroUtils {

	/**
	 * Every contact number after cleanupNumber. It is filled only while null and never reset, so
	 * later contact changes or a changed country-code setting have no effect until the process
	 * restarts.
	 */
	private static List<String> numbers;

	private static final String PACKAGE_NAME = "nitro.phonestats";

	/**
	 * Units in steps of 1024; formatDataNumber never goes past the last entry.
	 */
	private static final String[] BYTE_SCALES = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Minimum refresh gap in seconds used by needsUpdate.
	 */
	private static int REFRESH_GAP_TIME  = 500;
	// shorter refresh gap in debug builds
	static {
		if(NitroUtils.isDebug())
			REFRESH_GAP_TIME = 3;	
	}
	/**
	 * Maps the stored preference string "1" to "13" to a mode; the default "1" gives _60_10. Any
	 * other value returns null, which calcTiming treats like an unknown mode and bills as 0.
	 */
	public static TimingMode getTimingMode(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String pref = sp.getString("pref_billing_increment", "1");
																			 
		if (pref.compareTo("1") == 0) {
			return TimingMode._60_10;
		} else if (pref.compareTo("2") == 0) {
			return TimingMode._60_1;
		} else if (pref.compareTo("3") == 0) {
			return TimingMode._1_1;
		} else if (pref.compareTo("4") == 0) {
			return TimingMode._60_60;
		} else if (pref.compareTo("5") == 0) {
			return TimingMode._60_30;
		} else if (pref.compareTo("6") == 0) {
			return TimingMode._10_10;
		} else if (pref.compareTo("7") == 0) {
			return TimingMode._30_1;
		} else if (pref.compareTo("8") == 0) {
			return TimingMode._30_6;
		} else if (pref.compareTo("9") == 0) {
			return TimingMode._30_10;
		} else if (pref.compareTo("10") == 0) {
			return TimingMode._30_30;
		} else if (pref.compareTo("11") == 0) {
			return TimingMode._45_1;
		} else if (pref.compareTo("12") == 0) {
			return TimingMode._60_15;
		} else if (pref.compareTo("13") == 0) {
			return TimingMode._3600_3600;
		}

		return null;
	}

	/**
	 * The calculation for correct transferred time
	 * 
	 * @param mode
	 *            billing increment mode
	 * @param duration
	 *            seconds for transfer
	 * @return billed seconds
	 */
	public static final int calcTiming(TimingMode mode, int duration) {

		// Each mode is named first-block_step in seconds: a call gets the full first block, then
		// the rest is rounded up to whole steps.
		Integer calcTime = 0;
		if (mode == TimingMode._60_10) {
			// Only exactly 0 is free; a negative duration still gets the full first minute.
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 60; // first minute is normal
							// calc
			duration -= 60; // minus one minute for
							// counting the remaining
							// 10sec intervalls
			if (duration > 0) {
				// Example: 75 s gives 60 + ceil(15/10)*10 = 80; 20 s gives 60.
				calcTime += (int) Math.ceil(duration / 10.0) * 10; // started intervals count as whole ones
			}
			duration = calcTime;
		} else if (mode == TimingMode._1_1) {
			// Returned unchanged, including zero and negative values.
			return duration;
		} else if (mode == TimingMode._60_1) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 60; // first minute is normal
							// calc
			duration -= 60;
			if (duration > 0) {
				calcTime += duration;
			}
			duration = calcTime;
		} else if (mode == TimingMode._60_60) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 60; // first minute is normal
							// calc
			duration -= 60; // minus one minute for
							// counting the remaining
							// 60sec intervalls
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 60.0) * 60;
			}
			duration = calcTime;
		} else if (mode == TimingMode._60_30) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 60; // first minute is normal
			duration -= 60; // minus one minute for counting the remaining 30sec
							 
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 30.0) * 30;
			}
			duration = calcTime;
		} else if (mode == TimingMode._10_10) {
			// No first block and no early return: 0 or less gives 0, and 11 s gives 20.
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 10.0) * 10;
			}
			duration = calcTime;
		} else if (mode == TimingMode._30_1) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 30; // first 30 seconds are normal
			duration -= 30;
			if (duration > 0) {
				calcTime += duration;
			}
			duration = calcTime;
		} else if (mode == TimingMode._30_6) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 30; // first 30 seconds are normal
			duration -= 30;
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 6.0) * 6;
			}
			duration = calcTime;
		} else if (mode == TimingMode._30_10) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 30; // first 30 seconds are normal
			duration -= 30;
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 10.0) * 10;
			}
			duration = calcTime;
		} else if (mode == TimingMode._30_30) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 30; // first 30 seconds are normal
			duration -= 30;
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 30.0) * 30;
			}
			duration = calcTime;
		} else if (mode == TimingMode._45_1) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 45;
			duration -= 45;
			if (duration > 0) {
				calcTime += duration;
			}
			duration = calcTime;
		} else if (mode == TimingMode._60_15) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 60;
			duration -= 60;
			if (duration > 0) {
				calcTime += (int) Math.ceil(duration / 15.0) * 15;
			}
			duration = calcTime;
		} else if (mode == TimingMode._3600_3600) {
			if (duration == 0) {
				return 0; // free of charge!
			}
			calcTime = 3600;
			duration -= 3600;
			if (duration > 0) {
				// Example: 3601 s gives 3600 + ceil(1/3600)*3600 = 7200.
				calcTime += (int) Math.ceil(duration / 3600.0) * 3600;
			}
			duration = calcTime;
		}
		// an unknown mode yields 0
		duration = calcTime;
		return duration;
	}

	/**
	 * Ignores ctx and the stored preference; it always bills in _60_10 mode.
	 */
	public static final int calcTiming(Context ctx, int duration) {
		return calcTiming(TimingMode._60_10, duration);
	}

	public static Date calcBillMonthBeginning(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx);

		Calendar cal = Calendar.getInstance();

		int monthBeginningDay = 1;
		try {
			monthBeginningDay = Settings.getMonthBeginning(ctx);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		int monthBeginningMonth;
		int yearshift = 0;
		// If the start day is still ahead this month, the period began last month. Month values
		// are Calendar's zero-based ones, and the lenient calendar rolls out-of-range values over.
		// In January, -1 becomes December of last year. In February, 12 with the year shift
		// becomes January of this year.
		if (monthBeginningDay > cal.get(Calendar.DAY_OF_MONTH)) {
			if (cal.get(Calendar.MONTH) == Calendar.FEBRUARY) {
				// month 12 of the previous year rolls over to January
				monthBeginningMonth = 12;
				yearshift = -1;
			} else {
				monthBeginningMonth = cal.get(Calendar.MONTH) - 1;
			}
		} else {
			monthBeginningMonth = cal.get(Calendar.MONTH);
		}

		// cal2 starts at the current instant; hours, minutes and seconds are zeroed below, but
		// milliseconds keep their current value. A start day past the month's end rolls into the
		// next month.
		Calendar cal2 = new GregorianCalendar();
		cal2.set(cal.get(Calendar.YEAR) + yearshift, monthBeginningMonth,
				monthBeginningDay);

		Date monthBeginning = cal2.getTime();

		monthBeginning.setHours(0);
		monthBeginning.setMinutes(0);
		monthBeginning.setSeconds(0);

		return monthBeginning;
	}

	/**
	 * Calendar.add clamps the day, so 31 January plus one month lands on the last day of February.
	 */
	public static Date incrMonth(Date monthBeginning) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(monthBeginning);

		cal.add(Calendar.MONTH, 1);

		debug(cal.getTime().toLocaleString());

		return cal.getTime();
	}

	/**
	 * Writes into the two Date objects the caller passes, so both must be non-null. The period
	 * begins monthOffset months from the current bill start and ends one month later, on the
	 * configured start day. Example: a March start (month 2) with offset -3 gives -1, which maps
	 * to 11 with year -1, so the period runs from December of last year to January of this year.
	 */
	public static void calcPeriodDates(Context ctx, Date periodBeginning,
			Date periodEnd, int monthOffset) {
		Date actualMonthBeginning = calcBillMonthBeginning(ctx);

		Calendar cal = Calendar.getInstance();
		cal.setTime(actualMonthBeginning);

		int monthBeginningDay = 1;
		try {
			monthBeginningDay = Settings.getMonthBeginning(ctx);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		int resultingBeginMonth;
		int actualMonth = cal.get(Calendar.MONTH);

		int yearshift_beginning = 0;
		resultingBeginMonth = actualMonth + monthOffset;
		if (resultingBeginMonth < 1) {
			resultingBeginMonth = 12
					- Math.abs(resultingBeginMonth);
			yearshift_beginning = -1;
		}

		int resultingEndMonth = actualMonth + monthOffset + 1;
		int yearshift_end = 0;
		if (resultingEndMonth < 1) {
			resultingEndMonth = 12 - Math.abs(resultingEndMonth);
			yearshift_end = -1;
		}

		Calendar cal2 = new GregorianCalendar();
		cal2.set(cal.get(Calendar.YEAR) + yearshift_beginning,
				resultingBeginMonth, monthBeginningDay);
		periodBeginning.setTime(cal2.getTime().getTime());

		Calendar cal3 = new GregorianCalendar();
		cal3.set(cal.get(Calendar.YEAR) + yearshift_end, resultingEndMonth,
				monthBeginningDay);
		periodEnd.setTime(cal3.getTime().getTime());

		periodBeginning.setHours(0);
		periodBeginning.setMinutes(0);
		periodBeginning.setSeconds(0);

		periodEnd.setHours(0);
		periodEnd.setMinutes(0);
		periodEnd.setSeconds(0);

	}

	/**
	 * Rounds partial days up: 1.2 days ahead gives 2. A target less than a day in the past gives
	 * 0, since ceil of a small negative value is zero.
	 */
	public static long daysTill(Date day) {

		long diff = day.getTime() - System.currentTimeMillis();
		debug("daysTill: " + diff / (1000.0 * 60 * 60 * 24));
		return (long) Math.ceil(diff / (1000.0 * 60 * 60 * 24));
	}

	/**
	 * Same rounding as daysTill, measured from start to end.
	 */
	public static long daysBetween(Date start, Date end) {
		long diff = end.getTime() - start.getTime();
		return (long) Math.ceil(diff / (1000.0 * 60 * 60 * 24));
	}

	/**
	 * Mirror of daysTill: whole days elapsed since day, with a partial day counting as a full day.
	 */
	public static long daysFrom(Date day) {
		long diff = System.currentTimeMillis() - day.getTime();
		debug("daysFrom: " + diff / (1000.0 * 60 * 60 * 24));
		return (long) Math.ceil(diff / (1000.0 * 60 * 60 * 24));
	}

	public static String findContactByNumber(Context ctx, String number) {
		Map<String, String> info = ContactsWrapper.getContactDetails(number, ctx);
		// Falls back to the number itself when no details are found. If the details have no "name"
		// entry, the result is null.
		return (info != null) ? info.get("name") : number;
	}

	@Deprecated
	public static int smsLengthToCount(int chars) {
		// 160 characters per message: 161 gives 2, and 0 still gives 1.
		return (chars <= 160) ? 1 : (int) Math.ceil(chars / 160D);
	}

	private static String replaceAlternativeSymbolWithStar(String numberPattern) {
		// Literal '*' is turned into a space first, so only '@' becomes the wildcard: "+49@"
		// becomes "+49*".
		String pattern = numberPattern.replace('*', ' ');
		pattern = pattern.replace('@', '*');
		return pattern;
	}

	/**
	 * Example with prefix "+49": "0301234" becomes "+49301234", "0049301234" becomes "+49301234",
	 * and "+…" or empty input is returned unchanged.
	 */
	public static String correctNationalPrefix(String number, String prefix) {
		boolean startsWithPlus = (number.length() > 0 && number.charAt(0) == '+');
		boolean startsWithStandartVAZ = (number.startsWith("00"));
		boolean startsWithZero = (number.length() > 0 && number.charAt(0) == '0');

		if (!startsWithPlus && !startsWithStandartVAZ && startsWithZero) {
			number = prefix + number.substring(1, number.length());
		} else if (startsWithStandartVAZ) {
			number = "+" + number.substring(2, number.length());
		}

		return number;
	}

	public static String cleanupNumber(String number,
			boolean countryCodeCorrection, int countryCode) {
		int lenght = number.length();
		StringBuffer buffer = new StringBuffer(lenght);
		// A two-character value starting with '-' is kept exactly as given; everything else loses
		// spaces, slashes, dashes, dots and brackets, so "(030) 12-34" becomes "0301234".
		if (number.startsWith("-") && number.length() == 2) {
			buffer.append(number);
		} else {

			int c = 0;
			for (int i = 0; i < lenght; i++) {
				char ch = number.charAt(i);
				if (ch != ' ' && ch != '/'
						&& ch != '-' && ch != '.' && ch != '('
						&& ch != ')') {
					buffer.append(ch);
					c++;
				}
			}
		}
		buffer.trimToSize();
		

		return (countryCodeCorrection) ? StatsUtils.correctNationalPrefix(
				buffer.toString(), "+" + countryCode) : buffer.toString();
	}

	/**
	 * Only shows a debug toast with the requested refresh code.
	 */
	public static void refreshExtendedLog(Context ctx, int refreshWhat) {
		longDebugToast(ctx, "REFRESH " + refreshWhat);
	}

	public static List<String> searchMatchingNumbers(String numberPattern,
			Context context) {
		loadCleanedContacts(context);
		ArrayList<String> matches = new ArrayList<String>();

		Pattern p = numberPatternToRegExpPattern(numberPattern, context);
		for (String s : numbers) {
			// matches() requires the whole number to fit the pattern, and duplicate contact
			// numbers are returned once per occurrence.
			if (p.matcher(s).matches()) {
				matches.add(s);
			}
		}
		return matches;
	}

	public static Pattern numberPatternToRegExpPattern(String numberPattern,
			Context context) {
		String regExPattern = (Settings.useAlternativePatttern(context)) ? StatsUtils
				.replaceAlternativeSymbolWithStar(numberPattern)
				: numberPattern;

		// Only '+' is escaped and '*' becomes ".*"; other regex characters keep their regex
		// meaning. "+4930*" becomes "\+4930.*", and invalid syntax makes Pattern.compile throw.
		return Pattern.compile(regExPattern.replace("+", "\\+").replace("*", ".*"));
	}

	private static void loadCleanedContacts(Context ctx) {
		// Settings are read on every call but used only when the cache is first filled.
		boolean useCCC = Settings.useCountryCodeCorrection(ctx);
		
		int ccc = Settings.getCountryCode(ctx);

		if (numbers == null) {
			List<String> temp = ContactsWrapper.getAllNumbers(ctx);
			numbers = new ArrayList<String>();
			for (String s : temp) {
				numbers.add(cleanupNumber(s, useCCC, ccc));
			}
		}

	}

	/**
	 * Converts a wildcard string to an anchored regular expression.
	 * <ul>
	 * <li>converts asterisk (*) to ".*"
	 * <li>converts question mark (?) to "."
	 * <li>escapes special regexp characters
	 * </ul>
	 */
	public final static String wildcardToRegex(String wildcard) {
		// Anchors the whole string with ^ and $: "a?.txt*" becomes "^a.\.txt.*$".
		StringBuffer s = new StringBuffer(wildcard.length());
		s.append('^');
		for (int i = 0, is = wildcard.length(); i < is; i++) {
			char c = wildcard.charAt(i);
			switch (c) {
			case '*':
				s.append(".*");
				break;
			case '?':
				s.append(".");
				break;
			// escape special regexp-characters
			case '(':
			case ')':
			case '[':
			case ']':
			case '$':
			case '^':
			case '.':
			case '+':
			case '{':
			case '}':
			case '|':
			case '\\':
				s.append("\\");
				s.append(c);
				break;
			default:
				s.append(c);
				break;
			}
		}
		s.append('$');
		return (s.toString());
	}

	public static String getPackageName() {
		return PACKAGE_NAME;
	}

	/**
	 * Forces the app locale to English (keeping the country) if set in the
	 * settings.
	 */
	public static void checkEnglishForce(Context ctx) {
		// Locale.setDefault changes the default for the whole process, while updateConfiguration
		// changes only ctx's resources; the current default country is kept.
		if (Settings.forceEnglishLanguage(ctx)) {
			try {
				String languageToLoad = "en";
				log("Countrycode: " + Locale.getDefault().getCountry());
				Locale locale = new Locale(languageToLoad,
						Locale.getDefault().getCountry());
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				ctx.getResources().updateConfiguration(config,
						ctx.getResources().getDisplayMetrics());
			} catch (SecurityException e) {
				log("SecurityException: " + e.getMessage());
			}
		}
	}

	public static void checkServiceConnection(Context ctx) {
	}

	public static boolean needsUpdate(long lastUpdated) {
		// abs means a timestamp in the future also counts as stale. With the 500-second gap, an
		// update 600 seconds ago gives true.
		return Math.abs(lastUpdated - System.currentTimeMillis()) > REFRESH_GAP_TIME * 1000;
	}
	
	public static int getSmsSplitLength(Context ctx){
		int smsSplitLength = 0;
		boolean useMultiSMS = Settings.useMultiSMS(ctx);
		boolean useUniCodeSplit = Settings.useUnnicodeSMSSplit(ctx);
		
		// Gives 160 for plain splitting and 70 for unicode splitting; when multi-SMS is off the
		// result is 0 whatever the unicode setting says.
		if (useMultiSMS && !useUniCodeSplit) {
			smsSplitLength = 160;
		} else if (useMultiSMS && useUniCodeSplit) {
			smsSplitLength = 70;
		}
		
		return smsSplitLength;
	}
	
	public static void restartApp(boolean restartProcess,Activity activityToKill) {
		
		  Intent intent = new Intent(activityToKill.getApplicationContext(), Restarter.class);
		  // Request code 0 and flags 0 mean repeated calls get a matching PendingIntent for the
		  // same Restarter intent.
		  PendingIntent sender = PendingIntent.getBroadcast(activityToKill.getApplicationContext(), 0, intent, 0);
		  Calendar calendar = Calendar.getInstance();
		  calendar.setTimeInMillis(System.currentTimeMillis());
		  calendar.add(Calendar.SECOND, 2);
		  AlarmManager am = (AlarmManager) activityToKill.getSystemService(Context.ALARM_SERVICE);
		  // The alarm fires two seconds later even if the device sleeps. Setting it before finish
		  // or killProcess is what brings Main back afterwards.
		  am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		  if (restartProcess) {
		   activityToKill.finish();
		   android.os.Process.killProcess(android.os.Process.myPid());
		  } else {
		   activityToKill.finish();
		  }
	}
	
	public static String formatDataNumber(long bytes) {
		StringBuilder formatedData = new StringBuilder();
		int counter = 0;
		boolean negative = (bytes < 0);
		long abs = Math.abs(bytes);
		// Shifts by 10 bits while at least 1024 remains and truncates rather than rounds: 1023
		// gives "1023 B", 1536 gives "1 KB", and anything at least 1024 TB still shows in TB.
		while (counter < BYTE_SCALES.length - 1 && (abs >>> 10) > 0) {
			abs >>= 10;
			counter++;
		}
		if (negative)
			formatedData.append("-");
		formatedData.append(abs);

		formatedData.append(" " + BYTE_SCALES[counter]);
		return formatedData.toString();
	}

	/**
	 * The order of these constants differs from the preference numbers in getTimingMode ("13" maps
	 * to _3600_3600), so mode lookup must go by name, not by ordinal.
	 */
	public enum TimingMode {
		_60_10,
		_1_1,
		_60_1,
		_60_60,
		_60_30,
		_10_10,
		_30_1,
		_30_6,
		_30_10,
		_30_30,
		_45_1,
		_3600_3600,
		_60_15
	}
}
