/*
 * Shows the mobile data allowance in a limit box. The constructor reads the remaining and maximum
 * free data, the estimate and, with the cost feature on, the formatted cost from StatManager once,
 * and drawBar and drawText render those values. Data amounts are longs that can exceed the int
 * range, so drawBar scales them before passing them to the int-based progress bar.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.TrafficCostStat;
import nitro.phonestats.core.stat.TrafficEstimationStat;
import nitro.phonestats.core.stat.TrafficLimitStat;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.settings.core.Settings;

class TrafficLimitBox extends LimitBox {
	
	private Long remainingData;
	private Long datalimit;
	private String dataCosts;
	private long estimatedData;
	private TrafficLimitStat dataStat;

	public TrafficLimitBox(View box, WarningProgressBar2 warningBar, TextView label,
			Context context) {
		super(box, warningBar, label, context);
		
		this.dataStat = (TrafficLimitStat) StatManager.getInstance(context).getStat("free_mobile_data");
		this.remainingData = dataStat.getRemaining();
		this.datalimit  = dataStat.getMax();
		
		try {
			// -1 stands for a disabled estimation option, and drawText then omits the estimate
			// line.
			this.estimatedData = ((TrafficEstimationStat) StatManager.getInstance(context).getStat("estimated_mobile_data")).getEstimated();
		} catch (NotEnabledOptionException ne) {
			/**
			 * fail silently, option not enabled
			 */
			this.estimatedData = -1;
		}
		
		if (Settings.useDataCostFeature(context)) {
			Float trafficCostsValue = (float) ((TrafficCostStat) StatManager.getInstance(context).getStat("costs_mobile_data"))
					.getCosts();
			// Only positive costs are kept. Otherwise dataCosts stays null and the label shows the
			// remaining data instead. With currencydigits of 2, a cost of 12.345 formats as 12.35
			// in the default locale.
			if (trafficCostsValue != null && trafficCostsValue > 0) {
				dataCosts = String.format("%."+currencydigits+"f", trafficCostsValue);
			}
			
		}
			
			
	}

	@Override
	public void drawBar() {
		if (Settings.useDataLimit(context)) {
			warningBar.setUseWarningThreshold(true);
			// scale both values down until they fit into an int
			long relativeDataLimit = datalimit;
			long relativeRemainingData = remainingData;
			// Both values are divided by 1024 together until the limit fits an int, so their ratio
			// is kept. For example, a limit of 5,000,000,000 becomes 4,882,812 after one step. The
			// remaining value is scaled alongside it; one below what an int holds (usage far over
			// the limit) stays negative as an int.
			while (relativeDataLimit > Integer.MAX_VALUE) {
				relativeDataLimit = relativeDataLimit/1024;
				relativeRemainingData = relativeRemainingData/1024;
			}
			// Clamping before the int cast keeps a remaining value below the int range from
			// wrapping to a positive number.
			relativeRemainingData = Math.max(relativeRemainingData, Integer.MIN_VALUE);
			warningBar.setWarningThreshold(Settings.getWarningThreshold(context));
			warningBar.setMax((int)relativeDataLimit);
			warningBar.setProgress((int)relativeRemainingData);
		} else {
			warningBar.setUseWarningThreshold(false);
			warningBar.setProgress(0);
		}
	}

	@Override
	public void drawText() {
		if (dataCosts != null && Settings.useDataLimit(context)) {
			// Remaining goes negative past the limit, so 0 minus it is the overage, passed as a
			// positive amount to the MB formatter.
			label.setText(context.getString(R.string.extra_costs)
					+ ": " + dataCosts + " "
					+ currency + "  (+ "
					+ TrafficEngine.formatDataNumberInMB((0-remainingData),true) + ")");
		} else if (dataCosts != null && !Settings.useDataLimit(context)) {
			label.setText(context.getString(R.string.costs)
					+ ": " + dataCosts + " "
					+ currency + "  (" + TrafficEngine.formatDataNumberInMB(dataStat.getUsedValue(),true)+ ")");
		} else {
			label.setText(context.getString(R.string.data_remaining) + ": " + TrafficEngine.formatDataNumberInMB(remainingData, true));
		}
		
		EstimationState state = EstimationState.none;
		
		if (estimatedData != -1) {
			// With a limit of 1,000,000, an estimate of 1,200,000 is bad and 800,000 is good, and
			// a zero limit counts as good. Without the data limit the state stays none while the
			// estimate is still shown. The estimate uses StatsUtils.formatDataNumber rather than
			// the MB formatter above.
			if (Settings.useDataLimit(context))
				state = (datalimit!=0 && (estimatedData-datalimit)>0) ? EstimationState.bad: EstimationState.good;

			label.append(" \n" + context.getString(R.string.estimated_data) 
					+ ": " + StatsUtils.formatDataNumber(estimatedData));

		}
		drawEstimationIcon(state);

	}
	
	@Override
	public boolean wouldDraw() {
		return Settings.useDataLimit(context) || Settings.useDataCostFeature(context);
	}

}
