/*
 * Computes data costs from the traffic limit stat, charging only the overage when a limit is set
 * and all used data otherwise.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.settings.core.Settings;

public class TrafficCostStat extends CostStat {

	private TrafficLimitStat costBase;

	public TrafficCostStat(Context ctx, TrafficLimitStat costBase) {
		super(ctx);
		this.costBase = costBase;
	}

	@Override
	public double getCosts() {
		if (useCostFeature()) {
			// Example: a price of 0.5 and a remaining value of -2,097,152 bytes give 0.5 / 1048576
			// * 2097152 = 1.0.
			if (costBase.useLimit() && costBase.getRemaining() < 0)
				return Math.abs(getCostsPerUnit() * costBase.getRemaining());
			else if (!costBase.useLimit())
				return getCostsPerUnit() * costBase.getUsedValue();
		}
		return 0d;
	}

	/**
	 * The configured data price divided down to a per-byte rate
	 */
	@Override
	public double getCostsPerUnit() {
		return Settings.getDataPrice(ctx) / 1024f / 1024f;
	}

	@Override
	public boolean useCostFeature() {
		return Settings.useDataCostFeature(ctx);
	}

}
