/*
 * Static helpers that drive a pair of progress bars inside RemoteViews, given a two-element id
 * array indexed by GOOD and WARN. setProgressColored picks one of four states from the progress,
 * the max and the configured warning threshold, using each bar's primary or secondary progress.
 * setProgress shows the value on the good bar only and clears the warn bar. resetProgress clears
 * both bars.
 */
package nitro.phonestats.widget;

import android.content.Context;
import android.widget.RemoteViews;

import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.WarningProgressBar2;

public class WidgetProgressBarHelper {

	/**
	 * Indices into the id array passed to every helper, which therefore needs at least two
	 * elements.
	 */
	public static final int GOOD = 0;
	public static final int WARN = 1;

	/**
	 * shows the progress colored depending on the configured warning threshold
	 */
	public static void setProgressColored(final int progress, final int max,
			final int[] goodWarnProgressId, final RemoteViews views,
			final Context context) {

		// The threshold is treated as a fraction of max. For example, threshold 0.2 gives
		// warningLimit 0.8, so with max 100 the warning branch needs progress above 80. That
		// applies only when progress is not already above WarningProgressBar2.NORMAL_LIMIT * max.
		// A progress of 50 then falls through to the progress > 0 branch and fills the warn bar.
		double warningLimit = 1 - Settings.getWarningThreshold(context);

		if (progress > WarningProgressBar2.NORMAL_LIMIT * max) {
			// everything ok
			views.setProgressBar(goodWarnProgressId[GOOD], max, progress, false);
			views.setInt(goodWarnProgressId[GOOD],
					"setSecondaryProgress", 0);

			views.setProgressBar(goodWarnProgressId[WARN], max, 0, false);
			views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", 0);
		} else if (progress > max * warningLimit) {
			
			// warning
			views.setProgressBar(goodWarnProgressId[GOOD], max, 0, false);
			// In the warning state the value goes on the good bar's secondary layer, while both
			// primary layers stay at 0.
			views.setInt(goodWarnProgressId[GOOD], "setSecondaryProgress",
					progress);

			views.setProgressBar(goodWarnProgressId[WARN], max, 0, false);
			views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", 0);

		} else if (progress > 0) {
			
			// over threshold
			views.setProgressBar(goodWarnProgressId[GOOD], max, 0, false);
			views.setInt(goodWarnProgressId[GOOD], "setSecondaryProgress", 0);

			views.setProgressBar(goodWarnProgressId[WARN], max, progress, false);
			views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", 0);

		} else {
			
			// over limit
			views.setProgressBar(goodWarnProgressId[GOOD], max, 0, false);
			views.setInt(goodWarnProgressId[GOOD], "setSecondaryProgress", 0);

			views.setProgressBar(goodWarnProgressId[WARN], max, 0, false);
			// At 0 or below, only the warn bar's secondary layer is set, to max, so it spans the
			// whole bar. With max 0 every bar is empty.
			views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", max);
		}

	}
	
	/**
	 * shows the progress on the good bar only, without coloring
	 */
	public static void setProgress(final int progress, final int max,
			final int[] goodWarnProgressId, final RemoteViews views,
			final Context context) {

			views.setProgressBar(goodWarnProgressId[GOOD], max, progress, false);
			views.setInt(goodWarnProgressId[GOOD],
					"setSecondaryProgress", 0);

			views.setProgressBar(goodWarnProgressId[WARN], max, 0, false);
			views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", 0);
	}
	
	/**
	 * reset the progress
	 */
	public static void resetProgress(final int max,
			final int[] goodWarnProgressId, final RemoteViews views,
			final Context context) {
		// Both bars keep the given max while every primary and secondary value goes to 0.
		views.setProgressBar(goodWarnProgressId[GOOD], max, 0, false);
		views.setInt(goodWarnProgressId[GOOD],
				"setSecondaryProgress", 0);

		views.setProgressBar(goodWarnProgressId[WARN], max, 0, false);
		views.setInt(goodWarnProgressId[WARN], "setSecondaryProgress", 0);
	}

}
