/*
 * Counts calls in mValue, one per increment, and saves and restores the count through
 * PersistentBuffer under the stat key, reading 0 when nothing is stored.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.PersistentBuffer;

public class CallCountStat extends Stat<Long> {

    public CallCountStat(Context ctx) {
        super(ctx);
        mUnitResource = R.string.unit_calls;
    }

    public void increment() {
        mValue++;
    }

    public void reset() {
        mValue = 0l;
    }

    public void buffer() {
        PersistentBuffer.getInstance(ctx).setLongValue(getKey(), mValue);
    }

    public void loadBuffered() {
        mValue = PersistentBuffer.getInstance(ctx).getLongValue(getKey(), 0l);
    }

}
