/*
 * A percentage slider preference ranging from 0 to 100 with a default of 100.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetTransparencyPreference extends ValueSeekBarPreference {

	public WidgetTransparencyPreference(Context ctxt) {
		this(ctxt, null);
	}

	public WidgetTransparencyPreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public WidgetTransparencyPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// Only stores fields; they take effect when the dialog is created.
		init(0, 100, 100, "%");

	}
}
