/*
 * Computes SMS costs from the message price and the SMS limit stat, but only while the SMS cost
 * feature is on.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.settings.core.Settings;

public class SmsCostStat extends CostStat {

	private SmsCountLimitStat costBase;

	public SmsCostStat(Context ctx, SmsCountLimitStat costBase) {
		super(ctx);
		this.costBase = costBase;
	}

	@Override
	public double getCosts() {
		// With a limit, only messages over it are charged: a remaining value of -5 at price 0.2
		// costs 1.0, and a non-negative remaining costs 0. Without a limit, every used message is
		// charged, including the call weight.
		if (useCostFeature()) {
			if (costBase.useLimit() && costBase.getRemaining() < 0)
				return Math.abs(getCostsPerUnit() * costBase.getRemaining());
			else if (!costBase.useLimit())
				return getCostsPerUnit() * costBase.getUsedValue();
		}
		return 0;
	}

	@Override
	public double getCostsPerUnit() {
		return Settings.getMessagePrice(ctx);
	}

	@Override
	public boolean useCostFeature() {
		return Settings.useSMSCostsFeature(ctx);
	}

}
