/*
 * Sums the call, SMS, traffic and unit cost stats into one total each time getCosts runs. The
 * feature counts as on when any of the four has it on.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.stat.base.IsDynamic;

public class CombinedCostStat extends CostStat implements IsDynamic {

    private CallCostStat callCosts;
    private SmsCostStat smsCosts;
    private TrafficCostStat trafficCosts;
    private UnitCostsStats unitCosts;

    public CombinedCostStat(Context ctx,
                            CallCostStat callCosts,
                            SmsCostStat smsCosts,
                            TrafficCostStat trafficCosts,
                            UnitCostsStats unitCosts) {
        super(ctx);
        this.callCosts = callCosts;
        this.smsCosts = smsCosts;
        this.trafficCosts = trafficCosts;
        this.unitCosts = unitCosts;
    }

    @Override
    public double getCosts() {
        // Each part returns its own total, so a part with its feature off still adds whatever it
        // returns, such as the connection fees CallCostStat includes.
        return callCosts.getCosts() + smsCosts.getCosts() + trafficCosts.getCosts() + unitCosts.getCosts();
    }

    @Override
    public double getCostsPerUnit() {
        // A combined total has no single per-unit price, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean useCostFeature() {
        return callCosts.useCostFeature() || smsCosts.useCostFeature() || trafficCosts.useCostFeature()
                || unitCosts.useCostFeature();
    }
}
