/*
 * Reads the phone's call and SMS records from DataProvider content URIs, rebuilds the shared Stat
 * objects and an in-memory list of PhoneEvent entries, and can export that list as
 * semicolon-separated text. The analyze entry points hold dataLock while six passes run, one per
 * category. Each pass resets its stats and per-number maps, walks one cursor, decides per row
 * whether the event is billed, and appends a PhoneEvent. Each pass fills "all-time" stats from
 * every row and "month" stats only from rows strictly inside the given period. For premium users
 * the list is then sorted newest-first, and readers get copies taken under the same lock.
 */
package nitro.phonestats.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.NumberCountMap;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.AverageCountStat;
import nitro.phonestats.core.stat.CallCountStat;
import nitro.phonestats.core.stat.CallSecondsStat;
import nitro.phonestats.core.stat.SmsCountStat;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;

/**
 * Keeps the event list from the most recent analysis. Between runs it writes results into Stat
 * objects that the caller owns or that StatManager supplies.
 */
public class EventAnalyzer implements IEventAnalyzer {
	private ContentResolver resolver;
	private IStatManager manager;

	private final String lastAnalyzed = "0";
	private ExcludedNumbersManager excludedNumbersManager;

	/**
	 * Set by the no-argument analyze to the start of the billing month computed from settings.
	 */
	private Date monthBeginning;

	/**
	 * Rebuilt from scratch on every analyze call. Reads and writes go through dataLock so callers
	 * never see a half-filled list.
	 */
	private List<PhoneEvent> events;
	/**
	 * Guards events. Java monitors are reentrant, so sortEventList can lock again while analyze
	 * already holds the lock.
	 */
	private Object dataLock = new Object();
	private Context ctx;

	public EventAnalyzer(Context ctx) {
		super();
		this.ctx = ctx;
		// The stats map used by the no-argument analyze comes from this StatManager instance.
		this.manager = StatManager.getInstance(ctx);

		events = new ArrayList<PhoneEvent>();
		events.clear();

		// Supplies the exact-number and regex exclusion sets that the call and SMS passes use to
		// mark events as not billed.
		excludedNumbersManager = new ExcludedNumbersManager(ctx);
		resolver = ctx.getContentResolver();
	}

	@Override
	public void analyze(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		synchronized (dataLock) {
			NitroUtils.log("2", "analyze in EventAnalyzer");
			// Clearing first keeps a second run from duplicating the events of the first, since
			// every pass only appends.
			events.clear();

			// Analyze SMS
			analyzeIncomingSMS(stats, periodBeginning, periodEnd);
			analyzeOutgoingSMS(stats, periodBeginning, periodEnd);

			// Analyze Calls
			analyzeIncomingCalls(stats, periodBeginning, periodEnd);
			analyzeOutgoingCalls(stats, periodBeginning, periodEnd);
			analyzeFailedCalls(stats, periodBeginning, periodEnd);
			analyzeMissedCalls(stats, periodBeginning, periodEnd);

			// sort the event list only if pro
			if (NitroUtils.isPremium(ctx, null))
				sortEventList();

		}
	}

	@Override
	public void analyze() // initalize time and date ranges
	{
		// Both this field and the period start below come from the same bill-month calculation,
		// and the period ends at the current time.
		monthBeginning = StatsUtils.calcBillMonthBeginning(this.ctx);
		analyze(manager.getStats(), StatsUtils.calcBillMonthBeginning(this.ctx), new Date());
	}

	/**
	 * Orders events newest first by swapping the operands of Date.compareTo. For example, an event
	 * at 10:00 sorts before one at 09:00 on the same day.
	 */
	private void sortEventList() {
		synchronized (dataLock) {
			if (events.size() > 0) {
				Collections.sort(events, new Comparator<PhoneEvent>() {
					@Override
					public int compare(PhoneEvent object1, PhoneEvent object2) {
						return object2.datetime.compareTo(object1.datetime);
					}
				});
			}
		}
	}

