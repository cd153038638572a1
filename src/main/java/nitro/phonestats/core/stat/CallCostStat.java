/*
 * Computes call costs from the minute limit stat and the billed call count. Both are read on every
 * getCosts call, so the result follows their current values, and the minute price and connection
 * fee come from the settings.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.stat.base.IsDynamic;
import nitro.phonestats.settings.core.Settings;

/**
 * calculates the call costs.
 */
public class CallCostStat extends CostStat implements IsDynamic {

    private CallMinuteLimitStat costBaseMinutes;
    private BilledCallCountStat costBaseCalls;

    public CallCostStat(Context ctx,
                        CallMinuteLimitStat costBaseMinutes,
                        BilledCallCountStat costBaseCalls) {
        super(ctx);
        this.costBaseMinutes = costBaseMinutes;
        this.costBaseCalls = costBaseCalls;
    }

    public double getCosts() {
        double result = 0.0;
        if (useCostFeature()) {
            // With a limit active, only minutes beyond it are charged: a remaining value of -12 at
            // 0.09 per minute gives 1.08, and a remaining value of zero or more gives 0.
            if (costBaseMinutes.useLimit() && (costBaseMinutes.getRemaining() < 0)) {
                result = Math.abs(getCostsPerUnit() * costBaseMinutes.getRemaining());
            } else if (!costBaseMinutes.useLimit()) {
                // Without a limit every used minute is charged, including any SMS weight that
                // getUsedValue adds.
                result = getCostsPerUnit() * (costBaseMinutes.getUsedValue());
            }
        }

        // The connection fee is added for each billed call even when the minute-cost feature is
        // off.
        if (Settings.useConnectionFee(ctx)) {
            result += costBaseCalls.getValue() * Settings.getConnectionFees(ctx);
        }

        return result;
    }

    @Override
    public boolean useCostFeature() {
        return Settings.useCallCostsFeature(ctx);
    }

    @Override
    public double getCostsPerUnit() {
        return Settings.getMinutePrice(ctx);
    }
}
