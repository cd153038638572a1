/*
 * Measures data traffic against the configured data limit, with the remaining bytes as the value.
 * The used amount comes straight from the TrafficStat, and the plain variant is unsupported.
 */
package nitro.phonestats.core.stat;

import android.content.Context;
import android.text.format.Formatter;

import nitro.phonestats.R;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.settings.core.Settings;

public class TrafficLimitStat extends LimitStat {

	private TrafficStat actualData;
	
	public TrafficLimitStat(Context ctx, TrafficStat actualData) {
		super(ctx);
		this.actualData = actualData;
	}

	@Override
	public Long getMax() {
		return Settings.getDataLimit(ctx);
	}

	@Override
	public Long getRemaining() {
		// The result goes negative once traffic exceeds the limit; TrafficCostStat charges that
		// amount.
		return getMax() - getUsedValue();
	}

	public String toString(Context ctx, boolean unitAdded, boolean forceMB) {
		String s;
		if (!useLimit())
			s = "-";
		else {
			Long lValue = getValue(); 
			// A remaining value of exactly -1 shows the interface-not-discovered text instead of a
			// size.
			s = (getValue() == -1) ? 
					ctx.getString(R.string.interface_not_discovered_yet)
					: (!forceMB ? Formatter.formatFileSize(ctx, lValue)
						: TrafficEngine.formatDataNumberInMB(lValue, unitAdded));
		}
		return s;
	}

	@Override
	public boolean useLimit() {
		return Settings.useDataLimit(ctx);
	}

	@Override
	public long getUsedValue() {
		// TrafficStat reports -1 when its interface is not available.
		return actualData.getValue();
	}

	@Override
	public long getUsedPlainValue() {
		// Callers must use getUsedValue, because this variant always throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

}
