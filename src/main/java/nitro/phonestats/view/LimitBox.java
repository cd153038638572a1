/*
 * Base for one limit box on the overview page: it holds the box container, its progress bar and
 * its label, and draw runs a subclass's drawBar, then drawText, then setVisibility, which hides
 * the whole box when wouldDraw is false.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;

abstract class LimitBox
{
	public enum EstimationState
	{
		good, bad, none
	};

	protected Context context;
	protected View box;
	protected WarningProgressBar2 warningBar;
	protected TextView label;
	/**
	 * Currency text and digit count are read once when the class loads and shared by every box.
	 */
	protected static final String currency = NitroUtils.getCurrency();
	protected static final int currencydigits = NitroUtils.getCurrencyDigits();

	public LimitBox(View box, WarningProgressBar2 warningBar, TextView label, Context context)
	{
		this.box = box;
		this.warningBar = warningBar;
		this.label = label;
		this.context = context;
	}

	public void draw()
	{
		drawBar();
		drawText();
		setVisibility();
	}

	/**
	 * Sets or clears the label's right-hand icon; the none case removes all four compound
	 * drawables.
	 */
	protected void drawEstimationIcon(EstimationState estimation)
	{
		switch (estimation)
		{
			case good:
				label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_up, 0);
				break;
			case bad:
				label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_down, 0);
				break;
			case none:
				label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
		}
	}

	public void setVisibility()
	{
		if (!wouldDraw())
			this.box.setVisibility(View.GONE);
		else
			this.box.setVisibility(View.VISIBLE);
	}

	public abstract void drawBar();
	public abstract void drawText();
	public abstract boolean wouldDraw();
}
