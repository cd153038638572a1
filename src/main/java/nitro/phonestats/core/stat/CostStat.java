/*
 * Base class for cost stats. Subclasses supply the total, the unit price and whether the feature
 * is on, and this class turns the total into a rounded Long in the currency's smallest unit and
 * into a formatted money string. Costs are computed on demand, so buffering and loading do
 * nothing.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.NitroUtils;

/**
 * base class for the cost calculations.
 */
public abstract class CostStat extends Stat<Long> {

    private static final String currency = NitroUtils.getCurrency();
    private static final int currencydigits = NitroUtils.getCurrencyDigits();

    public CostStat(Context ctx) {
        super(ctx);
    }

    public abstract double getCosts();

    public abstract double getCostsPerUnit();

    public abstract boolean useCostFeature();

    @Override
    public Long getValue() {
        // The costs in the currency's smallest unit, rounded: 3.75 with two digits gives 375.
        return Math.round(getCosts() * Math.pow(10, currencydigits));
    }

    @Override
    public String toString(Context ctx, boolean withUnit) {
        String costsValS = "-";
        if (useCostFeature()) {
            costsValS = String.format("%." + currencydigits + "f",
                    (float) getCosts());
            costsValS += withUnit ? " " + currency : "";
        }
        return costsValS;

    }

    public void reset() {
        mValue = 0l;
    }

    public void buffer() {
        // do nothing
    }

    public void loadBuffered() {
        // do nothing
    }

}
