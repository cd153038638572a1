/*
 * An abstract dialog preference that edits an integer with a freshly built ValueSeekBar.
 * Subclasses call init from their constructor to fix the range, default and suffix. lastValue is
 * loaded in onSetInitialValue and pushed into the slider when the dialog binds. It is replaced and
 * persisted only when the dialog closes positively and the change listener accepts the value.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.commonsware.cwac.parcel.ParcelHelper;

public abstract class ValueSeekBarPreference extends DialogPreference {

	private int min, max;
	private int defaultVal;
	private String postfix;

	protected ValueSeekBar seek;
	protected int lastValue;

	public ValueSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValueSeekBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// Button labels come from the string resources named "set" and "cancel"; the two-argument
		// constructor skips this.
		ParcelHelper parcel = new ParcelHelper("nitro-valueseekbar", context);

		setPositiveButtonText(context.getText(parcel.getIdentifier("set",
				"string")));
		setNegativeButtonText(context.getText(parcel.getIdentifier("cancel",
				"string")));
	}

	/**
	 * Must run before the dialog opens, because onCreateDialogView reads these fields.
	 */
	protected void init(int min, int max, int defaultValue, String postfix) {
		this.min = min;
		this.max = max;
		this.defaultVal = defaultValue;
		this.postfix = postfix;
	}

	@Override
	protected View onCreateDialogView() {

		// A new slider is built on each opening, so no dialog state carries over.
		seek = new ValueSeekBar(getContext());
		seek.setRange(min, max);
		seek.setPostfix(postfix);
		return seek;
	}
	
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seek.setValue(lastValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// On cancel or a listener veto, lastValue and the stored value stay as they were.
		if (positiveResult && callChangeListener(seek.getValue())) {
			lastValue = seek.getValue();
			this.persistInt(lastValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Falls back to the subclass's default when the attribute holds no value.
		return a.getInt(index, defaultVal);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue) {
			try {
				// If the stored value is not an int the cast fails, and the default value or 100
				// is used instead.
				lastValue = getPersistedInt(lastValue);
			} catch (ClassCastException e) {
				if (defaultValue != null && defaultValue instanceof Integer) {
					lastValue = (Integer) defaultValue;
				} else {
					lastValue = 100;
				}
			}
		} else {
			lastValue = (Integer) defaultValue;
		}
	}
}
