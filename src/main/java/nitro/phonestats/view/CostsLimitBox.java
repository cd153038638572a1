/*
 * Fills a limit box for a cost budget. The constructor caches the remaining costs, the limit and,
 * when extrapolation is on, the cost estimate, and drawBar and drawText render these. The box is
 * shown only when a cost limit is set.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.stat.CostEstimationStat;
import nitro.phonestats.core.stat.CostLimitStat;
import nitro.phonestats.settings.core.Settings;

class CostsLimitBox extends LimitBox {
	
	private CostLimitStat costStat;
	
	private Double remainingCosts;
	private Double costlimit; 
	private CostEstimationStat estimatedCosts;
	
	public CostsLimitBox(View box, WarningProgressBar2 warningBar, TextView label, Context context) {
		super(box, warningBar, label, context);
		
		costStat = (CostLimitStat) StatManager.getInstance(context).getStat("free_costs");
		remainingCosts = costStat.getRemainingDouble();
		costlimit = costStat.getMaxDouble();
		if (Settings.useExtrapolateFeature(context)) {
			// estimatedCosts stays null when extrapolation is off. drawText checks the same
			// setting first, so the && stops before estimatedCosts is used.
			estimatedCosts = (CostEstimationStat) StatManager.getInstance(context).getStat("estimated_total_costs");
		}
	}

	@Override
	public void drawBar() {
		warningBar.setUseWarningThreshold(true);
		long relativeCostsLimit = (long)(costlimit*currencydigits);
		long relativeRemainingCosts = (long)(remainingCosts*currencydigits);
		warningBar.setWarningThreshold(Settings.getWarningThreshold(context));
		warningBar.setMax((int)relativeCostsLimit);
		warningBar.setProgress((int)relativeRemainingCosts);	
	}

	@Override
	public void drawText() {
		label.setText(context.getString(R.string.costs_remaining)+": "+costStat.toString(context, true));

		EstimationState state = EstimationState.none;
		if (Settings.useExtrapolateFeature(context) && estimatedCosts.shouldDisplay()) {
			if(Settings.useCostLimit(context)) {
				try {
					// This follows the same rule as for minutes. With a limit of 10, an estimate
					// of 12.5 is bad and an estimate of 8 is good, and a zero limit is always
					// good. If the estimate throws, the state stays none, but the estimate line is
					// still appended.
					if(costlimit != 0 && estimatedCosts.getEstimatedCosts() - costlimit > 0) {
						state = EstimationState.bad;
					} else {
						state = EstimationState.good;
					}
				} catch (NotEnabledOptionException e) {
					// state stays none
				}
			}
			label.append(" \n"+context.getString(R.string.estimated_costs)+": "+(estimatedCosts.toString(context, true)));
		}
		this.drawEstimationIcon(state);
	}

	@Override
	public boolean wouldDraw() {
		return Settings.useCostLimit(context);
	}

}
