/*
 * Derives the billed call count from the incoming and outgoing CallCountStats and holds no value
 * of its own, so reset, buffer and loadBuffered do nothing.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.stat.base.IsDynamic;
import nitro.phonestats.settings.core.Settings;

public class BilledCallCountStat extends Stat<Long> implements IsDynamic {

    private CallCountStat ingoingCalls;
    private CallCountStat outgoingCalls;

    public BilledCallCountStat(Context ctx, CallCountStat in, CallCountStat out) {
        super(ctx);
        mUnitResource = R.string.unit_calls;
        this.ingoingCalls = in;
        this.outgoingCalls = out;
    }

    public Long getValue() {
        // Incoming calls count only when incoming minutes are billed: 3 in and 5 out give 8 in
        // that case, otherwise 5.
        return Settings.billIncomingMinutes(ctx) ?
                ingoingCalls.getValue() + outgoingCalls.getValue() :
                outgoingCalls.getValue();
    }

    public void reset() {
        //do nothing, the value is derived from the CallCountStats
    }

    public void buffer() {
        //do nothing
    }

    public void loadBuffered() {
        //do nothing
    }
}
