/*
 * Tracks the money left under the configured cost limit. The limit comes from the settings, and
 * the amount spent comes from the wrapped cost stat on every call. Long results are in the
 * currency's smallest unit, while toString formats the remaining double. The used-value methods
 * are not supported and throw.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;

/**
 * calculates the costs remaining until the cost limit is reached.
 */
public class CostLimitStat extends LimitStat {

    private static final String currency = NitroUtils.getCurrency();
    private static final int currencydigits = NitroUtils.getCurrencyDigits();
    CostStat costBase;

    public CostLimitStat(Context ctx, TotalCostsStat costBase) {
        super(ctx);
        this.costBase = costBase;
    }

    @Override
    public Long getMax() {
        // Example: a limit of 10.5 with two currency digits gives 1050.
        return Math.round(getMaxDouble() * Math.pow(10, currencydigits));
    }

    @Override
    public Long getRemaining() {
        // Rounding happens after the subtraction: 10.00 - 3.456 = 6.544, times 100 is 654.4, which
        // gives 654.
        return Math.round(getRemainingDouble() * Math.pow(10, currencydigits));
    }

    @Override
    public long getUsedValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean useLimit() {
        return Settings.useCostLimit(ctx);
    }

    public double getMaxDouble() {
        return Settings.getCostlimit(ctx);
    }

    public double getRemainingDouble() {
        // Goes negative once the costs pass the limit.
        return getMaxDouble() - getCosts();
    }

    public double getCosts() {
        return costBase.getCosts();
    }

    @Override
    public Long getValue() {
        return Math.round(getCosts() * Math.pow(10, currencydigits));
    }

    @Override
    public String toString(Context ctx, boolean withUnit) {
        String costsValS;
        // With the limit off only "-" is shown, whatever has been spent.
        if (useLimit()) {
            costsValS = String.format("%." + currencydigits + "f",
                    (float) getRemainingDouble());
            costsValS += withUnit ? " " + currency : "";
        } else {
            costsValS = "-";
        }
        return costsValS;
    }

    @Override
    public long getUsedPlainValue() {
        throw new UnsupportedOperationException();
    }
}
