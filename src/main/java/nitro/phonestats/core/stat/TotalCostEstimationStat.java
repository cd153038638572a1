/*
 * Adds the basic fees to the estimated costs of the base cost stat. When estimation is unavailable
 * and NotEnabledOptionException is thrown, the result falls back to the basic fees alone.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.settings.core.Settings;

public class TotalCostEstimationStat extends CostEstimationStat {

	public TotalCostEstimationStat(Context ctx, CostStat baseStat) {
		super(ctx, baseStat);
	}
	
	@Override
	public double getEstimatedCosts() {
		double cost;
		try {
			cost = super.getEstimatedCosts() + Settings.getBasicFees(ctx);
		} catch (NotEnabledOptionException e) {
			cost = Settings.getBasicFees(ctx);
		}
		return cost;
	}

}
