/*
 * Builds the core statistics and registers each one in the caller's map under the string that stat
 * returns from getKey(). It configures the plain call, SMS and traffic counters first. It then
 * builds limit, cost, average and estimation stats, passing earlier instances into their
 * constructors, so one object can be reached both under its own key and through a stat built from
 * it. Statement order therefore matters: a stat must exist before any constructor that takes it,
 * and the NumberCountMap pass reaches only stats already in the map at that point. Whole-history
 * and current-month stats share name resources and are told apart by their timespan and key.
 */
package nitro.phonestats.core;

import android.content.Context;

import java.util.Map;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NumberCountMap;
import nitro.phonestats.core.stat.AverageCountStat;
import nitro.phonestats.core.stat.BilledCallCountStat;
import nitro.phonestats.core.stat.CallCostStat;
import nitro.phonestats.core.stat.CallCountStat;
import nitro.phonestats.core.stat.CallMinuteAverageCountStat;
import nitro.phonestats.core.stat.CallMinuteLimitStat;
import nitro.phonestats.core.stat.CallSecondsStat;
import nitro.phonestats.core.stat.CombinedCostStat;
import nitro.phonestats.core.stat.CostEstimationStat;
import nitro.phonestats.core.stat.CostLimitStat;
import nitro.phonestats.core.stat.MinuteEstimationStat;
import nitro.phonestats.core.stat.RemainingDaysStat;
import nitro.phonestats.core.stat.SmsCostStat;
import nitro.phonestats.core.stat.SmsCountLimitStat;
import nitro.phonestats.core.stat.SmsCountStat;
import nitro.phonestats.core.stat.SmsEstimationStat;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.core.stat.TotalCostEstimationStat;
import nitro.phonestats.core.stat.TotalCostsStat;
import nitro.phonestats.core.stat.TrafficCostStat;
import nitro.phonestats.core.stat.TrafficEstimationStat;
import nitro.phonestats.core.stat.TrafficLimitStat;
import nitro.phonestats.core.stat.TrafficStat;
import nitro.phonestats.core.stat.UnitCostsStats;
import nitro.phonestats.core.stat.UnitLimitStat;
import nitro.phonestats.core.stat.UnitsEstimationStat;

// TODO: Use enum or something else instead of giving every stat the same name and distinguishing it on its related timespan
public class StatFactory {

    /**
     * This method creates all stats of the core module and saves them to the given map
     */
    public static void createMainStats(Map<String, Stat<Long>> mStats, Context context) {
        // ----------
        // - Basic Call Stats
        // ----------

        // - Outgoing Call Seconds
        CallSecondsStat outgoingCallMinutesTotal = new CallSecondsStat(context);
        // Each stat is given its name, description, key, timespan and icon before it goes into the
        // map. The key has to be set before the put call, because put reads it back through
        // getKey() to choose the map entry.
        outgoingCallMinutesTotal.setNameResource(R.string.outgoing_minutes);
        outgoingCallMinutesTotal.setDescriptionResource(R.string.descriptionOutgoingMinutesTotal);
        outgoingCallMinutesTotal.setKey(StatKeys.OUTGOING_SEC);
        // The TOTAL timespan is one of two markers, with the key, that separate this entry from
        // its monthly twin below. The twin uses the same name resource (outgoing_minutes).
        outgoingCallMinutesTotal.setTimespan(Stat.Timespan.TOTAL);

        outgoingCallMinutesTotal.setIconResource(R.drawable.ic_call);
        // Map.put replaces any entry already stored under the same key. Running this method on a
        // map that already holds these keys therefore swaps in new instances instead of adding
        // second copies.
        mStats.put(outgoingCallMinutesTotal.getKey(), outgoingCallMinutesTotal);

        // - Outgoing billed Call Seconds
        CallSecondsStat outgoingPayedCallMinutesTotal = new CallSecondsStat(context);
        // This is the billed variant of the outgoing-seconds stat. It uses the same class and icon
        // but its own name, description and key, so it is a separate instance and a separate map
        // entry.
        outgoingPayedCallMinutesTotal.setNameResource(R.string.outgoing_payed_minutes);
        outgoingPayedCallMinutesTotal.setDescriptionResource(R.string.descriptionOutgoingPayedMinutesTotal);
        outgoingPayedCallMinutesTotal.setKey(StatKeys.OUTGOING_SEC_PAYED);
        outgoingPayedCallMinutesTotal.setTimespan(Stat.Timespan.TOTAL);

        outgoingPayedCallMinutesTotal.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingPayedCallMinutesTotal.getKey(), outgoingPayedCallMinutesTotal);

        // - Outgoing Call Count
        CallCountStat outgoingCallCountTotal = new CallCountStat(context);
        // CallCountStat is the class for every call-count entry in this method: outgoing, failed,
        // incoming, missed and both billed monthly counts. They differ only in the resources and
        // key set on them.
        outgoingCallCountTotal.setNameResource(R.string.outgoing_calls);
        outgoingCallCountTotal.setDescriptionResource(R.string.descriptionOutgoingCallsTotal);
        outgoingCallCountTotal.setKey(StatKeys.OUTGOING_CALLS);
        outgoingCallCountTotal.setTimespan(Stat.Timespan.TOTAL);

