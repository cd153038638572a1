/*
 * A labelled slider that shows an integer value between a configurable minimum and maximum, with
 * an optional suffix. Its layout, view ids, styleable arrays and strings are looked up by name
 * through ParcelHelper. The SeekBar's progress always starts at zero, so the value is the progress
 * plus an offset equal to the minimum. Every progress change refreshes the value text and notifies
 * the listener. The value is saved in a Bundle across instance-state saves, and the inflater comes
 * from casting the Context to Activity, so the view must be created in an Activity.
 */
package nitro.phonestats.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.commonsware.cwac.parcel.ParcelHelper;

public class ValueSeekBar extends RelativeLayout {
	private ParcelHelper parcel = null;
	private TextView valueView = null;
	private SeekBar seek = null;
	private OnValueChangedListener listener = null;
	private String postfix = "";
	/**
	 * Offset added to the progress to get the value; it equals the range minimum set in setRange.
	 */
	private int shift;
	private TextView label;

	private static final String SUPERSTATE = "superState";
	private static final String VALUE = "value";

	public ValueSeekBar(Context context) {
		super(context);
		initBar(null);
	}

	public ValueSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBar(attrs);
	}

	public ValueSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBar(attrs);
	}

	public OnValueChangedListener getOnValueChangedListener() {
		return listener;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public int getValue() {
		// Example: with range 50..95 the bar's max is 45, so progress 35 gives 85.
		return seek.getProgress() + shift;
	}

	public void setValue(int value) {
		// Values outside min..max fall outside the bar's 0..max progress, which the SeekBar
		// clamps. The label is set even when the progress does not change.
		seek.setProgress(value - shift);
		valueView.setText(getValue() + " " + postfix);
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	/**
	 * Set min and max of seekbar values
	 * 
	 * @param min
	 *            must be smaller than max
	 * @param max
	 */
	public void setRange(int min, int max) {
		// Only the span is given to the bar; with setRange(50, 95) the progress runs 0..45.
		shift = min;
		seek.setMax(max - min);
	}

	/**
	 * Set the seekbar's title
	 * 
	 * @param title
	 *            Pass null to hide title
	 */
	public void setTitle(String title) {
		if (title == null) {
			label.setVisibility(View.GONE);
		} else {
			label.setText(title);
			label.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This runs for both user drags and setProgress calls, since fromUser is ignored, so the
	 * listener also hears programmatic changes.
	 */
	private SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The shifted value is shown rather than the raw progress.
			int value = getValue();
			valueView.setText(value + " " + postfix);
			if (listener != null) {
				listener.onValueChange(value);
			}
		}
	};

	private void initBar(AttributeSet attrs) {
		parcel = new ParcelHelper("nitro-valueseekbar", getContext());

		((Activity) getContext()).getLayoutInflater().inflate(
				parcel.getLayoutId("main"), this, true);
		valueView = (TextView) findViewById(parcel.getItemId("valueView"));
		seek = (SeekBar) findViewById(parcel.getItemId("seek"));
		seek.setOnSeekBarChangeListener(onSeek);
		// Default range 0..100 and value 0 apply until XML attributes replace them.
		setRange(0, 100);
		setValue(0);
		label = (TextView) findViewById(parcel.getItemId("label"));
		// The title stays hidden until setTitle is given a non-null string.
		label.setVisibility(View.GONE);

		if (attrs != null) {
			int[] attrArray = parcel.getStyleableArray("ValueSeekBar");
			TypedArray a = getContext().obtainStyledAttributes(attrs, attrArray,
					0, 0);

			int max = a.getInt(
					parcel.getStyleableId("ValueSeekBar", "maxValue"), 100);
			int min = a.getInt(
					parcel.getStyleableId("ValueSeekBar", "minValue"), 0);
			// The range is set before the value so the value is offset by the new minimum: min 50
			// and value 85 give progress 35.
			setRange(min, max);
			setValue(a.getInt(
					parcel.getStyleableId("ValueSeekBar", "value"), 0));

			a.recycle();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {

		Bundle bundle = new Bundle();
		// The parent's state is nested under its own key so onRestoreInstanceState can pass it
		// back unchanged.
		bundle.putParcelable(SUPERSTATE, super.onSaveInstanceState());
		bundle.putInt(VALUE, getValue());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE));
		// Uses the range already in place, so that range must match the one in effect at save
		// time.
		setValue(bundle.getInt(VALUE));
	}

	public interface OnValueChangedListener {
		public void onValueChange(int newValue);
	}
}
