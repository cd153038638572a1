/*
 * Extends ProgressBar with two extra progress values whose drawable layers are filled the same way
 * as the built-in ones. Each value is clamped to 0..max and stored, then turned into a drawable
 * level by refreshLayer. setMax re-clamps both values and redraws, so the layers stay in
 * proportion. The setters are synchronized, so a change of max and a layer update do not
 * interleave.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import nitro.phonestats.R;

/**
 * A horizontal progress bar with two more layers beyond progress and secondary progress. The
 * progress drawable must be a LayerDrawable whose extra layers carry the ids R.id.thirdProgress and
 * R.id.forthProgress (usually clip drawables); their levels are set in proportion to max, the same
 * way ProgressBar fills its own two layers.
 */
public class MultiProgressBar extends ProgressBar {
	/**
	 * The level of a fully drawn layer, as Drawable levels go from 0 to 10000.
	 */
	private static final int MAX_LEVEL = 10000;

	/**
	 * Stored already clamped, so the level computed from it never exceeds MAX_LEVEL.
	 */
	private int mThirdProgress;
	private int mForthProgress;

	public MultiProgressBar(Context context) {
		super(context);
	}

	public MultiProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the third layer's progress, clamped to 0..max.
	 */
	public synchronized void setThirdProgress(int progress) {
		mThirdProgress = clamp(progress);
		refreshLayer(R.id.thirdProgress, mThirdProgress);
	}

	/**
	 * Sets the fourth layer's progress, clamped to 0..max.
	 */
	public synchronized void setForthProgress(int progress) {
		mForthProgress = clamp(progress);
		refreshLayer(R.id.forthProgress, mForthProgress);
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		// A new max changes the share each extra layer fills, and may cut its progress.
		mThirdProgress = clamp(mThirdProgress);
		mForthProgress = clamp(mForthProgress);
		refreshLayer(R.id.thirdProgress, mThirdProgress);
		refreshLayer(R.id.forthProgress, mForthProgress);
	}

	private int clamp(int progress) {
		if (progress < 0)
			return 0;
		int max = getMax();
		return progress > max ? max : progress;
	}

	/**
	 * ProgressBar's constructor already calls setMax and setProgress, before a progress drawable
	 * may exist, so a missing drawable or layer is skipped here.
	 */
	private void refreshLayer(int layerId, int progress) {
		Drawable d = getProgressDrawable();
		if (!(d instanceof LayerDrawable))
			return;
		Drawable layer = ((LayerDrawable) d).findDrawableByLayerId(layerId);
		if (layer == null)
			return;
		int max = getMax();
		// Progress is scaled to 0..10000 in long arithmetic, so progress times 10000 cannot
		// overflow an int. For example, 30 of max 120 gives level 2500. A max of 0 draws the layer
		// empty.
		int level = max > 0 ? (int) ((long) progress * MAX_LEVEL / max) : 0;
		layer.setLevel(level);
		invalidate();
	}
}
