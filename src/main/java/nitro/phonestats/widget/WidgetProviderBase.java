/*
 * Forwards every widget update to the service named by the subclass, whether the system requests
 * it or the custom manual-update action triggers it.
 */
package nitro.phonestats.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import nitro.phonestats.core.helper.NitroUtils;

public abstract class WidgetProviderBase extends AppWidgetProvider {

	public WidgetProviderBase() {
        // Build.VERSION.SDK is a string, so it is parsed to an int and stored in a static field
        // that each construction rewrites.
        osVersion = Integer.parseInt(Build.VERSION.SDK);
	}
	
	public static final String APPWIDGET_MANUEL_UPDATE = "nitro.phonestats.action.APPWIDGET_MANUEL_UPDATE";
	static final int CUPCAKE = 3;
    static final int FROYO = 8;
    static int osVersion;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		context.startService(new Intent(context, getService()	));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(APPWIDGET_MANUEL_UPDATE)) {
			NitroUtils.log("APPWIDGET_MANUEL_UPDATE");
			// Passing null widget ids works because onUpdate here ignores the ids and only starts
			// the service.
			onUpdate(context, AppWidgetManager.getInstance(context), null);
		}
		// Calling super afterwards lets standard widget broadcasts still reach onUpdate and the
		// other callbacks.
		super.onReceive(context, intent);
	}

	protected abstract Class<?> getService();

}
