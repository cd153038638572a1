/*
 * Formats as money text an estimate that EstimationStat computes over a cost stat.
 * getEstimatedCosts treats getEstimated's result as an amount in the currency's smallest unit and
 * scales it back by the currency's digits.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.NotEnabledOptionException;

/**
 * estimates the costs.
 */
public class CostEstimationStat extends EstimationStat {

    private static final String currency = NitroUtils.getCurrency();
    private static final int currencydigits = NitroUtils.getCurrencyDigits();

    public CostEstimationStat(Context ctx, CostStat baseStat) {
        super(ctx, baseStat);
    }

    @Override
    public String toString(Context ctx, boolean withUnit) {
        String costsValS = "-";
        double costsVal;
        try {
            costsVal = getEstimatedCosts();
        } catch (NotEnabledOptionException e) {
            // A disabled option shows "-" instead of a number.
            return costsValS;
        }
        costsValS = String.format("%." + currencydigits + "f",
                (float) costsVal);
        costsValS += withUnit ? " " + currency : "";
        return costsValS;
    }

    public double getEstimatedCosts() throws NotEnabledOptionException {
        long cost = getEstimated();
        // -1 is passed through unchanged; otherwise, with two digits, 375 becomes 3.75.
        return cost == -1 ? -1 : cost / Math.pow(10, currencydigits);
    }
}
