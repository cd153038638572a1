/*
 * Accumulates call length in seconds in mValue and persists it under the stat key. Text output
 * goes through CallLengthValue without seconds precision, so the stored seconds appear as rounded
 * minutes or in an hours form, depending on the hours-display setting.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.PersistentBuffer;
import nitro.phonestats.core.helper.formatter.CallLengthValue;
import nitro.phonestats.settings.core.Settings;

public class CallSecondsStat extends Stat<Long> {

    public CallSecondsStat(Context ctx) {
        super(ctx);
        mUnitResource = R.string.unit_minutes;
    }

    public String toString(Context ctx, boolean withUnit) {
        String val;
        Long value = getValue();
        // A null value prints the literal text "NULL" instead of being formatted.
        if (value != null) {
            CallLengthValue valconv = new CallLengthValue(value, ctx);
            val = valconv.getTextRepresentation(withUnit, useHoursDisplay(), false);
        } else {
            val = "NULL";
        }
        return val;
    }

    private boolean useHoursDisplay() {
        return Settings.useHoursDisplay(ctx);
    }

    public void addValue(int val) {
        mValue += val;
    }

    /**
     * returns the minute value (rounded)
     */
    public Long getMinuteValue() {
        // Rounds half up: 150 s gives 2.5, so 3 minutes.
        return Math.round(getValue() / 60d);
    }

    public void reset() {
        mValue = 0l;
    }

    public void buffer() {
        PersistentBuffer.getInstance(ctx).setLongValue(getKey(), getValue());
    }

    public void loadBuffered() {
        mValue = PersistentBuffer.getInstance(ctx).getLongValue(getKey(), 0l);
    }
}
