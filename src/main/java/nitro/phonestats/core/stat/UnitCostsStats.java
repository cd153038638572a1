/*
 * Converts overuse of the unit limit into money: units consumed beyond the limit held by the given
 * UnitLimitStat are multiplied by the configured price per unit, and only when the unit cost
 * setting is switched on.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.settings.core.Settings;

public class UnitCostsStats extends CostStat {

    private UnitLimitStat costBase;

    public UnitCostsStats(Context ctx, UnitLimitStat costBase) {
        super(ctx);
        this.costBase = costBase;
    }

    @Override
    public double getCosts() {
        // Costs arise only once remaining units go negative; for example, remaining -30 at 0.1 per
        // unit gives abs(0.1 * -30) = 3.0, while any non-negative remainder or a disabled cost
        // feature yields 0.
        return useCostFeature() && costBase.getRemaining() < 0 ? Math.abs(getCostsPerUnit() * costBase.getRemaining()) : 0d;
    }

    @Override
    public double getCostsPerUnit() {
        return Settings.getUnitsCosts(ctx);
    }

    @Override
    public boolean useCostFeature() {
        return Settings.useUnitCosts(ctx);
    }

}
