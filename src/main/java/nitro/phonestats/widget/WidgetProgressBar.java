/*
 * A progress bar that swaps its fill drawable according to the progress value. The fill is normal
 * above 40, warning from 21 to 40 and alarm from 1 to 20. At 0 or below, an over-limit drawable
 * fills the whole secondary layer. Each drawable is wrapped in a ClipDrawable clipped horizontally
 * from the left, so the bar level decides how much of it shows. setProgress picks the drawable
 * before passing the value to the superclass.
 */
package nitro.phonestats.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import nitro.phonestats.R;

public class WidgetProgressBar extends ProgressBar {

	/**
	 * These limits are compared with the raw progress value, not a fraction of max. They read as
	 * percentages only when max is 100.
	 */
	private static final int WARNIG_LIMIT = 20;
	private static final int NORMAL_LIMIT = 40;

	private Drawable mNormalProgress;
	private Drawable mWarningProgress;
	private Drawable mAlarmProgress;
	private Drawable mOverLimitProgress;

	public WidgetProgressBar(Context context) {
		super(context);
		initProgressDrawables();
	}

	public WidgetProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initProgressDrawables();
	}

	public WidgetProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initProgressDrawables();
	}

	private void initProgressDrawables() {

		mNormalProgress = new ClipDrawable(getResources().getDrawable(
				R.drawable.appwidget_bar_ok_l), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		mWarningProgress = new ClipDrawable(getResources().getDrawable(
				R.drawable.appwidget_bar_yel_l), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		mAlarmProgress = new ClipDrawable(getResources().getDrawable(
				R.drawable.appwidget_bar_red_l), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		mOverLimitProgress = new ClipDrawable(getResources().getDrawable(
				R.drawable.appwidget_bar_empty_l), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);

	}

	@Override
	public synchronized void setProgress(int progress) {
		// setProgress can run before this class's constructor has called initProgressDrawables,
		// for example when it is called during the superclass constructor. The check builds the
		// drawables in that case.
		if (mNormalProgress == null)
			initProgressDrawables();

		chooseProgressDrawable(progress);

		super.setProgress(progress);

	}

	/**
	 * The current progress drawable must be a LayerDrawable with progress and secondaryProgress
	 * layers, or the cast fails. For example, progress 30 gets the warning fill with the secondary
	 * layer cleared. Progress 0 puts the over-limit drawable on the secondary layer and sets it to
	 * max, so it covers the whole bar.
	 */
	private void chooseProgressDrawable(int progress) {

		LayerDrawable progressBar = (LayerDrawable) getProgressDrawable();

		if (progress > NORMAL_LIMIT) {
			progressBar.setDrawableByLayerId(android.R.id.progress,
					mNormalProgress);
			setSecondaryProgress(0);
		} else if (progress > WARNIG_LIMIT) {
			progressBar.setDrawableByLayerId(android.R.id.progress,
					mWarningProgress);
			setSecondaryProgress(0);
		} else if (progress > 0) {
			progressBar.setDrawableByLayerId(android.R.id.progress,
					mAlarmProgress);
			setSecondaryProgress(0);
		} else {
			progressBar.setDrawableByLayerId(android.R.id.secondaryProgress,
					mOverLimitProgress);
			setSecondaryProgress(getMax());
		}
	}
}
