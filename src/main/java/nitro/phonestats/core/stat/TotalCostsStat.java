/*
 * Sums the combined usage costs and the basic fees. The cost feature counts as on when the
 * combined stat uses costs or basic fees are enabled. There is no price per unit, so
 * getCostsPerUnit throws UnsupportedOperationException.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.settings.core.Settings;

public class TotalCostsStat extends CostStat {

	private CombinedCostStat costsBase;

	public TotalCostsStat(Context ctx, CombinedCostStat costsBase) {
		super(ctx);
		this.costsBase = costsBase;
	}

	@Override
	public double getCosts() {
		return costsBase.getCosts() + Settings.getBasicFees(ctx);
	}

	@Override
	public double getCostsPerUnit() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean useCostFeature() {
		return costsBase.useCostFeature() || Settings.useBasicFees(ctx); 
	}

}
