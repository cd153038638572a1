package nitro.phonestats.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The warning progressbar extends the multi progress bar used for traffic, sms and units.
 * The warning threshold determines when to show warning progress.
 * 	Above the normal limit the normal progress is shown, above the warning limit the warning progress.
 *  Below that the third progress is shown, and when you really are over the limit the whole bar is filled.
 */
public class WarningProgressBar2 extends MultiProgressBar {
  public static final double NORMAL_LIMIT = 0.33;
  /**
   * This is static, so setWarningThreshold on any one bar changes the limit for every bar.
   */
  private static double WARNIG_LIMIT = 0.15;
  private int mProgress = 0;
	private boolean use_treshold = true;
	
	public WarningProgressBar2(Context context) {
	  super(context);
  }

	public WarningProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WarningProgressBar2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		if(use_treshold) {
			if(progress > getMax() * NORMAL_LIMIT) { //above (>33%)
				super.setProgress(progress);
				super.setSecondaryProgress(0);
				super.setThirdProgress(0);
				super.setForthProgress(0);
			} else if(progress > WARNIG_LIMIT * getMax()) { //almost (above warning limit)
				super.setProgress(0);
				super.setSecondaryProgress(progress);
				super.setThirdProgress(0);
				super.setForthProgress(0);
			} else if(progress > 0) {//close to the limit
				super.setProgress(0);
				super.setSecondaryProgress(0);
				super.setThirdProgress(progress);
				super.setForthProgress(0);
			} else { //Above the limit
				super.setProgress(0);
				super.setSecondaryProgress(0);
				super.setThirdProgress(0);
				super.setForthProgress(getMax());
			}
		} else {
			// Without the threshold, positive progress uses the first layer and anything else
			// clears all layers.
			if(progress > 0) {
				super.setProgress(progress);
				super.setSecondaryProgress(0);
				super.setThirdProgress(0);
				super.setForthProgress(0);
			} else {
				super.setProgress(0);
				super.setSecondaryProgress(0);
				super.setThirdProgress(0);
				super.setForthProgress(0);
			}
		}
		
		// The raw value is kept so that getProgress returns what was passed in, not a layer value.
		mProgress = progress;
	}
	
  @Override
	public synchronized int getProgress() {
		return mProgress;
	}

  public void setWarningThreshold(double threshold) {
	  // A threshold of 0.85 gives a warning limit of 0.15. If the result is 0.33 or more, the
	  // second layer is never used.
	  WARNIG_LIMIT = 1.0-threshold;
  }

	public void setUseWarningThreshold(boolean use) {
	  use_treshold = use;
  }
}
