/*
 * Defines string constants, each naming one statistic, grouped by theme: estimates, free
 * allowances, costs, averages, call and SMS counts both overall and per month, and network traffic
 * per day, month and all time. Every field is a static final String set from a literal, so Java
 * copies the value into each class that reads it at compile time, and a changed value only reaches
 * that class once it is recompiled. No two values are equal, so no two constants name the same
 * statistic.
 */
package nitro.phonestats.core;

/**
 * Holds only constants; nothing here computes or stores a statistic's value.
 */
public class StatKeys {
	/**
	 * Estimate keys; ESTIMATED_MINUTES uses the shortened value "estimated_min", so a value cannot
	 * always be rebuilt from its field name.
	 */
	public final static String ESTIMATED_MOBILE_DATA = "estimated_mobile_data";
	public final static String ESTIMATED_UNITS = "estimated_units";
	public final static String ESTIMATED_MINUTES = "estimated_min";
	public final static String ESTIMATED_SMS = "estimated_sms";
	public final static String ESTIMATED_TOTAL_COSTS = "estimated_total_costs";
	public final static String ESTIMATED_COSTS = "estimated_costs";
	
	/**
	 * Free allowance keys match the estimate keys above one for one, except that there is no free
	 * counterpart of ESTIMATED_TOTAL_COSTS.
	 */
	public final static String FREE_MOBILE_DATA = "free_mobile_data";
	public final static String FREE_UNITS = "free_units";
	public final static String FREE_MINUTES = "free_min";
	public final static String FREE_SMS = "free_sms";
	public final static String FREE_COSTS = "free_costs";
	
	public final static String REMAINING_DAYS = "remaining_days";
	public final static String BILLED_CALL_COUNT = "billed_call_count";
	
	public final static String COSTS_MOBILE_DATA = "costs_mobile_data";
	public final static String COSTS_UNITS = "costs_units";
	public final static String COSTS_TOTAL = "costs_total";
	public final static String COSTS_MESSAGES = "costs_sms";
	public final static String COSTS_CALLS = "costs_call";
	public final static String COSTS_COMBINED = "costs_combined";
	
	public final static String OUTGOING_CALLS_LENGTH_AVERAGE = "out_calls_lenght_average";
	public final static String OUTGOING_SEC_PAYED_WEEK_AVERAGE = "out_sec_payed_month_average";
	public final static String OUTGOING_SEC_PAYED_MONTH_AVERAGE = "out_sec_payed_week_average";

	public final static String SMS_SENT_MONTH_AVERAGE = "sms_sent_month_average";
	public final static String SMS_SENT_WEEK_AVERAGE = "sms_sent_daily_average";
	public final static String SMS_SENT_PAID_AVERAGE_CHARACTERS = "sms_sent_paid_average_characters";
	
	/**
	 * Call and SMS counters come in pairs: a plain value and the same value with "_month"
	 * appended, for example INCOMING_SEC is "in_sec" and INCOMING_SEC_MONTH is "in_sec_month".
	 */
	public final static String INCOMING_CALLS = "in_calls";
	public final static String INCOMING_CALLS_MONTH = "in_calls_month";
	public final static String INCOMING_SEC = "in_sec";
	public final static String INCOMING_SEC_MONTH = "in_sec_month";
	public final static String INCOMING_SEC_PAYED = "in_sec_payed";
	public final static String INCOMING_SEC_PAYED_MONTH = "in_sec_payed_month";

	public final static String OUTGOING_CALLS = "out_calls";
	public final static String OUTGOING_CALLS_MONTH = "out_calls_month";
	public final static String OUTGOING_SEC = "out_sec";
	public final static String OUTGOING_SEC_MONTH = "out_sec_month";
	public final static String OUTGOING_SEC_PAYED = "out_sec_payed";
	public final static String OUTGOING_SEC_PAYED_MONTH = "out_sec_payed_month";

	public final static String SMS_SENT = "sms_sent";
	public final static String SMS_SENT_MONTH = "sms_sent_month";
	public final static String SMS_SENT_PAID = "sms_sent_paid";
	public final static String SMS_SENT_PAID_MONTH = "sms_sent_paid_month";
	
	public final static String SMS_INBOX = "sms_inbox";
	public final static String SMS_INBIX_MONTH = "sms_inbox_month";
	public final static String SMS_INBOX_PAID = "sms_inbox_paid";
	public final static String SMS_INBIX_PAID_MONTH = "sms_inbox_paid_month";
	
	public final static String CALLS_MISSED = "calls_missed";
	public final static String CALLS_MISSED_MONTH = "calls_missed_month";
	public final static String CALLS_FAILED = "calls_failed";
	public final static String CALLS_FAILED_MONTH = "calls_failed_month";
	
	/**
	 * These values say "billed" where the field names say PAID, so look keys up through the
	 * constants rather than by spelling.
	 */
	public final static String INCOMING_PAID_CALLS_MONTH = "in_billed_calls_month";
	public final static String OUTGOING_PAID_CALLS_MONTH = "out_billed_calls_month";
	
	/**
	 * Traffic keys use the upper-case constant name itself as the value; string comparison is case
	 * sensitive, so "DAILY_WIFI" and "daily_wifi" would be different keys.
	 */
	public final static String DAILY_WIFI_IN = "DAILY_WIFI_IN"; 
	public final static String DAILY_WIFI_OUT = "DAILY_WIFI_OUT";
	public final static String DAILY_MOBILE_IN = "DAILY_MOBILE_IN";
	public final static String DAILY_MOBILE_OUT = "DAILY_MOBILE_OUT";
	public final static String DAILY_WIFI = "DAILY_WIFI";
	public final static String DAILY_MOBILE = "DAILY_MOBILE";
	
	/**
	 * Each period block has the same six keys: in and out for each network plus one per network
	 * with no direction, and only the prefix DAILY, MONTHLY or ALLTIME changes.
	 */
	public final static String MONTHLY_WIFI_IN = "MONTHLY_WIFI_IN"; 
	public final static String MONTHLY_WIFI_OUT = "MONTHLY_WIFI_OUT";
	public final static String MONTHLY_MOBILE_IN = "MONTHLY_MOBILE_IN";
	public final static String MONTHLY_MOBILE_OUT = "MONTHLY_MOBILE_OUT";
	public final static String MONTHLY_WIFI = "MONTHLY_WIFI";
	public final static String MONTHLY_MOBILE = "MONTHLY_MOBILE";
	
	public final static String ALLTIME_WIFI_IN = "ALLTIME_WIFI_IN";
	public final static String ALLTIME_WIFI_OUT = "ALLTIME_WIFI_OUT";
	public final static String ALLTIME_MOBILE_IN = "ALLTIME_MOBILE_IN";
	public final static String ALLTIME_MOBILE_OUT = "ALLTIME_MOBILE_OUT";
	public final static String ALLTIME_WIFI = "ALLTIME_WIFI";
	public final static String ALLTIME_MOBILE = "ALLTIME_MOBILE";
}
