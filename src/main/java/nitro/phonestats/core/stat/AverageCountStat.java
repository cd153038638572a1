/*
 * Keeps a running sum in mValue and an entry count in divider, and reports their rounded quotient
 * as the average. Both are saved to PersistentBuffer, the sum under the stat key and the count
 * under that key plus "_divider", so that loadBuffered can restore both.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.core.helper.PersistentBuffer;
import nitro.phonestats.core.stat.base.IsDynamic;

public class AverageCountStat extends Stat<Long> implements IsDynamic {

    /**
     * Entry count used as the divisor; it is a double so that setDivider can also take a
     * fractional divisor.
     */
    double divider = 0;

    public AverageCountStat(Context ctx, int unitRessource) {
        super(ctx);
        mUnitResource = unitRessource;
    }

    public void addEntry(long value) {
        // Each entry raises the count by one and adds its value to the sum.
        divider++;
        mValue += value;
    }

    public void setNrEntries(long value) {
        divider = value;
    }

    public void setDivider(double divider) {
        this.divider = divider;
    }

    public void reset() {
        divider = 0;
        setValue(0L);
    }

    public String toString(Context ctx, boolean withUnit) {
        return getAverage() + (withUnit ? " " + ctx.getString(mUnitResource) : "");
    }

    /**
     * returns the average of the stored value
     */
    public Long getAverage() {
        // Example: a sum of 10 over 4 entries gives 2.5, rounded to 3. With no entries and a zero
        // sum, 0 / 0.0 is NaN, which Math.round turns into 0.
        return Math.round(mValue / divider);
    }

    public void buffer() {
        PersistentBuffer buff = PersistentBuffer.getInstance(ctx);
        buff.setLongValue(getKey(), mValue);
        buff.setFloatValue(getKey() + "_divider", (float) divider);
    }

    public void loadBuffered() {
        PersistentBuffer buff = PersistentBuffer.getInstance(ctx);
        mValue = buff.getLongValue(getKey(), 0L);
        divider = buff.getFloatValue(getKey() + "_divider", 0f);
    }
}
