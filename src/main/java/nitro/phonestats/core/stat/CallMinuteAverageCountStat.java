/*
 * An average stat whose text is shown as a call length: the rounded average goes to
 * CallLengthValue together with the hours-display setting and the precision flag set at
 * construction.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.formatter.CallLengthValue;
import nitro.phonestats.core.stat.base.IsDynamic;
import nitro.phonestats.settings.core.Settings;

public class CallMinuteAverageCountStat extends AverageCountStat implements IsDynamic {

    /**
     * False unless the two-argument constructor sets it; when true, the average is formatted as a
     * plain number of seconds.
     */
    private boolean secondsPrecision;

    public CallMinuteAverageCountStat(Context ctx) {
        super(ctx, R.string.unit_minutes);
    }

    public CallMinuteAverageCountStat(Context ctx, boolean secondsPrecision) {
        super(ctx, R.string.unit_minutes);
        this.secondsPrecision = secondsPrecision;
    }

    @Override
    public String toString(Context ctx, boolean withUnit) {
        CallLengthValue val = new CallLengthValue(getAverage(), ctx);
        return val.getTextRepresentation(withUnit, Settings.useHoursDisplay(ctx), secondsPrecision);
    }
}
