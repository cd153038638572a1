/*
 * Tracks a combined unit budget in which call minutes and weighted SMS draw on one allowance read
 * from Settings. Outgoing minutes and messages always count, while incoming ones count only when
 * the matching billing setting is on. The remainder is max minus used and can turn negative, which
 * UnitCostsStats relies on.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.settings.core.Settings;

public class UnitLimitStat extends LimitStat {

    private CallSecondsStat outMin;
    private CallSecondsStat inMin;
    private SmsCountStat outMsg;
    private SmsCountStat inMsg;

    public UnitLimitStat(Context ctx, CallSecondsStat outMin, CallSecondsStat inMin, SmsCountStat outMsg, SmsCountStat inMsg) {
        super(ctx);
        setUnitResource(R.string.unit_units);
        this.outMin = outMin;
        this.inMin = inMin;
        this.outMsg = outMsg;
        this.inMsg = inMsg;
    }

    @Override
    public Long getMax() {
        return Settings.getMinuteUnits(ctx);
    }

    @Override
    public Long getRemaining() {
        // Not clamped at zero, so overuse shows as a negative number here and in toString.
        return getMax() - getUsedValue();
    }

    public Long getRemainingSMS() {
        // Expresses the remaining units as a message count; for example, 60 units left at a ratio
        // of 2 gives 30 SMS.
        return Math.round((getMax() - getUsedValue()) / Settings.getUnitsRatio(ctx));
    }

    @Override
    public boolean useLimit() {
        return Settings.useUnitLimit(ctx);
    }

    @Override
    public long getUsedValue() {
        // When the unit limit is off, the SMS weight is 0, so only minutes count.
        return getUsedMinutes() + getSmsWeight();
    }

    @Override
    public long getUsedPlainValue() {
        throw new UnsupportedOperationException();
    }

    public long getUsedMinutes() {
        long used = outMin.getMinuteValue();
        // Incoming call minutes are added only when billing of incoming minutes is enabled.
        used += Settings.billIncomingMinutes(ctx) ? inMin.getMinuteValue() : 0;
        return used;
    }

    public long getUsedSMS() {
        long used = outMsg.getValue();
        used += Settings.bilIncomingMessages(ctx) ? inMsg.getValue() : 0;
        return used;
    }

    public long getSmsWeight() {
        // Converts messages into units with rounding; for example, 30 SMS at a ratio of 0.5 weigh
        // 15 units.
        return useLimit() ? Math.round(Settings.getUnitsRatio(ctx) * getUsedSMS()) : 0;
    }

    @Override
    public String toString(Context ctx, boolean unitAdded) {
        return getRemaining() + (unitAdded ? " " + getUnit(ctx) : "");
    }

}
