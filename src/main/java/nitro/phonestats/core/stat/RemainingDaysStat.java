/*
 * Reports the days left until the next bill month starts. The cap is the length of the current
 * bill month, and the used value is the days already past. All three are recomputed from the bill
 * month beginning on every call, so nothing is stored or buffered.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import java.util.Date;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.StatsUtils;

public class RemainingDaysStat extends LimitStat {

	public RemainingDaysStat(Context ctx) {
		super(ctx);
		setUnitResource(R.string.unit_remaining_days);
	}

	/**
	 * This overrides LimitStat's reset so that mValue stays untouched, since the value is always
	 * derived from dates.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void buffer() {
	}

	@Override
	public void loadBuffered() {
	}

	@Override
	public Long getMax() {
		Date monthStart = StatsUtils.calcBillMonthBeginning(ctx);
		Date monthEnd = StatsUtils.incrMonth(monthStart);

		return StatsUtils.daysBetween(monthStart, monthEnd);
	}

	@Override
	public Long getRemaining() {
		Date monthStart = StatsUtils.calcBillMonthBeginning(ctx);
		Date monthEnd = StatsUtils.incrMonth(monthStart);

		return StatsUtils.daysTill(monthEnd);
	}

	@Override
	public boolean useLimit() {
		return true;
	}

	@Override
	public long getUsedValue() {
		return getUsedPlainValue();
	}

	@Override
	public long getUsedPlainValue() {
		// Example: a 30-day bill month with 12 days remaining gives 18 used days.
		return getMax() - getRemaining();
	}

	@Override
	public Long getValue() {
		return getRemaining();
	}

}