	/**
	 * Missed calls are only counted and never billed, so this pass reads no exclusion lists and
	 * creates the CallEvent with a null timing mode.
	 */
	private void analyzeMissedCalls(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		// The cursor is closed only after a normal loop. An exception inside the loop skips the
		// close.
		Cursor c = resolver.query(DataProvider.CONTENT_URI_CALLS_MISSED, null, null, null, null);
		int timeCol = c.getColumnIndex("time");
		int numberCol = c.getColumnIndex("number");
		int lengthCol = c.getColumnIndex("length");

		NitroUtils.debug("found " + c.getCount() + " missed calls");

		NumberCountMap map_missed_calls_month = stats.get(StatKeys.CALLS_MISSED_MONTH).getTopSubStats();
		NumberCountMap map_missed_calls = stats.get(StatKeys.CALLS_MISSED).getTopSubStats();

		// The maps and counters are reused objects from the stats map, so they must be emptied
		// before this run adds to them.
		map_missed_calls_month.clear();
		map_missed_calls.clear();

		CallCountStat missedCalls = (CallCountStat) stats.get(StatKeys.CALLS_MISSED);
		CallCountStat missedCallsMonth = (CallCountStat) stats.get(StatKeys.CALLS_MISSED_MONTH);

		missedCalls.reset();
		missedCallsMonth.reset();

		if (c.moveToFirst()) {
			do {
				String number = c.getString(numberCol);
				Date date = new Date(c.getLong(timeCol));

				missedCalls.increment();
				// Each call adds 1 under its number in the per-number map, for all events
				// regardless of date.
				map_missed_calls.put(number, 1l);

				PhoneEvent.CallEvent eventInfos = new PhoneEvent.CallEvent(null);
				eventInfos.action = PhoneEvent.CallEvent.CallAction.MISSED_CALL;
				eventInfos.number = number;
				eventInfos.duration = c.getInt(lengthCol);
				eventInfos.datetime = date;
				events.add(eventInfos);

				// Both bounds are strict, so a call stamped exactly at periodBeginning is left out
				// of the month stats but still appears in the all-time stats and the event list.
				if (date.after(periodBeginning) && date.before(periodEnd)) {
					missedCallsMonth.increment();
					map_missed_calls_month.put(number, 1l);
				}

			} while (c.moveToNext());
		}

		c.close();
	}

	/**
	 * Mirrors analyzeMissedCalls but reads the failed-calls URI and tags events FAILED_CALL. These
	 * events are never billed either.
	 */
	private void analyzeFailedCalls(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		Cursor c = resolver.query(DataProvider.CONTENT_URI_CALLS_FAILED, null, null, null, null);
		int timeCol = c.getColumnIndex("time");
		int numberCol = c.getColumnIndex("number");
		int lengthCol = c.getColumnIndex("length");

		NitroUtils.debug("found " + c.getCount() + " new failed calls");

		NumberCountMap map_failed_calls_month = stats.get(StatKeys.CALLS_FAILED_MONTH).getTopSubStats();
		NumberCountMap map_failed_calls = stats.get(StatKeys.CALLS_FAILED).getTopSubStats();

		map_failed_calls_month.clear();
		map_failed_calls.clear();

		CallCountStat failedCalls = (CallCountStat) stats.get(StatKeys.CALLS_FAILED);
		CallCountStat failedCallsMonth = (CallCountStat) stats.get(StatKeys.CALLS_FAILED_MONTH);

		failedCalls.reset();
		failedCallsMonth.reset();

		if (c.moveToFirst()) {
			do {
				String number = c.getString(numberCol);
				Date date = new Date(c.getLong(timeCol));

				failedCalls.increment();
				map_failed_calls.put(number, 1l);

				PhoneEvent.CallEvent eventInfos = new PhoneEvent.CallEvent(null);
				eventInfos.action = PhoneEvent.CallEvent.CallAction.FAILED_CALL;
				eventInfos.number = number;
				eventInfos.duration = c.getInt(lengthCol);
				eventInfos.datetime = date;
				events.add(eventInfos);

				// The non-short-circuit & evaluates both comparisons, but for booleans the result
				// equals &&.
				if (date.after(periodBeginning) & date.before(periodEnd)) {
					failedCallsMonth.increment();
					map_failed_calls_month.put(number, 1l);
				}

			} while (c.moveToNext());
		}

		c.close();
	}

