/*
 * Formats the extrapolated data volume of a TrafficStat as a file size or in MB, showing "-" when
 * estimation is unavailable.
 */
package nitro.phonestats.core.stat;

import android.content.Context;
import android.text.format.Formatter;

import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.traffic.TrafficEngine;

public class TrafficEstimationStat extends EstimationStat {

	public TrafficEstimationStat(Context ctx, TrafficStat baseStat) {
		super(ctx, baseStat);
	}

	public String toString(Context ctx, boolean unitAdded) {
		// The unitAdded argument is ignored, and true is always passed on.
		return toString(ctx, true, false);
	}

	public String toString(Context ctx, boolean unitAdded, boolean forceMB) {
		String s = "-";
		try {
			// When forceMB is false, unitAdded has no effect, because Formatter.formatFileSize
			// chooses its own unit.
			s = !forceMB ? Formatter.formatFileSize(ctx,
					getEstimated()) : TrafficEngine.formatDataNumberInMB(
					getEstimated(), unitAdded);
		} catch (NotEnabledOptionException e) {
		}
		return s;
	}

}
