/*
 * Reports the call minutes left under the configured call-time limit. Used minutes are the rounded
 * outgoing minutes, plus incoming minutes when those are billed, plus an SMS weight when minute
 * exchange is on. The SMS stat must be set through setSmsTransferBase before getSmsWeight runs
 * with minute exchange enabled.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.base.IsDynamic;
import nitro.phonestats.settings.core.Settings;

/**
 * calculates the remaining call minutes
 */
public class CallMinuteLimitStat extends LimitStat implements IsDynamic {

    private SmsCountLimitStat smsTransferBase;
    private CallSecondsStat outMin;
    private CallSecondsStat inMin;

    public CallMinuteLimitStat(Context ctx, CallSecondsStat out, CallSecondsStat in) {
        super(ctx);
        this.outMin = out;
        this.inMin = in;
        mUnitResource = R.string.unit_minutes;
    }

    @Override
    public Long getMax() {
        // With the limit off the maximum is 0, so getRemaining goes negative as soon as any
        // minutes are used.
        return !useLimit() ?
                0L :
                Long.valueOf(Settings.getCalltimeLimit(ctx));
    }

    @Override
    public Long getValue() {
        return getRemaining();
    }

    @Override
    public Long getRemaining() {
        return getMax() - getUsedValue();
    }


    @Override
    public String toString(Context ctx, boolean withUnit) {
        String val;
        if (!useLimit()) {
            val = "-";
        } else {
            val = getValue() + "";
            if (withUnit)
                val += " " + ctx.getString(mUnitResource);
            NitroUtils.log("value: " + val);
        }
        return val;
    }


    @Override
    public boolean useLimit() {
        return Settings.useCalltimeLimit(ctx);
    }

    @Override
    public long getUsedValue() {
        return getUsedPlainValue() + getSmsWeight();
    }

    public long getSmsWeight() {
        // Example: a ratio of 0.5 and 7 SMS give round(3.5) = 4 minutes.
        return Settings.useMinuteExchange(ctx) ?
                Math.round(Settings.getMinuteExchangeRatio(ctx) * smsTransferBase.getUsedPlainValue()) :
                0;

    }

    public void setSmsTransferBase(SmsCountLimitStat smsTransferBase) {
        this.smsTransferBase = smsTransferBase;
    }

    @Override
    public long getUsedPlainValue() {
        long sum = 0L;
        // Each side is rounded to whole minutes before adding: 89 s out and 89 s in count as 1 + 1
        // = 2 minutes.
        sum += outMin.getMinuteValue();
        sum += Settings.billIncomingMinutes(ctx) ?
                inMin.getMinuteValue() :
                0;
        return sum;
    }
}
