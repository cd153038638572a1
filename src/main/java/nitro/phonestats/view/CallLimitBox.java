/*
 * Fills a limit box for call minutes. The constructor reads the remaining minutes, the limit, an
 * optional minute estimate and optional call costs from the stat manager once. drawBar and
 * drawText later render only those cached values, so a box shows the stats as they were when it
 * was built.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.stat.BilledCallCountStat;
import nitro.phonestats.core.stat.CallCostStat;
import nitro.phonestats.core.stat.CallMinuteLimitStat;
import nitro.phonestats.core.stat.MinuteEstimationStat;
import nitro.phonestats.settings.core.Settings;

class CallLimitBox extends LimitBox {
	
	private CallMinuteLimitStat callStat;
	private BilledCallCountStat callCountStat;
	
	private int remainingMinutes;
	private Integer calltimelimit;
	
	private int estimatedMin;
	
	private String minuteCosts;

	public CallLimitBox(View box, WarningProgressBar2 warningBar, TextView label, Context context) {
		super(box, warningBar, label, context);
		
		callStat = (CallMinuteLimitStat) StatManager.getInstance(context).getStat("free_min");
		callCountStat = (BilledCallCountStat) StatManager.getInstance(context).getStat("billed_call_count");
		remainingMinutes = (int)callStat.getRemaining().longValue();
		calltimelimit = (int)callStat.getMax().longValue();
		
		try {
			// An estimate of -1 marks the option as disabled, and drawText then skips both the
			// estimate line and the icon state.
			estimatedMin = (int) ((MinuteEstimationStat)StatManager.getInstance(context).getStat("estimated_min")).getEstimatedMinutes();
		} catch (NotEnabledOptionException e) {
			estimatedMin = -1;
		}
		if (Settings.useCallCostsFeature(context) || Settings.useConnectionFee(context)) {
			// Costs are formatted with currencydigits decimals only when they are positive. Zero
			// costs leave minuteCosts null, so drawText falls back to showing the plain remaining
			// minutes.
			Float minuteCostsVal = (float) ((CallCostStat) StatManager.getInstance(context).getStat("costs_call")).getCosts();
			if(minuteCostsVal != null && minuteCostsVal > 0)
				minuteCosts = String.format("%."+currencydigits+"f", minuteCostsVal.floatValue());
		}
	}

	@Override
	public void drawBar() {
		if (Settings.useCalltimeLimit(context)) {
			warningBar.setUseWarningThreshold(true);
			warningBar.setWarningThreshold(Settings.getWarningThreshold(context));
			warningBar.setMax(calltimelimit);
			// Progress is the number of minutes still left, not the number used.
			warningBar.setProgress(remainingMinutes);
		} else {
			warningBar.setUseWarningThreshold(false);
			warningBar.setProgress(0);
		}
	}

	@Override
	public void drawText() {
		if (minuteCosts != null && Settings.useCalltimeLimit(context)) {
			// Negating remainingMinutes prints the overrun as a positive count. For example, -12
			// remaining shows as "+ 12".
			label.setText(context.getString(R.string.extra_costs)+": "+minuteCosts+" "+currency+"  (+ "+(0-remainingMinutes)+" "+context.getString(R.string.unit_minutes)+")");
		} else if (minuteCosts != null && !Settings.useCalltimeLimit(context) && !Settings.useConnectionFee(context)) {
			label.setText(context.getString(R.string.costs)+": "+minuteCosts+" "+currency+"  ("+callStat.getUsedValue()+" "+context.getString(R.string.unit_minutes)+")");
		} else if (minuteCosts != null && !Settings.useCalltimeLimit(context) && Settings.useConnectionFee(context)) {
			label.setText(context.getString(R.string.costs)+": "+minuteCosts+" "+currency+"  ("+callStat.getUsedValue()+" "+context.getString(R.string.unit_minutes)+", "+callCountStat.toString(context, true)+")");
		} else {
			label.setText(context.getString(R.string.minutes_remaining)+": "+remainingMinutes);
		}

		EstimationState state = EstimationState.none;
		if(estimatedMin != -1) {
			if(Settings.useCalltimeLimit(context)) {
				// The estimate counts as bad only when it exceeds a nonzero limit. With a limit of
				// 100, an estimate of 120 is bad and an estimate of 90 is good. A limit of 0 is
				// always good.
				if(calltimelimit != 0 && estimatedMin - calltimelimit > 0) {
					state = EstimationState.bad;
				} else {
					state = EstimationState.good;
				}
			}
			label.append(" \n"+context.getString(R.string.estimated_minutes)+": "+estimatedMin);
		}
		this.drawEstimationIcon(state);
	}

	@Override
	public boolean wouldDraw() {
		// The box is shown if either a minute limit or call cost tracking is on. drawBar and
		// drawText each handle every combination of these settings.
		return Settings.useCalltimeLimit(context) || Settings.useCallCostsFeature(context);
	}

}
