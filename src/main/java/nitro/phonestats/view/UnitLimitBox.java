/*
 * Fills a limit box for free units: a warning bar of remaining units against the unit limit, and a
 * label with either remaining minutes and SMS or the extra costs. Remaining units, limit, estimate
 * and costs are read once in the constructor, while drawText also reads minutes and SMS from the
 * kept stat.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NotEnabledOptionException;
import nitro.phonestats.core.stat.UnitCostsStats;
import nitro.phonestats.core.stat.UnitLimitStat;
import nitro.phonestats.core.stat.UnitsEstimationStat;
import nitro.phonestats.settings.core.Settings;

class UnitLimitBox extends LimitBox
{
	private UnitLimitStat unitStat;
	private int remainingUnits;
	private Integer unitlimit;
	/**
	 * -1 marks that estimation is not enabled, set when the lookup throws
	 * NotEnabledOptionException; drawText then adds no estimate line and uses
	 * EstimationState.none.
	 */
	private int estimatedUnites;
	/**
	 * Stays null unless unit costs are enabled and above zero; drawText picks its text on this.
	 */
	private String unitCosts;
	
	public UnitLimitBox(View box, WarningProgressBar2 progressbar, TextView label, Context context) {
		super(box, progressbar, label, context);
		unitStat = (UnitLimitStat) StatManager.getInstance(context).getStat("free_units");
		remainingUnits = (int) unitStat.getRemaining().longValue();
		unitlimit = (int) unitStat.getMax().longValue();
		
		try {
			estimatedUnites = (int) ((UnitsEstimationStat) StatManager.getInstance(context).getStat("estimated_units")).getEstimated();
		} catch(NotEnabledOptionException e) {
			estimatedUnites = -1;
		}
		
   	if(Settings.useUnitCosts(context)) {
   		Float costsVal = (float) ((UnitCostsStats) StatManager.getInstance(context).getStat("costs_units")).getCosts();
   		if(costsVal != null && costsVal > 0.0f) {
   			// currencydigits from LimitBox sets the decimals: with 2, a cost of 3.5 becomes
   			// "3.50".
   			unitCosts = String.format("%." + currencydigits + "f", costsVal);
   		}
   	}
	}

	@Override
	public void drawBar() {
		if(Settings.useUnitLimit(context)){
			warningBar.setUseWarningThreshold(true);
			warningBar.setWarningThreshold(Settings.getWarningThreshold(context));
			warningBar.setMax(unitlimit);
			// With threshold 0.85 the warning limit is 0.15: for limit 100, remaining 20 shows
			// secondary progress, 10 the third, 0 or below a full bar.
			warningBar.setProgress(remainingUnits);
		} else {
			warningBar.setUseWarningThreshold(false);
			// With the threshold off, progress 0 leaves every layer of the bar empty.
			warningBar.setProgress(0);
		}
	}
	
	@Override
	public void drawText() {
    if(unitCosts == null || !Settings.useUnitLimit(context)) {
    	label.setText(
    			context.getString(R.string.units_remaining) + ": " + 
    			unitStat.getRemaining() + " " + 
    			context.getString(R.string.unit_minutes) + " " + 
    			context.getString(R.string.unit_limit_box_or) + " " + 
    			unitStat.getRemainingSMS() + " " + 
    			context.getString(R.string.unit_sms));
    } else { //draw cost
    	label.setText(
    			context.getString(R.string.extra_costs) + ": " +
    			unitCosts + " " + 
    			currency + "  (+ " + (0-remainingUnits) + " " + context.getString(R.string.unit_units) + ")");
    }
    
    EstimationState istate = EstimationState.none;
    if(estimatedUnites != -1) {
    	if(Settings.useUnitLimit(context)) {
    		// A limit of 0 never counts as bad; with limit 100, an estimate of 120 is bad and 100
    		// is good.
    		if(unitlimit != 0 && (estimatedUnites - unitlimit) > 0) {
    			istate = EstimationState.bad;
    		} else {
    			istate = EstimationState.good;
    		}
    	}
    	label.append(" \n" + context.getString(R.string.estimated_units) + ": " + estimatedUnites );
    }

    drawEstimationIcon(istate);
	}

	@Override
  public boolean wouldDraw() {
	  return Settings.useUnitLimit(context);
  }
}
