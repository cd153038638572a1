/*
 * Estimates billed call seconds for the month by extrapolating outgoing calls, plus incoming calls
 * when incoming minutes are billed. With minute exchange on, it also converts estimated SMS into
 * call time through the exchange ratio. The SMS estimation must be set through
 * setSmsEstimationTransferBase before getEstimated runs with exchange on; SmsEstimationStat's
 * constructor does this.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.helper.formatter.CallLengthValue;
import nitro.phonestats.settings.core.Settings;

public class MinuteEstimationStat extends EstimationStat {

	private CallSecondsStat outgoingPayedMinutesMonthly;
	private CallSecondsStat incomingPayedMinutesMonthly;
	private SmsEstimationStat smsEstimationTransferBase;

	public MinuteEstimationStat(Context ctx,
			CallSecondsStat outgoingPayedCallSecondsMonthly,
			CallSecondsStat incomingPayedCallSecondsMonthly) {
		// No single base stat is used, so the inherited getEstimated is replaced.
		super(ctx, null);
		this.outgoingPayedMinutesMonthly = outgoingPayedCallSecondsMonthly;
		this.incomingPayedMinutesMonthly = incomingPayedCallSecondsMonthly;
	}

	@Override
	public long getEstimated() throws NotEnabledOptionException {
		// SMS times the ratio gives minutes, and the factor 60 gives seconds. Example: ratio 2 and
		// 10 estimated SMS add 20 minutes, which is 1200 seconds. The cast truncates any fraction.
		return getPlainEstimated() +
				(long) ((Settings.useMinuteExchange(ctx) ? Settings
						.getMinuteExchangeRatio(ctx)
						* smsEstimationTransferBase.getPlainEstimated() : 0d) * 60d);
	}

	/**
	 * This variant leaves out the SMS share, which lets SmsEstimationStat read it without calling
	 * back into its own estimate.
	 */
	public long getPlainEstimated() throws NotEnabledOptionException {
		return getEstimation(outgoingPayedMinutesMonthly)
				+ (Settings.billIncomingMinutes(ctx) ? getEstimation(incomingPayedMinutesMonthly)
						: 0);
	}

	public long getEstimatedMinutes() throws NotEnabledOptionException {
		double estimated = getEstimated();
		// Rounds seconds to the nearest minute: 90 seconds gives round(1.5) = 2. A value of -1 is
		// passed through unchanged.
		return (estimated == -1) ? -1 : Math.round(estimated / 60d);
	}

	public long getPlainEstimatedMinutes() throws NotEnabledOptionException {
		double estimated = getPlainEstimated();
		return (estimated == -1) ? -1 : Math.round(estimated / 60d);
	}

	public String toString(Context ctx, boolean unitAdded) {
		String s = "-";
		long estimated;
		try {
			estimated = getEstimated();
		} catch (NotEnabledOptionException e) {
			return s;
		}
		// The estimate is in seconds and is formatted as a call length, in hours when the hours
		// display setting is on.
		CallLengthValue val = new CallLengthValue(estimated, ctx);
		s = val.getTextRepresentation(unitAdded, Settings.useHoursDisplay(ctx),
				false);
		return s;
	}

	public void setSmsEstimationTransferBase(
			SmsEstimationStat smsEstimationTransferBase) {
		this.smsEstimationTransferBase = smsEstimationTransferBase;
	}

}
