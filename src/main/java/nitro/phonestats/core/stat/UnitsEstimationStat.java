/*
 * Projects unit usage for the billing month by combining the minute estimate with the SMS
 * estimate, weighting messages by the configured units ratio.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import java.util.Date;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.Settings;

public class UnitsEstimationStat extends EstimationStat {

    private MinuteEstimationStat minutesBase;
    private SmsEstimationStat smsBase;

    public UnitsEstimationStat(Context ctx, MinuteEstimationStat minuteBase, SmsEstimationStat smsBase) {
        super(ctx, null);
        setUnitResource(R.string.unit_units);
        minutesBase = minuteBase;
        this.smsBase = smsBase;
    }

    @Override
    public long getEstimated() throws NotEnabledOptionException {
        Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
        // Too few days into the billing month: returns -1 as a "no estimate yet" value instead of
        // extrapolating.
        if (StatsUtils.daysFrom(monthBeginning) <= StatManager.DAYS_DONE_FOR_EXTRAPOLATE) {
            return -1;
        }

        // The SMS part is truncated by the cast rather than rounded; for example, 200 estimated
        // minutes plus 0.5 * 51 messages gives 200 + 25 = 225.
        return minutesBase.getPlainEstimatedMinutes() + (long) (Settings.getUnitsRatio(ctx) * smsBase.getPlainEstimated());
    }

}
