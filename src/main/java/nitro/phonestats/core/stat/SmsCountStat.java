/*
 * Counts messages in a Long that callers add to, clear, and persist in PersistentBuffer under the
 * stat's key.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.PersistentBuffer;

public class SmsCountStat extends Stat<Long> {
	
	public SmsCountStat(Context ctx) {
		super(ctx);
		mUnitResource = R.string.unit_sms;
	}

	/**
	 * mValue must be non-null first, through reset, loadBuffered or setValue, or unboxing fails.
	 */
	public void addValue(long addCount) {
		mValue += addCount;
	}

	@Override
	public void reset() {
		mValue = 0L;
	}

	@Override
	public void buffer() {
		PersistentBuffer buffer = PersistentBuffer.getInstance(ctx);
		// The key must be set before buffering, since it names the stored entry.
		buffer.setLongValue(getKey(), mValue);
	}

	@Override
	public void loadBuffered() {
		PersistentBuffer buffer = PersistentBuffer.getInstance(ctx);
		// Falls back to 0 when nothing is stored under the key.
		mValue = buffer.getLongValue(getKey(), 0L);
	}

}