	/**
	 * Fills the outgoing-call second and count stats, both raw and billed, and the payed-seconds
	 * averages. The cursor is closed in the finally block even when a step throws.
	 */
	private void analyzeOutgoingCalls(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		Cursor c = null;
		try {
			/* Outgoing Calls */
			c = resolver.query(DataProvider.CONTENT_URI_CALLS_OUTGOING, null, null, null, null);

			// Exact numbers are compared with Set.contains. Patterns go through matchPatternSet,
			// which needs the whole number to match.
			Set<String> freenumsSimple = excludedNumbersManager.getSimpleExcludedNumbersCalls();
			Set<Pattern> freepatterns = excludedNumbersManager.getExcludePatternsCallsRegXp();
			Set<ExcludedTimesManager.ExcludedTime> freetimes = new ExcludedTimesManager(ctx).getExcludedTimes();

			// Passed into each CallEvent, where getBilledDuration uses it to turn raw seconds into
			// billed seconds.
			StatsUtils.TimingMode timingMode = StatsUtils.getTimingMode(ctx);

			int lengthCol = c.getColumnIndex("length");
			int timeCol = c.getColumnIndex("time");
			int numberCol = c.getColumnIndex("number");

			NitroUtils.log("found " + c.getCount() + " outgoing calls");

			Date today = new Date();
			// Starts at the current time and moves back to the oldest call seen, so with no calls
			// the span stays 0 days.
			Date earliestDate = (Date) today.clone();

			NumberCountMap map_outgoing_seconds = stats.get(StatKeys.OUTGOING_SEC).getTopSubStats();
			NumberCountMap map_outgoing_seconds_month = stats.get(StatKeys.OUTGOING_SEC_MONTH).getTopSubStats();

			NumberCountMap map_outgoing_seconds_payed = stats.get(StatKeys.OUTGOING_SEC_PAYED).getTopSubStats();
			NumberCountMap map_outgoing_seconds_month_payed = stats.get(StatKeys.OUTGOING_SEC_PAYED_MONTH)
					.getTopSubStats();

			NumberCountMap map_outgoing_calls = stats.get(StatKeys.OUTGOING_CALLS).getTopSubStats();
			NumberCountMap map_outgoing_calls_month = stats.get(StatKeys.OUTGOING_CALLS_MONTH).getTopSubStats();

			map_outgoing_seconds.clear();
			map_outgoing_seconds_month.clear();

			map_outgoing_seconds_payed.clear();
			map_outgoing_seconds_month_payed.clear();

			map_outgoing_calls.clear();
			map_outgoing_calls_month.clear();

			CallSecondsStat outgoingSecCounter = (CallSecondsStat) stats.get(StatKeys.OUTGOING_SEC);
			CallSecondsStat outgoingSecCounterPayed = (CallSecondsStat) stats.get(StatKeys.OUTGOING_SEC_PAYED);

			CallSecondsStat outgoingSecCounterMonth = (CallSecondsStat) stats.get(StatKeys.OUTGOING_SEC_MONTH);
			CallSecondsStat outgoingSecCounterMonthPayed = (CallSecondsStat) stats
					.get(StatKeys.OUTGOING_SEC_PAYED_MONTH);

			CallCountStat outgoingCalls = (CallCountStat) stats.get(StatKeys.OUTGOING_CALLS);
			CallCountStat outgoingCallsMonth = (CallCountStat) stats.get(StatKeys.OUTGOING_CALLS_MONTH);
			CallCountStat outgoingBilledCallsMonth = (CallCountStat) stats
					.get(StatKeys.OUTGOING_PAID_CALLS_MONTH);

			AverageCountStat averageSecOutgoingPayedMonth = (AverageCountStat) stats
					.get(StatKeys.OUTGOING_SEC_PAYED_MONTH_AVERAGE);
			AverageCountStat averageSecOutgoingPayedWeek = (AverageCountStat) stats
					.get(StatKeys.OUTGOING_SEC_PAYED_WEEK_AVERAGE);
			AverageCountStat outgoingCallsLengthAverage = (AverageCountStat) stats.get(StatKeys.OUTGOING_CALLS_LENGTH_AVERAGE);

			outgoingSecCounter.reset();
			outgoingSecCounterPayed.reset();
			outgoingSecCounterMonth.reset();
			outgoingSecCounterMonthPayed.reset();

			outgoingCalls.reset();
			outgoingCallsMonth.reset();
			outgoingBilledCallsMonth.reset();

			averageSecOutgoingPayedMonth.reset();
			averageSecOutgoingPayedWeek.reset();
			outgoingCallsLengthAverage.reset();

			if (c.moveToFirst()) {
				do {
					int duration = c.getInt(lengthCol);
					String number = c.getString(numberCol);
					Date date = new Date(c.getLong(timeCol));

					// Every call starts as billed. A matching excluded time frame wins first, and
					// only when no time frame matches are the number lists checked.
					boolean isBilled = true;

					// Reuses the shared calendar field. ExcludedTime.matches reads the call's
					// start from it, along with the duration.
					calendar.setTime(date);
					boolean timeMatch = false;
					for (ExcludedTimesManager.ExcludedTime time : freetimes)
						if (time.matches(calendar, duration)) {
							timeMatch = true;
							break;
						}

					if (timeMatch) { // time frame match
						isBilled = false;
					} else { // dont excluded due to timing
						if ((!freenumsSimple.isEmpty() && freenumsSimple.contains(number))
								|| (!freepatterns.isEmpty() && matchPatternSet(number, freepatterns)))
							isBilled = false;
					}

					PhoneEvent.CallEvent eventInfos = new PhoneEvent.CallEvent(timingMode);
					eventInfos.action = PhoneEvent.CallEvent.CallAction.OUTGOING_CALL;
					eventInfos.number = number;
					eventInfos.duration = duration;
					eventInfos.datetime = date;
					eventInfos.isBilled = isBilled;

					events.add(eventInfos);
					// The billed duration is read after isBilled is set, because getBilledDuration
					// may depend on it.
					int billedTime = eventInfos.getBilledDuration();

					eventInfos.isBilled = isBilled;

					/* add values to counter */
					outgoingSecCounter.addValue(duration);
					// The raw counter always gets the full duration, while the payed counter gets
					// the billed seconds from the event, so a call matched by an exclusion can add
					// seconds to one and not the other.
					outgoingSecCounterPayed.addValue(billedTime);
					outgoingCalls.increment();

					// add information to maps
					map_outgoing_seconds_payed.put(number, Long.valueOf(billedTime));
					map_outgoing_seconds.put(number, Long.valueOf(duration));
					map_outgoing_calls.put(number, 1l);

					// Only calls with a positive billed duration enter the length average, so
					// zero-length or excluded calls do not pull it down.
					if (billedTime > 0) {
						outgoingCallsLengthAverage.addEntry(billedTime);
					}

					// check the date of the first found log entry
					if (date.before(earliestDate))
						earliestDate = date;

					if (date.after(periodBeginning) && date.before(periodEnd)) {
						/* Counter */
						outgoingSecCounterMonth.addValue(duration);
						outgoingSecCounterMonthPayed.addValue(billedTime);
						outgoingCallsMonth.increment();

						// The month call count includes every call in the period, while this
						// counter counts only billed ones.
						if (isBilled)
							outgoingBilledCallsMonth.increment();

						/* Maps */
						map_outgoing_seconds_month_payed.put(number, Long.valueOf(billedTime));
						map_outgoing_seconds_month.put(number, Long.valueOf(duration));
						map_outgoing_calls_month.put(number, 1l);
					}

				} while (c.moveToNext());

				// Whole days between the oldest call and now, truncated by integer division. For
				// example, an oldest call 45.7 days ago gives 45.
				int timespanDays = (int) ((today.getTime() - earliestDate.getTime()) / 1000L / 60L / 60L / 24L);

				// add the correct average threshold
				averageSecOutgoingPayedMonth.setValue(new Long((int) (outgoingSecCounterPayed.getValue() / (timespanDays / 30.0))));
				averageSecOutgoingPayedWeek.setValue(new Long((int) (outgoingSecCounterPayed.getValue() / (timespanDays / 7.0))));

				// add the value
				averageSecOutgoingPayedMonth.setValue(outgoingSecCounterPayed.getValue());
				averageSecOutgoingPayedWeek.setValue(outgoingSecCounterPayed.getValue());

				// add the correct timespan available for monthly and weekly
				// averages
				averageSecOutgoingPayedMonth.setDivider(timespanDays / 30.0);
				averageSecOutgoingPayedWeek.setDivider(timespanDays / 7.0);
			}
			
		} finally {
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Same billing logic as outgoing calls: an excluded time frame first, then exact numbers and
	 * patterns. It fills incoming-second and count stats, all-time and for the period, but
	 * computes no averages.
	 */
	private void analyzeIncomingCalls(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		/* Incoming Calls */
		Cursor c = resolver.query(DataProvider.CONTENT_URI_CALLS_INCOMING, null, null, null, null);
		int lengthCol = c.getColumnIndex("length");
		int timeCol = c.getColumnIndex("time");
		int numberCol = c.getColumnIndex("number");

		NitroUtils.debug("found " + c.getCount() + " incoming calls");

		Set<String> freenumsSimple = excludedNumbersManager.getSimpleExcludedNumbersCalls();
		Set<Pattern> freepatterns = excludedNumbersManager.getExcludePatternsCallsRegXp();
		Set<ExcludedTimesManager.ExcludedTime> freetimes = new ExcludedTimesManager(ctx).getExcludedTimes();

		StatsUtils.TimingMode timingMode = StatsUtils.getTimingMode(ctx);

		NumberCountMap map_incoming_seconds = stats.get(StatKeys.INCOMING_SEC).getTopSubStats();
		NumberCountMap map_incoming_seconds_month = stats.get(StatKeys.INCOMING_SEC_MONTH).getTopSubStats();

		NumberCountMap map_incoming_seconds_payed = stats.get(StatKeys.INCOMING_SEC_PAYED).getTopSubStats();
		NumberCountMap map_incoming_seconds_payed_month = stats.get(StatKeys.INCOMING_SEC_PAYED_MONTH).getTopSubStats();

		NumberCountMap map_incoming_calls = stats.get(StatKeys.INCOMING_CALLS).getTopSubStats();
		NumberCountMap map_incoming_calls_month = stats.get(StatKeys.INCOMING_CALLS_MONTH).getTopSubStats();

		map_incoming_seconds.clear();
		map_incoming_seconds_month.clear();

		map_incoming_seconds_payed.clear();
		map_incoming_seconds_payed_month.clear();

		map_incoming_calls.clear();
		map_incoming_calls_month.clear();

		CallSecondsStat ingoingSecCounter = (CallSecondsStat) stats.get(StatKeys.INCOMING_SEC);
		CallSecondsStat ingoingSecCounterPayed = (CallSecondsStat) stats.get(StatKeys.INCOMING_SEC_PAYED);
		CallSecondsStat ingoingSecCounterMonth = (CallSecondsStat) stats.get(StatKeys.INCOMING_SEC_MONTH);
		CallSecondsStat ingoingSecCounterMonthPayed = (CallSecondsStat) stats.get(StatKeys.INCOMING_SEC_PAYED_MONTH);

		CallCountStat ingoingCalls = (CallCountStat) stats.get(StatKeys.INCOMING_CALLS);
		CallCountStat ingoingCallsMonth = (CallCountStat) stats.get(StatKeys.INCOMING_CALLS_MONTH);
		CallCountStat ingoingPaidCallsMonth = (CallCountStat) stats.get(StatKeys.INCOMING_PAID_CALLS_MONTH);

		ingoingSecCounter.reset();
		ingoingSecCounterPayed.reset();
		ingoingSecCounterMonth.reset();
		ingoingSecCounterMonthPayed.reset();

		ingoingCalls.reset();
		ingoingCallsMonth.reset();
		ingoingPaidCallsMonth.reset();

		if (c.moveToFirst()) {
			do {
				int duration = c.getInt(lengthCol);
				String number = c.getString(numberCol);
				Date date = new Date(c.getLong(timeCol));
				boolean isBilled = true;

				calendar.setTime(date);
				boolean timeMatch = false;
				for (ExcludedTimesManager.ExcludedTime time : freetimes)
					if (time.matches(calendar, duration)) {
						timeMatch = true;
						break;
					}

				if (timeMatch) { // time frame match
					isBilled = false;
				} else { // dont excluded due to timing
					if ((!freenumsSimple.isEmpty() && freenumsSimple.contains(number))
							|| (!freepatterns.isEmpty() && matchPatternSet(number, freepatterns)))
						isBilled = false;
				}

				PhoneEvent.CallEvent eventInfos = new PhoneEvent.CallEvent(timingMode);
				eventInfos.action = PhoneEvent.CallEvent.CallAction.INCOMING_CALL;
				eventInfos.number = number;
				eventInfos.duration = duration;
				eventInfos.datetime = date;
				eventInfos.isBilled = isBilled;
				events.add(eventInfos);

				// Boxed here and unboxed again by addValue and Long.valueOf. The value is the same
				// billed seconds used for outgoing calls.
				Integer billedTime = eventInfos.getBilledDuration();

				ingoingSecCounter.addValue(duration);
				ingoingSecCounterPayed.addValue(billedTime);

				ingoingCalls.increment();

				map_incoming_seconds_payed.put(number, Long.valueOf(billedTime));
				map_incoming_seconds.put(number, Long.valueOf(duration));
				map_incoming_calls.put(number, 1l);

				if (date.after(periodBeginning) && date.before(periodEnd)) {
					ingoingSecCounterMonth.addValue(duration);
					ingoingSecCounterMonthPayed.addValue(billedTime);

					ingoingCallsMonth.increment();
					// Counts only the billed incoming calls in the period, next to the total count
					// above.
					if (isBilled)
						ingoingPaidCallsMonth.increment();

					/* Maps */
					map_incoming_seconds_payed_month.put(number, Long.valueOf(billedTime));
					map_incoming_seconds_month.put(number, Long.valueOf(duration));
					map_incoming_calls_month.put(number, 1l);
				}

			} while (c.moveToNext());
		}

		c.close();
	}

	/**
	 * Counts sent messages twice: as one message per row, and as billed message parts from
	 * getBilledMessages, which uses the configured split length. It also builds message averages
	 * over the span since the oldest sent SMS.
	 */
	private void analyzeOutgoingSMS(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		Cursor c = resolver.query(DataProvider.CONTENT_URI_SMS_OUTGOING, null, null, null, null);
		int lengthCol = c.getColumnIndex("length");
		int timeCol = c.getColumnIndex("time");
		int numberCol = c.getColumnIndex("number");

		// SMS passes use their own exclusion sets, separate from the call lists, and have no
		// time-frame exclusions.
		Set<String> freenumsSimple = excludedNumbersManager.getSimpleExcludedNumbersSMS();
		Set<Pattern> freepatterns = excludedNumbersManager.getExcludePatternsSMSRegXp();

		int smsSplitLength = StatsUtils.getSmsSplitLength(ctx);

		NitroUtils.debug("found " + c.getCount() + " outgoing SMS");

		Date today = new Date();
		Date earliestDate = (Date) today.clone();

		NumberCountMap map_sms_sent_paid = stats.get(StatKeys.SMS_SENT_PAID).getTopSubStats();
		NumberCountMap map_sms_sent_paid_month = stats.get(StatKeys.SMS_SENT_PAID_MONTH).getTopSubStats();

		NumberCountMap map_sms_sent = stats.get(StatKeys.SMS_SENT).getTopSubStats();
		NumberCountMap map_sms_sent_month = stats.get(StatKeys.SMS_SENT_MONTH).getTopSubStats();

		map_sms_sent_paid.clear();
		map_sms_sent_paid_month.clear();

		map_sms_sent.clear();
		map_sms_sent_month.clear();
		
		SmsCountStat smsCounterSent = (SmsCountStat) stats.get(StatKeys.SMS_SENT);
		SmsCountStat smsCounterSentMonth = (SmsCountStat) stats.get(StatKeys.SMS_SENT_MONTH);
		SmsCountStat smsCounterSentPaid = (SmsCountStat) stats.get(StatKeys.SMS_SENT_PAID);
		SmsCountStat smsCounterSentPaidMonth = (SmsCountStat) stats.get(StatKeys.SMS_SENT_PAID_MONTH);

		AverageCountStat averageSMSSentMonth = (AverageCountStat) stats.get(StatKeys.SMS_SENT_MONTH_AVERAGE);
		AverageCountStat averageSMSSentWeek = (AverageCountStat) stats.get(StatKeys.SMS_SENT_WEEK_AVERAGE);

		smsCounterSent.reset();
		smsCounterSentMonth.reset();
		smsCounterSentPaid.reset();
		smsCounterSentPaidMonth.reset();

		averageSMSSentMonth.reset();
		averageSMSSentWeek.reset();
		
		final AverageCountStat smsSentPaidAverageCharacters = (AverageCountStat) stats.get(StatKeys.SMS_SENT_PAID_AVERAGE_CHARACTERS);
		smsSentPaidAverageCharacters.reset();

		if (c.moveToFirst()) {
			do {
				boolean isBilled = true;

				String number = c.getString(numberCol);
				Date date = new Date(c.getLong(timeCol));

				if ((!freenumsSimple.isEmpty() && freenumsSimple.contains(number))
						|| (!freepatterns.isEmpty() && matchPatternSet(number, freepatterns)))
					isBilled = false;

				PhoneEvent.SmsEvent eventInfos = new PhoneEvent.SmsEvent(smsSplitLength);
				eventInfos.action = PhoneEvent.SmsEvent.SmsAction.OUTGOING_SMS;
				eventInfos.number = number;
				eventInfos.characters = c.getInt(lengthCol);
				eventInfos.datetime = date;
				eventInfos.isBilled = isBilled;
				events.add(eventInfos);

				// Number of billed message parts for this SMS. An excluded number gives whatever
				// getBilledMessages returns for an unbilled event.
				long addCount = eventInfos.getBilledMessages();

				// grouped
				map_sms_sent.put(number, 1l);
				map_sms_sent_paid.put(number, addCount);

				// counters
				smsCounterSent.addValue(1l);
				smsCounterSentPaid.addValue(addCount);

				// Only SMS with at least one billed part feed the average character count.
				if (addCount > 0) {
					smsSentPaidAverageCharacters.addEntry(eventInfos.characters);
				}

				if (date.before(earliestDate))
					earliestDate = date;

				if (date.after(periodBeginning) && date.before(periodEnd)) {
					// counter
					smsCounterSentMonth.addValue(1l);
					smsCounterSentPaidMonth.addValue(addCount);

					// grouped
					map_sms_sent_month.put(number, 1l);
					map_sms_sent_paid_month.put(number, addCount);

				}

			} while (c.moveToNext());
		}

		// With no rows, earliestDate is still now, so the span is 0 and both dividers are 0.0.
		// Otherwise 14 days gives dividers of about 0.47 and 2.0.
		int timespanDays = (int) ((today.getTime() - earliestDate.getTime()) / 1000L / 60L / 60L / 24L);
		// Both averages use the all-time count of sent messages, not the billed parts.
		averageSMSSentMonth.setValue(smsCounterSent.getValue());
		averageSMSSentMonth.setDivider(timespanDays / 30.0);
		averageSMSSentWeek.setValue(smsCounterSent.getValue());
		averageSMSSentWeek.setDivider(timespanDays / 7.0);
		c.close();
	}

	/**
	 * Incoming SMS are billed only when the incoming-billing setting is on, and then only when the
	 * sender is not excluded. Otherwise every row is recorded with zero billed effect from the
	 * exclusion check.
	 */
	private void analyzeIncomingSMS(Map<String, Stat<Long>> stats, Date periodBeginning, Date periodEnd) {
		Cursor c = resolver.query(DataProvider.CONTENT_URI_SMS_INCOMING, null, null, null, null);
		int lengthCol = c.getColumnIndex("length");
		int timeCol = c.getColumnIndex("time");
		int numberCol = c.getColumnIndex("number");

		Set<String> freenumsSimple = excludedNumbersManager.getSimpleExcludedNumbersSMS();
		Set<Pattern> freepatterns = excludedNumbersManager.getExcludePatternsSMSRegXp();

		int smsSplitLength = StatsUtils.getSmsSplitLength(ctx);

		// Read once per pass, so a settings change takes effect on the next analyze call.
		boolean billIncomingSMS = Settings.bilIncomingMessages(ctx);

		NitroUtils.debug("found " + c.getCount() + " incoming SMS");

		NumberCountMap map_sms_inbox = stats.get(StatKeys.SMS_INBOX).getTopSubStats();
		NumberCountMap map_sms_inbox_month = stats.get(StatKeys.SMS_INBIX_MONTH).getTopSubStats();

		NumberCountMap map_sms_inbox_paid = stats.get(StatKeys.SMS_INBOX_PAID).getTopSubStats();
		NumberCountMap map_sms_inbox_paid_month = stats.get(StatKeys.SMS_INBIX_PAID_MONTH).getTopSubStats();

		map_sms_inbox.clear();
		map_sms_inbox_month.clear();

		map_sms_inbox_paid.clear();
		map_sms_inbox_paid_month.clear();

		SmsCountStat smsCounterInbox = (SmsCountStat) stats.get(StatKeys.SMS_INBOX);
		SmsCountStat smsCounterInboxMonth = (SmsCountStat) stats.get(StatKeys.SMS_INBIX_MONTH);
		SmsCountStat smsCounterInboxPaid = (SmsCountStat) stats.get(StatKeys.SMS_INBOX_PAID);
		SmsCountStat smsCounterInboxPaidMonth = (SmsCountStat) stats.get(StatKeys.SMS_INBIX_PAID_MONTH);

		smsCounterInbox.reset();
		smsCounterInboxMonth.reset();
		smsCounterInboxPaid.reset();
		smsCounterInboxPaidMonth.reset();

		if (c.moveToFirst()) {
			do {
				String number = c.getString(numberCol);
				Date date = new Date(c.getLong(timeCol));
				boolean isBilled = false;

				// With the setting off, isBilled stays false and the exclusion lists are not
				// consulted.
				if (billIncomingSMS) {
					isBilled = true;

					if ((!freenumsSimple.isEmpty() && freenumsSimple.contains(number))
							|| (!freepatterns.isEmpty() && matchPatternSet(number, freepatterns)))
						isBilled = false;
				}

				PhoneEvent.SmsEvent eventInfos = new PhoneEvent.SmsEvent(smsSplitLength);
				eventInfos.action = PhoneEvent.SmsEvent.SmsAction.INCOMING_SMS;
				eventInfos.number = number;
				eventInfos.characters = c.getInt(lengthCol);
				eventInfos.datetime = date;
				eventInfos.isBilled = isBilled;
				events.add(eventInfos);

				int billedMessages = eventInfos.getBilledMessages();

				// grouped
				map_sms_inbox.put(number, 1l);
				map_sms_inbox_paid.put(number, Long.valueOf(billedMessages));

				// counters
				smsCounterInbox.addValue(1l);
				smsCounterInboxPaid.addValue(billedMessages);

				if (date.after(periodBeginning) && date.before(periodEnd)) {
					smsCounterInboxMonth.addValue(1l);
					smsCounterInboxPaidMonth.addValue(billedMessages);

					// map
					map_sms_inbox_month.put(number, 1l);
					map_sms_inbox_paid_month.put(number, Long.valueOf(billedMessages));

				}

			} while (c.moveToNext());
		}

		c.close();
	}

	@Override
	public List<PhoneEvent> getEventlist() {
		synchronized (dataLock) {
			return new ArrayList<PhoneEvent>(this.events);
		}
	}

	/**
	 * Only the billing loops use this calendar. It is mutated per row, so calls that reach it must
	 * not run concurrently, which analyze ensures by holding dataLock.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Returns true as soon as any pattern matches the entire number, because Matcher.matches needs
	 * a full match. For example, "0800.*" accepts "0800123", but "800" does not accept "0800".
	 */
	private boolean matchPatternSet(String number, Set<Pattern> freepatterns) {
		for (Pattern p : freepatterns) {
			Matcher match = p.matcher(number);
			if (match.matches()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public List<Long> getTimeSeries(int scale) {
		List<Long> serie = new ArrayList<Long>();
		if (NitroUtils.isDebug()) {
			synchronized (dataLock) {
				for (PhoneEvent event : this.events) {
					if (event instanceof PhoneEvent.CallEvent) {
						// no series values are collected
					}

				}
			}

		}
		return serie;
	}

	@Override
	public void exportEvents(String filename, String path) {
		List<PhoneEvent> events = getEventlist();

		// CSV header
		StringBuffer content = new StringBuffer();

		content.append("number;time;type;length;billed");
		content.append("\n");

		for (PhoneEvent event : events) {
			content.append(event.number);
			content.append(";");
			// Date.toLocaleString formats the time in the device locale, so the exported text
			// varies between devices.
			content.append(event.datetime.toLocaleString());
			content.append(";");
			content.append(defineType(event));
			content.append(";");
			content.append(defineLength(event));
			content.append(";");
			content.append(defineBilledLength(event));
			content.append("\n");
		}

		// write the content to external storage
		content.trimToSize();
		NitroUtils.writeFileExternal(ctx, filename, content.toString(), path);

	}

	/**
	 * Any event that is not a CallEvent is cast to SmsEvent, so only these two event kinds are
	 * supported here.
	 */
	private String defineType(PhoneEvent event) {
		String s;
		if (event instanceof PhoneEvent.CallEvent)
			s = ((PhoneEvent.CallEvent) event).action.toString();
		else
			s = ((PhoneEvent.SmsEvent) event).action.toString();
		return s;
	}

	/**
	 * Calls report raw seconds and SMS report character counts, each with a unit suffix in the
	 * text.
	 */
	private String defineLength(PhoneEvent event) {
		String s;
		if (event instanceof PhoneEvent.CallEvent)
			s = "" + ((PhoneEvent.CallEvent) event).duration + " seconds";
		else
			s = ((PhoneEvent.SmsEvent) event).characters + " chars";
		return s;
	}

	/**
	 * Calls report billed seconds and SMS report billed message parts, using the same getters as
	 * the analysis passes.
	 */
	private String defineBilledLength(PhoneEvent event) {

		String s;
		if (event instanceof PhoneEvent.CallEvent)
			s = ((PhoneEvent.CallEvent) event).getBilledDuration() + " seconds";
		else
			s = "" + ((PhoneEvent.SmsEvent) event).getBilledMessages() + " SMS";
		return s;

	}

}
