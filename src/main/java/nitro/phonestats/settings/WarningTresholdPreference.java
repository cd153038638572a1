/*
 * A percentage slider preference ranging from 50 to 95 with a default of 85. Any loaded value
 * below 50 is raised to 50.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.util.AttributeSet;

public class WarningTresholdPreference extends ValueSeekBarPreference {

	public WarningTresholdPreference(Context ctxt) {
		this(ctxt, null);
	}

	public WarningTresholdPreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public WarningTresholdPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(50, 95, 85, "%");

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// Example: with nothing stored and no default, lastValue is 0 and becomes 50.
		if (lastValue < 50)
			lastValue = 50;
	}

}
