/*
 * Estimates paid SMS for the month by extrapolating outgoing messages, plus incoming ones when
 * they are billed. With minute exchange on, it adds estimated call minutes converted to messages.
 * The constructor registers this stat with the minute estimation, so each estimation can read the
 * other's plain figure.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.settings.core.Settings;

public class SmsEstimationStat extends EstimationStat {
	
	private SmsCountStat outgoingPaidSMSMonthly;
	private SmsCountStat incomingPaidSMSMonthly;
	private MinuteEstimationStat minuteEstimationTransferBase;

	public SmsEstimationStat(Context ctx,
			SmsCountStat outgoingPaidSMSMonthly,
			SmsCountStat incomingPaidSMSMonthly,
			MinuteEstimationStat minuteEstimationTransferBase) {
		// A null base is passed because getEstimated is overridden and reads two counters instead.
		super(ctx, null);
		setUnitResource(R.string.unit_sms);
		this.outgoingPaidSMSMonthly = outgoingPaidSMSMonthly;
		this.incomingPaidSMSMonthly = incomingPaidSMSMonthly;
		this.minuteEstimationTransferBase = minuteEstimationTransferBase;
		// This backlink lets MinuteEstimationStat.getEstimated convert SMS into seconds.
		minuteEstimationTransferBase.setSmsEstimationTransferBase(this);
	}
	
	/**
	 * Throws NotEnabledOptionException when extrapolation is off or too early, through
	 * getEstimation.
	 */
	public long getPlainEstimated() throws NotEnabledOptionException {
		return getEstimation(outgoingPaidSMSMonthly) + (Settings.bilIncomingMessages(ctx) ?
				getEstimation(incomingPaidSMSMonthly) : 0);
	}

	/**
	 * Only the plain minute figure is read, which avoids an endless loop between the two
	 * estimations. Example: ratio 2 and 40 plain estimated minutes add round(0.5 * 40) = 20
	 * messages.
	 */
	@Override
	public long getEstimated() throws NotEnabledOptionException {
		// Adds estimated plain minutes as messages at 1/ratio, as the SMS limit weighs them.
		return getPlainEstimated() + (Settings.useMinuteExchange(ctx) ?
				Math.round((1d / Settings.getMinuteExchangeRatio(ctx))
						* minuteEstimationTransferBase.getPlainEstimatedMinutes()) : 0l);
	}
	
}
