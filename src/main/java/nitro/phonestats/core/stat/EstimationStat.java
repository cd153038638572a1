/*
 * Extrapolates a monthly Long statistic to the end of the bill month from its average per day so
 * far. getEstimation is the shared step. It checks the extrapolate setting and the days elapsed
 * since the bill month began, and throws NotEnabledOptionException when either rules the estimate
 * out. Subclasses pass their own base stats to it, while getEstimated uses the one given to the
 * constructor. toString turns that exception into "-". reset, buffer and loadBuffered do nothing,
 * because the value is computed on each call rather than stored.
 */
package nitro.phonestats.core.stat;

import android.content.Context;

import java.util.Date;

import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.Settings;

public class EstimationStat extends Stat<Long> {

	private Stat<Long> baseStat;

	public EstimationStat(Context ctx, Stat<Long> baseStat) {
		super(ctx);
		this.baseStat = baseStat;
	}
	
	@Override
	public void reset() {}

	@Override
	public void buffer() {}

	@Override
	public void loadBuffered() {}

	public boolean useEstimationFeature() {
		return Settings.useExtrapolateFeature(ctx);
	}
	
	public long getEstimated() throws NotEnabledOptionException {
		return getEstimation(baseStat);
	}
	
	/**
	 * Uses the same day threshold as getEstimation but ignores the extrapolate setting.
	 */
	public boolean shouldDisplay() {
		Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
		return StatsUtils.daysFrom(monthBeginning) > StatManager.DAYS_DONE_FOR_EXTRAPOLATE;
	}

	/**
	 * The remaining days are counted with one extra day. Example: a value of 300 after 10 days
	 * gives 30 per day; with daysTill 19 the result is 300 + round(20 * 30) = 900.
	 */
	protected long getEstimation(Stat<Long> stat) throws NotEnabledOptionException {
		if (!Settings.useExtrapolateFeature(ctx))
			throw new NotEnabledOptionException("extrapolate off");
		Date monthBeginning = StatsUtils.calcBillMonthBeginning(ctx);
		long daysDone = StatsUtils.daysFrom(monthBeginning);
		if (daysDone <= StatManager.DAYS_DONE_FOR_EXTRAPOLATE)
			throw new NotEnabledOptionException("too early for estimation");
		double dataPerDay = (double)stat.getValue() / daysDone;
		long daysTill = StatsUtils.daysTill(StatsUtils.incrMonth(monthBeginning));
		long estimatedData = stat.getValue()
				+ Math.round((1 + daysTill) * dataPerDay);
		NitroUtils.debug("estimatedData: " + estimatedData);
		return estimatedData;
	}
	
	/**
	 * Any NotEnabledOptionException yields "-" instead of a number.
	 */
	public String toString(Context ctx, boolean unitAdded) {
		String s = "-";
		long estimated;
		try {
			estimated = getEstimated();
		} catch (NotEnabledOptionException e) {
			return s;
		}
        s = estimated + 
        		(unitAdded ? (" " + getUnit(ctx)) : "");
		return s;
	}

}
