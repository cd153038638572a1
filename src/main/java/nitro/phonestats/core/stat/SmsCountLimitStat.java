/*
 * Tracks paid messages against the SMS limit. The used value counts outgoing messages, incoming
 * ones when they are billed, and, with minute exchange on, the call minute stat's plain usage
 * scaled by the inverse ratio. The constructor links this stat back into the minute limit stat, so
 * the two refer to each other.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.settings.core.Settings;

public class SmsCountLimitStat extends LimitStat {

	private SmsCountStat outMsg;
	private SmsCountStat inMsg;
	private CallMinuteLimitStat minuteTransferBase;

	public SmsCountLimitStat(Context ctx, SmsCountStat outMsg, SmsCountStat inMsg, CallMinuteLimitStat minuteTransferBase) {
		super(ctx);
		this.outMsg = outMsg;
		this.inMsg = inMsg;
		this.minuteTransferBase = minuteTransferBase;
		// Hands this stat to the minute stat so the link exists in both directions.
		minuteTransferBase.setSmsTransferBase(this);
		mUnitResource = R.string.unit_sms;
	}

	@Override
	public Long getMax() {
		return (long)Settings.getSMSLimit(ctx);
	}

	@Override
	public Long getRemaining() {
		// The result goes negative once usage passes the limit; SmsCostStat charges that overage.
		return getMax() - getUsedValue();
	}

	public String toString(Context ctx, boolean unitAdded) {
		return !useLimit() ? "-" : super.toString(ctx, unitAdded);
	}
	
	@Override
	public boolean useLimit() {
		return Settings.useSmsLimit(ctx);
	}

	@Override
	public long getUsedValue() {
		return getUsedPlainValue() + getCallWeight();
	}
	
	/**
	 * Example: ratio 2 and a plain minute value of 30 add round(0.5 * 30) = 15 messages.
	 */
	public long getCallWeight() {
		return Settings.useMinuteExchange(ctx) ?
				Math.round( (1d/Settings.getMinuteExchangeRatio(ctx)) * minuteTransferBase.getUsedPlainValue() ) : 0;
	}

	@Override
	public long getUsedPlainValue() {
		// The plain value leaves out the call weight, so the minute stat can read it without
		// looping back.
		return outMsg.getValue() +
				(Settings.bilIncomingMessages(ctx) ? inMsg.getValue() : 0);
	}

}