        outgoingCallCountTotal.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingCallCountTotal.getKey(), outgoingCallCountTotal);

        // - Failed Call Count
        CallCountStat failedCallCountTotal = new CallCountStat(context);
        // Failed calls follow the same pattern as outgoing calls, under the CALLS_FAILED key and
        // with the same call icon.
        failedCallCountTotal.setNameResource(R.string.failed_calls);
        failedCallCountTotal.setDescriptionResource(R.string.descriptionFailedCallsTotal);
        failedCallCountTotal.setKey(StatKeys.CALLS_FAILED);
        failedCallCountTotal.setTimespan(Stat.Timespan.TOTAL);

        failedCallCountTotal.setIconResource(R.drawable.ic_call);
        mStats.put(failedCallCountTotal.getKey(), failedCallCountTotal);

        // - Incoming Call Seconds
        CallSecondsStat incomingCallMinutesTotal = new CallSecondsStat(context);
        // The incoming block repeats the outgoing one: total seconds, billed total seconds, then
        // total count, each with its own StatKeys constant.
        incomingCallMinutesTotal.setNameResource(R.string.incoming_minutes);
        incomingCallMinutesTotal.setDescriptionResource(R.string.descriptionIncomingMinutesTotal);
        incomingCallMinutesTotal.setKey(StatKeys.INCOMING_SEC);
        incomingCallMinutesTotal.setTimespan(Stat.Timespan.TOTAL);

        incomingCallMinutesTotal.setIconResource(R.drawable.ic_call);
        mStats.put(incomingCallMinutesTotal.getKey(), incomingCallMinutesTotal);

        // - Incoming billed Call Seconds
        CallSecondsStat incomingPayedCallMinutesTotal = new CallSecondsStat(context);
        incomingPayedCallMinutesTotal.setNameResource(R.string.incoming_payed_minutes);
        incomingPayedCallMinutesTotal.setDescriptionResource(R.string.descriptionIncomingPayedMinutesTotal);
        incomingPayedCallMinutesTotal.setKey(StatKeys.INCOMING_SEC_PAYED);
        incomingPayedCallMinutesTotal.setTimespan(Stat.Timespan.TOTAL);

        incomingPayedCallMinutesTotal.setIconResource(R.drawable.ic_call);
        mStats.put(incomingPayedCallMinutesTotal.getKey(), incomingPayedCallMinutesTotal);

        // - Incoming Call Count
        CallCountStat incomingCallCountTotal = new CallCountStat(context);
        incomingCallCountTotal.setNameResource(R.string.incoming_calls);
        incomingCallCountTotal.setDescriptionResource(R.string.descriptionIncomingCallsTotal);
        incomingCallCountTotal.setKey(StatKeys.INCOMING_CALLS);
        incomingCallCountTotal.setTimespan(Stat.Timespan.TOTAL);

        incomingCallCountTotal.setIconResource(R.drawable.ic_call);
        mStats.put(incomingCallCountTotal.getKey(), incomingCallCountTotal);

        // - Missed Call Count
        CallCountStat missedCallCountTotal = new CallCountStat(context);
        // Missed calls close the TOTAL call group. Every stat put so far will receive a
        // NumberCountMap in the pass further down.
        missedCallCountTotal.setNameResource(R.string.missed_calls);
        missedCallCountTotal.setDescriptionResource(R.string.descriptionMissedCallsTotal);
        missedCallCountTotal.setKey(StatKeys.CALLS_MISSED);
        missedCallCountTotal.setTimespan(Stat.Timespan.TOTAL);

        missedCallCountTotal.setIconResource(R.drawable.ic_call);
        mStats.put(missedCallCountTotal.getKey(), missedCallCountTotal);

        // ----------
        // - Monthly Call Stats
        // ----------

        // - Outgoing Call Seconds
        CallSecondsStat outgoingCallMinutesMonthly = new CallSecondsStat(context);
        // The monthly call stats reuse the name resources of the total ones. Only the description,
        // the key (with a MONTH suffix) and the MONTHLY timespan differ, and these are what lets
        // other code tell two stats with the same name apart.
        outgoingCallMinutesMonthly.setNameResource(R.string.outgoing_minutes);
        outgoingCallMinutesMonthly.setDescriptionResource(R.string.descriptionOutgoingMinutesMonthly);
        outgoingCallMinutesMonthly.setKey(StatKeys.OUTGOING_SEC_MONTH);
        outgoingCallMinutesMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingCallMinutesMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingCallMinutesMonthly.getKey(), outgoingCallMinutesMonthly);

        // - Outgoing billed Call Seconds
        CallSecondsStat outgoingPayedCallMinutesMonthly = new CallSecondsStat(context);
        outgoingPayedCallMinutesMonthly.setNameResource(R.string.outgoing_payed_minutes);
        outgoingPayedCallMinutesMonthly.setDescriptionResource(R.string.descriptionOutgoingPayedMinutesMonthly);
        // The instance held in outgoingPayedCallMinutesMonthly is passed later to
        // CallMinuteLimitStat, UnitLimitStat and MinuteEstimationStat. Removing or renaming this
        // block means changing those three constructor calls too.
        outgoingPayedCallMinutesMonthly.setKey(StatKeys.OUTGOING_SEC_PAYED_MONTH);
        outgoingPayedCallMinutesMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingPayedCallMinutesMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingPayedCallMinutesMonthly.getKey(), outgoingPayedCallMinutesMonthly);

        // - Outgoing Call Count
        CallCountStat outgoingCallCountMonthly = new CallCountStat(context);
        outgoingCallCountMonthly.setNameResource(R.string.outgoing_calls);
        outgoingCallCountMonthly.setDescriptionResource(R.string.descriptionOutgoingCallsMonthly);
        outgoingCallCountMonthly.setKey(StatKeys.OUTGOING_CALLS_MONTH);
        outgoingCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingCallCountMonthly.getKey(), outgoingCallCountMonthly);

        // - Outgoing billed Call Count
        CallCountStat outgoingBilledCallCountMonthly = new CallCountStat(context);
        // This billed outgoing count is set up with only a name, key, timespan and icon. It is one
        // of the two inputs to BilledCallCountStat, so it has to be created before that
        // constructor runs.
        outgoingBilledCallCountMonthly.setNameResource(R.string.outgoing_paid_calls);
        outgoingBilledCallCountMonthly.setKey(StatKeys.OUTGOING_PAID_CALLS_MONTH);
        outgoingBilledCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingBilledCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(outgoingBilledCallCountMonthly.getKey(), outgoingBilledCallCountMonthly);

        // - Failed Call Count
        CallCountStat failedCallCountMonthly = new CallCountStat(context);
        failedCallCountMonthly.setNameResource(R.string.failed_calls);
        failedCallCountMonthly.setDescriptionResource(R.string.descriptionFailedCallsMonthly);
        failedCallCountMonthly.setKey(StatKeys.CALLS_FAILED_MONTH);
        failedCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        failedCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(failedCallCountMonthly.getKey(), failedCallCountMonthly);

        // - Incoming Call Seconds
        CallSecondsStat incomingCallMinutesMonthly = new CallSecondsStat(context);
        incomingCallMinutesMonthly.setNameResource(R.string.incoming_minutes);
        incomingCallMinutesMonthly.setDescriptionResource(R.string.descriptionIncomingMinutesMonthly);
        incomingCallMinutesMonthly.setKey(StatKeys.INCOMING_SEC_MONTH);
        incomingCallMinutesMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingCallMinutesMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(incomingCallMinutesMonthly.getKey(), incomingCallMinutesMonthly);

        // - Incoming billed Call Seconds
        CallSecondsStat incomingPayedCallMinutesMonthly = new CallSecondsStat(context);
        incomingPayedCallMinutesMonthly.setNameResource(R.string.incoming_payed_minutes);
        // incomingPayedCallMinutesMonthly is the second billed-seconds input, shared with the
        // minute limit, the unit limit and the minute estimation. In each of those constructors it
        // comes after the outgoing one.
        incomingPayedCallMinutesMonthly.setDescriptionResource(R.string.descriptionIncomingPayedMinutesMonth);
        incomingPayedCallMinutesMonthly.setKey(StatKeys.INCOMING_SEC_PAYED_MONTH);
        incomingPayedCallMinutesMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingPayedCallMinutesMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(incomingPayedCallMinutesMonthly.getKey(), incomingPayedCallMinutesMonthly);

        // - Incoming Call Count
        CallCountStat incomingCallCountMonthly = new CallCountStat(context);
        incomingCallCountMonthly.setNameResource(R.string.incoming_calls);
        incomingCallCountMonthly.setDescriptionResource(R.string.descriptionIncomingCallsMonthly);
        incomingCallCountMonthly.setKey(StatKeys.INCOMING_CALLS_MONTH);
        // This is the only call stat in the method that gets a unit resource, unit_calls;
        // setUnitResource is called on no other call stat here.
        incomingCallCountMonthly.setUnitResource(R.string.unit_calls);
        incomingCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(incomingCallCountMonthly.getKey(), incomingCallCountMonthly);

        // - Incoming billed Call Count
        CallCountStat incomingBilledCallCountMonthly = new CallCountStat(context);
        // The billed incoming monthly count is the other input to BilledCallCountStat. Like the
        // outgoing one, it is set up without a description resource.
        incomingBilledCallCountMonthly.setNameResource(R.string.incoming_paid_calls);
        incomingBilledCallCountMonthly.setKey(StatKeys.INCOMING_PAID_CALLS_MONTH);
        incomingBilledCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingBilledCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(incomingBilledCallCountMonthly.getKey(), incomingBilledCallCountMonthly);

        // - Missed Call Count
        CallCountStat missedCallCountMonthly = new CallCountStat(context);
        missedCallCountMonthly.setNameResource(R.string.missed_calls);
        missedCallCountMonthly.setDescriptionResource(R.string.descriptionMissedCallsMonthly);
        missedCallCountMonthly.setKey(StatKeys.CALLS_MISSED_MONTH);
        missedCallCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        missedCallCountMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(missedCallCountMonthly.getKey(), missedCallCountMonthly);

        // ----------
        // - Combined Billed Call Stats
        // ----------

        // - Billed Call Count
        BilledCallCountStat totalBilledCallCountStatMonthly = new BilledCallCountStat(context, incomingBilledCallCountMonthly, outgoingBilledCallCountMonthly);
        // Built from the two monthly billed call counts, incoming first and outgoing second. Only
        // a key, timespan and icon are set on it. It is later passed to CallCostStat, and because
        // it is put before the NumberCountMap loop it also gets its own NumberCountMap.
        totalBilledCallCountStatMonthly.setKey(StatKeys.BILLED_CALL_COUNT);
        totalBilledCallCountStatMonthly.setTimespan(Stat.Timespan.MONTHLY);

        totalBilledCallCountStatMonthly.setIconResource(R.drawable.ic_call);
        mStats.put(totalBilledCallCountStatMonthly.getKey(), totalBilledCallCountStatMonthly);

        // ----------
        // - Basic SMS Stats
        // ----------

        // - Outgoing SMS Count
        SmsCountStat outgoingSMSCountTotal = new SmsCountStat(context);
        // Unlike most call stats, each SMS count sets unit_sms explicitly. The total SMS group
        // covers sent, sent-paid, inbox and inbox-paid, and every entry uses SmsCountStat with the
        // ic_sms icon.
        outgoingSMSCountTotal.setNameResource(R.string.outgoing_sms);
        outgoingSMSCountTotal.setDescriptionResource(R.string.descriptionOutgoingSms);
        outgoingSMSCountTotal.setKey(StatKeys.SMS_SENT);
        outgoingSMSCountTotal.setUnitResource(R.string.unit_sms);
        outgoingSMSCountTotal.setTimespan(Stat.Timespan.TOTAL);

        outgoingSMSCountTotal.setIconResource(R.drawable.ic_sms);
        mStats.put(outgoingSMSCountTotal.getKey(), outgoingSMSCountTotal);

        // - Outgoing paid SMS Count
        SmsCountStat outgoingPaidSMSCountTotal = new SmsCountStat(context);
        // The paid outgoing total has its own key, SMS_SENT_PAID, so it sits beside the plain sent
        // count and does not replace it.
        outgoingPaidSMSCountTotal.setNameResource(R.string.outgoing_sms_paid);
        outgoingPaidSMSCountTotal.setDescriptionResource(R.string.descriptionOutgoingSMSPaid);
        outgoingPaidSMSCountTotal.setKey(StatKeys.SMS_SENT_PAID);
        outgoingPaidSMSCountTotal.setUnitResource(R.string.unit_sms);
        outgoingPaidSMSCountTotal.setTimespan(Stat.Timespan.TOTAL);

        outgoingPaidSMSCountTotal.setIconResource(R.drawable.ic_sms);
        mStats.put(outgoingPaidSMSCountTotal.getKey(), outgoingPaidSMSCountTotal);

        // - Incoming SMS Count
        SmsCountStat incomingSMSCountTotal = new SmsCountStat(context);
        // Incoming SMS totals use the SMS_INBOX keys, mirroring the outgoing pair above with their
        // own name and description resources.
        incomingSMSCountTotal.setNameResource(R.string.incoming_sms);
        incomingSMSCountTotal.setDescriptionResource(R.string.descriptionIncomingSms);
        incomingSMSCountTotal.setKey(StatKeys.SMS_INBOX);
        incomingSMSCountTotal.setUnitResource(R.string.unit_sms);
        incomingSMSCountTotal.setTimespan(Stat.Timespan.TOTAL);

        incomingSMSCountTotal.setIconResource(R.drawable.ic_sms);
        mStats.put(incomingSMSCountTotal.getKey(), incomingSMSCountTotal);

        // - Incoming paid SMS Count
        SmsCountStat incomingPaidSMSCountTotal = new SmsCountStat(context);
        incomingPaidSMSCountTotal.setNameResource(R.string.incoming_sms_paid);
        incomingPaidSMSCountTotal.setDescriptionResource(R.string.descriptionIncomingSMSPaid);
        incomingPaidSMSCountTotal.setKey(StatKeys.SMS_INBOX_PAID);
        incomingPaidSMSCountTotal.setUnitResource(R.string.unit_sms);
        incomingPaidSMSCountTotal.setTimespan(Stat.Timespan.TOTAL);

        incomingPaidSMSCountTotal.setIconResource(R.drawable.ic_sms);
        mStats.put(incomingPaidSMSCountTotal.getKey(), incomingPaidSMSCountTotal);

        // ----------
        // - Monthly SMS Stats
        // ----------

        // - Outgoing SMS Count
        SmsCountStat outgoingSMSCountMonthly = new SmsCountStat(context);
        // The monthly SMS stats reuse the total SMS name resources and differ by description, key
        // and MONTHLY timespan, just as the monthly call stats do.
        outgoingSMSCountMonthly.setNameResource(R.string.outgoing_sms);
        outgoingSMSCountMonthly.setDescriptionResource(R.string.descriptionOutgoingSmsMonthly);
        outgoingSMSCountMonthly.setKey(StatKeys.SMS_SENT_MONTH);
        outgoingSMSCountMonthly.setUnitResource(R.string.unit_sms);
        outgoingSMSCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingSMSCountMonthly.setIconResource(R.drawable.ic_sms);
        mStats.put(outgoingSMSCountMonthly.getKey(), outgoingSMSCountMonthly);

        // - Outgoing paid SMS Count
        SmsCountStat outgoingPaidSMSCountMonthly = new SmsCountStat(context);
        outgoingPaidSMSCountMonthly.setNameResource(R.string.outgoing_sms_paid);
        outgoingPaidSMSCountMonthly.setDescriptionResource(R.string.descriptionOutgoingSMSPaidMonthly);
        // outgoingPaidSMSCountMonthly feeds SmsCountLimitStat, UnitLimitStat and SmsEstimationStat
        // later on, always as the outgoing argument ahead of the incoming one.
        outgoingPaidSMSCountMonthly.setKey(StatKeys.SMS_SENT_PAID_MONTH);
        outgoingPaidSMSCountMonthly.setUnitResource(R.string.unit_sms);
        outgoingPaidSMSCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        outgoingPaidSMSCountMonthly.setIconResource(R.drawable.ic_sms);
        mStats.put(outgoingPaidSMSCountMonthly.getKey(), outgoingPaidSMSCountMonthly);

        // - Incoming SMS Count
        SmsCountStat incomingSMSCountMonthly = new SmsCountStat(context);
        incomingSMSCountMonthly.setNameResource(R.string.incoming_sms);
        incomingSMSCountMonthly.setDescriptionResource(R.string.descriptionIncomingSmsMonthly);
        // The key constants are used exactly as StatKeys declares them. Any lookup of the monthly
        // incoming SMS entries has to use these same constants, SMS_INBIX_MONTH and
        // SMS_INBIX_PAID_MONTH.
        incomingSMSCountMonthly.setKey(StatKeys.SMS_INBIX_MONTH);
        incomingSMSCountMonthly.setUnitResource(R.string.unit_sms);
        incomingSMSCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingSMSCountMonthly.setIconResource(R.drawable.ic_sms);
        mStats.put(incomingSMSCountMonthly.getKey(), incomingSMSCountMonthly);

        // - Incoming paid SMS Count
        SmsCountStat incomingPaidSMSCountMonthly = new SmsCountStat(context);
        incomingPaidSMSCountMonthly.setNameResource(R.string.incoming_sms_paid);
        incomingPaidSMSCountMonthly.setDescriptionResource(R.string.descriptionIncomingSMSPaidMonthly);
        // incomingPaidSMSCountMonthly is the incoming partner passed with the outgoing paid
        // monthly count into the SMS limit, unit limit and SMS estimation constructors.
        incomingPaidSMSCountMonthly.setKey(StatKeys.SMS_INBIX_PAID_MONTH);
        incomingPaidSMSCountMonthly.setUnitResource(R.string.unit_sms);
        incomingPaidSMSCountMonthly.setTimespan(Stat.Timespan.MONTHLY);

        incomingPaidSMSCountMonthly.setIconResource(R.drawable.ic_sms);
        mStats.put(incomingPaidSMSCountMonthly.getKey(), incomingPaidSMSCountMonthly);

        // -------------
        // Additional sub stats
        // -------------

        // * Set up NumberCountMap
        // TODO: This should be done outside, during the update process!
        for(Stat<?> stat : mStats.values()) {
            // Walks every value currently in the map and gives each its own new NumberCountMap.
            // That includes stats the caller put there before this method ran. Stats added after
            // this loop (averages, traffic, limits, costs, estimations) get none from here, so
            // moving a put above or below the loop changes whether that stat has top sub stats.
            // Stat<?> lets the loop read the Stat<Long> values without naming the type parameter.
            stat.setTopSubStats(new NumberCountMap());
        }

        // -------------
        // Average Stats
        // -------------
        // - Average Monthly sms count
        AverageCountStat averageOutgoingMonthlySMS = new AverageCountStat(context, R.string.unit_sms);
        // AverageCountStat takes its unit resource as a constructor argument instead of through
        // setUnitResource. The sent-SMS average exists twice, MONTHLY here and WEEKLY below, each
        // with its own key.
        averageOutgoingMonthlySMS.setNameResource(R.string.average_monthly_sms_sent);
        averageOutgoingMonthlySMS.setDescriptionResource(R.string.descriptionAverageMonthlySmsSent);
        averageOutgoingMonthlySMS.setKey(StatKeys.SMS_SENT_MONTH_AVERAGE);
        averageOutgoingMonthlySMS.setTimespan(Stat.Timespan.MONTHLY);

        averageOutgoingMonthlySMS.setIconResource(R.drawable.ic_sms);
        mStats.put(averageOutgoingMonthlySMS.getKey(), averageOutgoingMonthlySMS);

        // - Average length of paid sms per month
        AverageCountStat averageOutgoingSMSPaidCharacters = new AverageCountStat(context, R.string.unit_sms_chars);
        // The same class is built with unit_sms_chars for the average length of paid outgoing SMS.
        // Its name and description come from resources named average_outgoing_paid_sms_length and
        // average_outgoing_paid_sms_length_sum.
        averageOutgoingSMSPaidCharacters.setNameResource(R.string.average_outgoing_paid_sms_length);
        averageOutgoingSMSPaidCharacters.setDescriptionResource(R.string.average_outgoing_paid_sms_length_sum);
        averageOutgoingSMSPaidCharacters.setKey(StatKeys.SMS_SENT_PAID_AVERAGE_CHARACTERS);
        averageOutgoingSMSPaidCharacters.setTimespan(Stat.Timespan.MONTHLY);

        averageOutgoingSMSPaidCharacters.setIconResource(R.drawable.ic_sms);
        mStats.put(averageOutgoingSMSPaidCharacters.getKey(), averageOutgoingSMSPaidCharacters);

        // - Average Weekly sms count
        AverageCountStat averageOutgoingWeeklySMS = new AverageCountStat(context, R.string.unit_sms);
        averageOutgoingWeeklySMS.setNameResource(R.string.average_weekly_sms_sent);
        averageOutgoingWeeklySMS.setDescriptionResource(R.string.descriptionAverageWeeklySmsSent);
        averageOutgoingWeeklySMS.setKey(StatKeys.SMS_SENT_WEEK_AVERAGE);
        // The weekly average is the only SMS stat here with the WEEKLY timespan; the monthly and
        // weekly averages are kept apart by SMS_SENT_MONTH_AVERAGE and SMS_SENT_WEEK_AVERAGE.
        averageOutgoingWeeklySMS.setTimespan(Stat.Timespan.WEEKLY);

        averageOutgoingWeeklySMS.setIconResource(R.drawable.ic_sms);
        mStats.put(averageOutgoingWeeklySMS.getKey(), averageOutgoingWeeklySMS);

        // - Average Monthly call minutes
        CallMinuteAverageCountStat averageOutgoingMonthlyCallminutes = new CallMinuteAverageCountStat(context);
        // For the monthly and weekly billed-minute averages, CallMinuteAverageCountStat is built
        // from the context alone. No unit resource is passed here, unlike AverageCountStat.
        averageOutgoingMonthlyCallminutes.setNameResource(R.string.average_monthly_outgoing_payed_minutes);
        averageOutgoingMonthlyCallminutes.setDescriptionResource(R.string.descriptionAverageMonthlyOutgoingPayedMinutes);
        averageOutgoingMonthlyCallminutes.setKey(StatKeys.OUTGOING_SEC_PAYED_MONTH_AVERAGE);
        averageOutgoingMonthlyCallminutes.setTimespan(Stat.Timespan.MONTHLY);

        averageOutgoingMonthlyCallminutes.setIconResource(R.drawable.ic_call);
        mStats.put(averageOutgoingMonthlyCallminutes.getKey(), averageOutgoingMonthlyCallminutes);

        // - Average Weekly call minutes
        CallMinuteAverageCountStat averageOutgoingWeeklyCallminutes = new CallMinuteAverageCountStat(context);
        averageOutgoingWeeklyCallminutes.setNameResource(R.string.average_weekly_outgoing_payed_minutes);
        averageOutgoingWeeklyCallminutes.setDescriptionResource(R.string.descriptionAverageWeeklyOutgoingPayedMinutes);
        averageOutgoingWeeklyCallminutes.setKey(StatKeys.OUTGOING_SEC_PAYED_WEEK_AVERAGE);
        averageOutgoingWeeklyCallminutes.setTimespan(Stat.Timespan.WEEKLY);

        averageOutgoingWeeklyCallminutes.setIconResource(R.drawable.ic_call);
        mStats.put(averageOutgoingWeeklyCallminutes.getKey(), averageOutgoingWeeklyCallminutes);

        // Average outgoing payed call lenght per month
        CallMinuteAverageCountStat averageOutgoingCallsLenght = new CallMinuteAverageCountStat(context, true);
        // Uses the two-argument constructor with true, unlike the two minute averages above, and
        // keeps the MONTHLY timespan under OUTGOING_CALLS_LENGTH_AVERAGE. Its icon resource is
        // ic_sms.
        averageOutgoingCallsLenght.setNameResource(R.string.average_outgoing_paid_calls_length);
        averageOutgoingCallsLenght.setDescriptionResource(R.string.average_outgoing_paid_calls_length_sum);
        averageOutgoingCallsLenght.setKey(StatKeys.OUTGOING_CALLS_LENGTH_AVERAGE);
        averageOutgoingCallsLenght.setTimespan(Stat.Timespan.MONTHLY);

        averageOutgoingCallsLenght.setIconResource(R.drawable.ic_sms);
        mStats.put(averageOutgoingCallsLenght.getKey(), averageOutgoingCallsLenght);

        // ----------
        // - Traffic data stats
        // ----------

        TrafficStat dailyMobileTraffic = new TrafficStat(context);
        // The traffic stats set no timespan. The period shows only in the key constants (DAILY_,
        // MONTHLY_, ALLTIME_), the name resource and the description.
        dailyMobileTraffic.setNameResource(R.string.traffic_daily);
        dailyMobileTraffic.setKey(StatKeys.DAILY_MOBILE);
        // Each traffic stat is given two more keys, one per direction. Only the key from setKey
        // picks the map entry, so the incoming and outgoing keys are not registered as entries of
        // their own here.
        dailyMobileTraffic.setIncomingKey(StatKeys.DAILY_MOBILE_IN);
        dailyMobileTraffic.setOutgoingKey(StatKeys.DAILY_MOBILE_OUT);
        dailyMobileTraffic.setDescriptionResource(R.string.descriptionTodayMobile);

        dailyMobileTraffic.setIconResource(R.drawable.ic_data);
        mStats.put(dailyMobileTraffic.getKey(), dailyMobileTraffic);

        // monthlyMobileTraffic is the one traffic instance other stats use: it is passed to both
        // TrafficLimitStat and TrafficEstimationStat, so it must be created before them.
        TrafficStat monthlyMobileTraffic = new TrafficStat(context);
        monthlyMobileTraffic.setNameResource(R.string.traffic_monthly);
        monthlyMobileTraffic.setKey(StatKeys.MONTHLY_MOBILE);
        monthlyMobileTraffic.setIncomingKey(StatKeys.MONTHLY_MOBILE_IN);
        monthlyMobileTraffic.setOutgoingKey(StatKeys.MONTHLY_MOBILE_OUT);
        monthlyMobileTraffic.setDescriptionResource(R.string.descriptionMonthMobile);

        monthlyMobileTraffic.setIconResource(R.drawable.ic_data);
        mStats.put(monthlyMobileTraffic.getKey(), monthlyMobileTraffic);

        // The all-time mobile stat completes the mobile set of daily, monthly and all-time, all
        // with the ic_data icon.
        TrafficStat allTimeMobileTraffic = new TrafficStat(context);
        allTimeMobileTraffic.setNameResource(R.string.traffic_alltime);
        allTimeMobileTraffic.setKey(StatKeys.ALLTIME_MOBILE);
        allTimeMobileTraffic.setIncomingKey(StatKeys.ALLTIME_MOBILE_IN);
        allTimeMobileTraffic.setOutgoingKey(StatKeys.ALLTIME_MOBILE_OUT);
        allTimeMobileTraffic.setDescriptionResource(R.string.descriptionTotalMobile);

        allTimeMobileTraffic.setIconResource(R.drawable.ic_data);
        mStats.put(allTimeMobileTraffic.getKey(), allTimeMobileTraffic);

        // The wifi stats mirror the mobile ones and share the traffic_daily, traffic_monthly and
        // traffic_alltime name resources. They differ by their keys, descriptions and the ic_wifi
        // icon. No limit, cost or estimation stat in this method is built from wifi traffic.
        TrafficStat dailyWifiTraffic = new TrafficStat(context);
        dailyWifiTraffic.setNameResource(R.string.traffic_daily);
        dailyWifiTraffic.setKey(StatKeys.DAILY_WIFI);
        dailyWifiTraffic.setIncomingKey(StatKeys.DAILY_WIFI_IN);
        dailyWifiTraffic.setOutgoingKey(StatKeys.DAILY_WIFI_OUT);
        dailyWifiTraffic.setDescriptionResource(R.string.descriptionTodayWifi);

        dailyWifiTraffic.setIconResource(R.drawable.ic_wifi);
        mStats.put(dailyWifiTraffic.getKey(), dailyWifiTraffic);

        TrafficStat monthlyWifiTraffic = new TrafficStat(context);
        monthlyWifiTraffic.setNameResource(R.string.traffic_monthly);
        monthlyWifiTraffic.setKey(StatKeys.MONTHLY_WIFI);
        monthlyWifiTraffic.setIncomingKey(StatKeys.MONTHLY_WIFI_IN);
        monthlyWifiTraffic.setOutgoingKey(StatKeys.MONTHLY_WIFI_OUT);
        monthlyWifiTraffic.setDescriptionResource(R.string.descriptionMonthWifi);

        monthlyWifiTraffic.setIconResource(R.drawable.ic_wifi);
        mStats.put(monthlyWifiTraffic.getKey(), monthlyWifiTraffic);

        // The all-time wifi stat is the last plain counter. Every stat after this point is built
        // on earlier instances or on the context alone.
        TrafficStat allTimeWifiTraffic = new TrafficStat(context);
        allTimeWifiTraffic.setNameResource(R.string.traffic_alltime);
        allTimeWifiTraffic.setKey(StatKeys.ALLTIME_WIFI);
        allTimeWifiTraffic.setIncomingKey(StatKeys.ALLTIME_WIFI_IN);
        allTimeWifiTraffic.setOutgoingKey(StatKeys.ALLTIME_WIFI_OUT);
        allTimeWifiTraffic.setDescriptionResource(R.string.descriptionTotalWifi);

        allTimeWifiTraffic.setIconResource(R.drawable.ic_wifi);
        mStats.put(allTimeWifiTraffic.getKey(), allTimeWifiTraffic);

        // ----------
        // - Limit Stats
        // ----------

        // - Call
        CallMinuteLimitStat freeMinuteLimitStat = new CallMinuteLimitStat(context, outgoingPayedCallMinutesMonthly, incomingPayedCallMinutesMonthly);
        // The minute limit takes the monthly billed outgoing and incoming seconds, in that order.
        // Only its key and icon are set here, with no name, description or timespan.
        freeMinuteLimitStat.setKey(StatKeys.FREE_MINUTES);

        freeMinuteLimitStat.setIconResource(R.drawable.ic_call);
        mStats.put(freeMinuteLimitStat.getKey(), freeMinuteLimitStat);

        // SmsCountLimitStat takes the paid monthly SMS counts plus freeMinuteLimitStat, so it has
        // to come after the minute limit. Its key is FREE_SMS.
        SmsCountLimitStat freeSMSLimitStat = new SmsCountLimitStat(context, outgoingPaidSMSCountMonthly, incomingPaidSMSCountMonthly, freeMinuteLimitStat);
        freeSMSLimitStat.setKey(StatKeys.FREE_SMS);

        freeSMSLimitStat.setIconResource(R.drawable.ic_sms);
        mStats.put(freeSMSLimitStat.getKey(), freeSMSLimitStat);

        // - Traffic
        TrafficLimitStat freeTrafficLimitStat = new TrafficLimitStat(context, monthlyMobileTraffic);
        // The traffic limit takes only the monthly mobile traffic instance; neither the daily and
        // all-time mobile stats nor any wifi stat is passed in.
        freeTrafficLimitStat.setKey(StatKeys.FREE_MOBILE_DATA);

        freeTrafficLimitStat.setIconResource(R.drawable.ic_data);
        mStats.put(freeTrafficLimitStat.getKey(), freeTrafficLimitStat);

        // - Units
        UnitLimitStat freeUnitLimitStat = new UnitLimitStat(context, outgoingPayedCallMinutesMonthly, incomingPayedCallMinutesMonthly, outgoingPaidSMSCountMonthly, incomingPaidSMSCountMonthly);
        // UnitLimitStat takes four inputs in this order: billed outgoing seconds, billed incoming
        // seconds, paid outgoing SMS and paid incoming SMS, all monthly.
        freeUnitLimitStat.setKey(StatKeys.FREE_UNITS);

        freeUnitLimitStat.setIconResource(R.drawable.ic_unit);
        // setOpensView tags a stat with a Stat.ViewType. This method uses OVERVIEW for unit,
        // remaining-days, total and limit entries, and CALLS, SMS or TRAFFIC for the matching cost
        // and estimation entries. Stats never given one here keep whatever Stat itself holds.
        freeUnitLimitStat.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(freeUnitLimitStat.getKey(), freeUnitLimitStat);

        // - Remaining Days
        RemainingDaysStat remainingDays = new RemainingDaysStat(context);
        // RemainingDaysStat takes only the context and no other stat, so it could sit anywhere
        // after the NumberCountMap loop without breaking a constructor.
        remainingDays.setKey(StatKeys.REMAINING_DAYS);

        remainingDays.setIconResource(R.drawable.ic_hourglass);
        remainingDays.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(remainingDays.getKey(), remainingDays);

        // ----------
        // - Cost Stats
        // ----------

        // - Call
        CallCostStat moneyCallCostStat = new CallCostStat(context, freeMinuteLimitStat, totalBilledCallCountStatMonthly);
        // CallCostStat needs freeMinuteLimitStat and totalBilledCallCountStatMonthly, so both must
        // be built first. The cost chain runs from the billed counts through the limit, the
        // per-kind cost, the combined cost and the total to the cost limit.
        moneyCallCostStat.setKey(StatKeys.COSTS_CALLS);

        moneyCallCostStat.setIconResource(R.drawable.ic_call);
        moneyCallCostStat.setOpensView(Stat.ViewType.CALLS);
        mStats.put(moneyCallCostStat.getKey(), moneyCallCostStat);

        // - Sms
        SmsCostStat moneySMSCostStat = new SmsCostStat(context, freeSMSLimitStat);
        // SmsCostStat is built from freeSMSLimitStat alone, following the same limit-then-cost
        // pattern as calls, and is tagged with ViewType.SMS.
        moneySMSCostStat.setKey(StatKeys.COSTS_MESSAGES);

        moneySMSCostStat.setIconResource(R.drawable.ic_sms);
        moneySMSCostStat.setOpensView(Stat.ViewType.SMS);
        mStats.put(moneySMSCostStat.getKey(), moneySMSCostStat);

        // - Traffic
        TrafficCostStat moneyMobileDataCostStat = new TrafficCostStat(context, freeTrafficLimitStat);
        // The mobile data cost takes freeTrafficLimitStat, which itself reads the monthly mobile
        // traffic instance.
        moneyMobileDataCostStat.setKey(StatKeys.COSTS_MOBILE_DATA);

        moneyMobileDataCostStat.setIconResource(R.drawable.ic_data);
        moneyMobileDataCostStat.setOpensView(Stat.ViewType.TRAFFIC);
        mStats.put(moneyMobileDataCostStat.getKey(), moneyMobileDataCostStat);

        // - Units
        UnitCostsStats unitCostsStats = new UnitCostsStats(context, freeUnitLimitStat);
        // UnitCostsStats takes freeUnitLimitStat and opens the OVERVIEW view, like the unit limit
        // it is built from.
        unitCostsStats.setKey(StatKeys.COSTS_UNITS);

        unitCostsStats.setIconResource(R.drawable.ic_unit);
        unitCostsStats.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(unitCostsStats.getKey(), unitCostsStats);

        // - Combined Cost Stat
        CombinedCostStat combinedCostStat = new CombinedCostStat(context, moneyCallCostStat, moneySMSCostStat, moneyMobileDataCostStat, unitCostsStats);
        // CombinedCostStat takes the four cost stats in this order: calls, SMS, mobile data,
        // units. It is passed on to TotalCostsStat, CostEstimationStat and
        // TotalCostEstimationStat, so every cost and estimation entry below depends on it.
        combinedCostStat.setKey(StatKeys.COSTS_COMBINED);

        combinedCostStat.setIconResource(R.drawable.ic_cost);
        mStats.put(combinedCostStat.getKey(), combinedCostStat);

        // - Total Cost Stat
        TotalCostsStat totalCostsStat = new TotalCostsStat(context, combinedCostStat);
        // TotalCostsStat wraps combinedCostStat and is in turn the input to CostLimitStat, so its
        // construction must stay between those two.
        totalCostsStat.setKey(StatKeys.COSTS_TOTAL);

        totalCostsStat.setIconResource(R.drawable.ic_cost);
        totalCostsStat.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(totalCostsStat.getKey(), totalCostsStat);

        // - Costs Limit Stat
        CostLimitStat costLimitStat= new CostLimitStat(context, totalCostsStat);
        // The cost limit is keyed FREE_COSTS, alongside the other limit entries with FREE_ keys,
        // and is built from totalCostsStat.
        costLimitStat.setKey(StatKeys.FREE_COSTS);

        costLimitStat.setIconResource(R.drawable.ic_cost);
        costLimitStat.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(costLimitStat.getKey(), costLimitStat);

        // ----------
        // - Estimation Stats
        // ----------

        // - Call
        MinuteEstimationStat estimatedMinuteStat = new MinuteEstimationStat(context, outgoingPayedCallMinutesMonthly, incomingPayedCallMinutesMonthly);
        // MinuteEstimationStat takes the same two monthly billed-second instances as the minute
        // limit, outgoing first.
        estimatedMinuteStat.setKey(StatKeys.ESTIMATED_MINUTES);

        estimatedMinuteStat.setIconResource(R.drawable.ic_call);
        estimatedMinuteStat.setOpensView(Stat.ViewType.CALLS);
        mStats.put(estimatedMinuteStat.getKey(), estimatedMinuteStat);

        // - SMS
        SmsEstimationStat estimatedSMSStat = new SmsEstimationStat(context, outgoingPaidSMSCountMonthly, incomingPaidSMSCountMonthly, estimatedMinuteStat);
        // SmsEstimationStat takes the paid monthly SMS counts plus estimatedMinuteStat, just as
        // SmsCountLimitStat takes the minute limit, so the minute estimation must come first.
        estimatedSMSStat.setKey(StatKeys.ESTIMATED_SMS);

        estimatedSMSStat.setIconResource(R.drawable.ic_sms);
        estimatedSMSStat.setOpensView(Stat.ViewType.SMS);
        mStats.put(estimatedSMSStat.getKey(), estimatedSMSStat);

        // - Costs
        CostEstimationStat estimatedCostsStat = new CostEstimationStat(context, combinedCostStat);
        // Both cost estimations are built from combinedCostStat, not from totalCostsStat. This one
        // gets no setOpensView call, while the total estimation below opens OVERVIEW.
        estimatedCostsStat.setKey(StatKeys.ESTIMATED_COSTS);

        estimatedCostsStat.setIconResource(R.drawable.ic_cost);
        mStats.put(estimatedCostsStat.getKey(), estimatedCostsStat);

        // - Total Estimation Cost
        TotalCostEstimationStat totalEstimatedCostStat = new TotalCostEstimationStat(context, combinedCostStat);
        // Keyed ESTIMATED_TOTAL_COSTS, so it sits beside ESTIMATED_COSTS as a separate entry even
        // though both take the same combined cost instance.
        totalEstimatedCostStat.setKey(StatKeys.ESTIMATED_TOTAL_COSTS);

        totalEstimatedCostStat.setIconResource(R.drawable.ic_cost);
        totalEstimatedCostStat.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(totalEstimatedCostStat.getKey(), totalEstimatedCostStat);

        // - Traffic
        TrafficEstimationStat estimatedTrafficStat = new TrafficEstimationStat(context, monthlyMobileTraffic);
        // The traffic estimation takes monthlyMobileTraffic, the same instance used by the traffic
        // limit, and opens the TRAFFIC view.
        estimatedTrafficStat.setKey(StatKeys.ESTIMATED_MOBILE_DATA);

        estimatedTrafficStat.setIconResource(R.drawable.ic_data);
        estimatedTrafficStat.setOpensView(Stat.ViewType.TRAFFIC);
        mStats.put(estimatedTrafficStat.getKey(), estimatedTrafficStat);

        // - Units
        UnitsEstimationStat unitsEstimationStat = new UnitsEstimationStat(context, estimatedMinuteStat, estimatedSMSStat);
        // UnitsEstimationStat takes the minute and SMS estimations, so it has to be built last.
        // The method returns nothing; the caller gets every stat only through the entries added to
        // the map passed in.
        unitsEstimationStat.setKey(StatKeys.ESTIMATED_UNITS);

        unitsEstimationStat.setIconResource(R.drawable.ic_unit);
        unitsEstimationStat.setOpensView(Stat.ViewType.OVERVIEW);
        mStats.put(unitsEstimationStat.getKey(), unitsEstimationStat);
    }
}
