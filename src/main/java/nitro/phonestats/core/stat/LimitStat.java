/*
 * Base for stats measured against a cap. The displayed value is what remains, and subclasses
 * supply the cap, the used amount with and without extra weighting, and whether the cap is
 * enabled.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

public abstract class LimitStat extends Stat<Long> {

	public LimitStat(Context ctx) {
		super(ctx);
	}

	public Long getValue() {
		return getRemaining();
	}

	abstract public Long getRemaining();

	abstract public Long getMax();

	public abstract boolean useLimit();

	public void reset() {
		mValue = 0L;
	}

	@Override
	public void buffer() {
	}

	@Override
	public void loadBuffered() {
	}

	abstract public long getUsedValue();

	public abstract long getUsedPlainValue();

}
