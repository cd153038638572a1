/*
 * Shows the SMS allowance in a limit box. The constructor reads the remaining and maximum free
 * SMS, the estimate and, when the cost feature is on, the formatted cost from StatManager once.
 * drawBar and drawText later render only those stored values. Cost text, when present, takes over
 * the label; without it the label shows the remaining count.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.stat.SmsCostStat;
import nitro.phonestats.core.stat.SmsCountLimitStat;
import nitro.phonestats.core.stat.SmsEstimationStat;
import nitro.phonestats.settings.core.Settings;

class SmsLimitBox extends LimitBox {
	private Long remainingSMS;
	private Long smslimit;
	private String messageCosts;
	private SmsCountLimitStat smsStat;
	private int estimatedSMS;
	
	public SmsLimitBox(View box, WarningProgressBar2 warningBar, TextView label,
			Context context) {
		super(box, warningBar, label, context);
		
		this.smsStat = (SmsCountLimitStat) StatManager.getInstance(context).getStat("free_sms");
		this.remainingSMS = smsStat.getRemaining();
		this.smslimit  = smsStat.getMax();
		this.messageCosts = null;
		
		try {
			// The estimate is truncated to an int. -1 marks a disabled estimation option and makes
			// drawText skip the estimate line.
			this.estimatedSMS =  (int) ((SmsEstimationStat) StatManager.getInstance(context).getStat("estimated_sms")).getEstimated();
		} catch (NotEnabledOptionException ne) {
			/**
			 * fail silently, option not enabled
			 */
			this.estimatedSMS = -1;
		}
		if (Settings.useSMSCostsFeature(context)) {
			Float smsCostsVal = (float) ((SmsCostStat) StatManager.getInstance(context).getStat("costs_sms"))
					.getCosts();
			// Only a positive cost is kept, so with zero cost messageCosts stays null and drawText
			// falls back to the remaining-count text. The format uses the default locale, so with
			// currencydigits of 2 a cost of 3.456 shows as 3.46 or 3,46.
			if (smsCostsVal != null && smsCostsVal > 0) {
				messageCosts = String.format("%."+currencydigits+"f", smsCostsVal);
			}			
		}	
	}
	
	@Override
	public void drawBar() {
		if (Settings.useSmsLimit(context)) {
			warningBar.setUseWarningThreshold(true);
			warningBar.setWarningThreshold(Settings.getWarningThreshold(context));
			warningBar.setMax((int) (long) smslimit);
			// The bar is filled by what is left, not by what was used.
			warningBar.setProgress((int) (long) remainingSMS);
		} else {
			warningBar.setUseWarningThreshold(false);
			warningBar.setProgress(0);
		}
	}

	@Override
	public void drawText() {
		if (messageCosts != null && Settings.useSmsLimit(context)) {
			// Remaining goes negative once the limit is exceeded, so negating it shows the
			// overage: a remaining of -7 prints "(+ 7 ...)".
			label.setText(context.getString(R.string.extra_costs)
					+ ": " + messageCosts + " " + currency + "  (+ "
					+ ((0-remainingSMS)) + " "
					+ context.getString(R.string.unit_sms) + ")");
		} else if (messageCosts != null && !Settings.useSmsLimit(context)) {
			label.setText(context.getString(R.string.costs)
					+ ": " + messageCosts + " " + currency + "  (" + smsStat.getUsedValue() + " "
					+ context.getString(R.string.unit_sms) + ")");
		} else {
			label.setText(context.getString(R.string.sms_remaining) + ": " + remainingSMS);
		}
		
		EstimationState state = EstimationState.none;
		
		if (estimatedSMS != -1) {
			// With a limit of 100, an estimate of 120 is bad and 90 is good, and a limit of 0
			// always counts as good. Without the SMS limit the state stays none, yet the estimate
			// is still appended.
			if (Settings.useSmsLimit(context))
				state = (smslimit!=0 && (estimatedSMS-smslimit)>0) ? EstimationState.bad: EstimationState.good;

			label.append(" \n" + context.getString(R.string.estimated_sms) 
					+ ": " + estimatedSMS);

		}
		drawEstimationIcon(state);
	}

	@Override
	public boolean wouldDraw() {
		return Settings.useSmsLimit(context) || Settings.useSMSCostsFeature(context);
	}
}
