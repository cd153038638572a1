/*
 * Stands in for the phone's home screen and its app-widget service, which Robolectric lacks
 * (ShadowAppWidgetManager holds widgets, but knows no provider from the manifest and drops
 * AppWidgetManager.updateAppWidget(ComponentName, RemoteViews)). It reads a widget provider's
 * info as the phone does, from its receiver's android.appwidget.provider meta-data; binds a new
 * widget id to it and builds the APPWIDGET_CONFIGURE intent for the provider's configure activity,
 * as a launcher does before it keeps a widget; and shows each widget's views. Its nested
 * WidgetService (named in src/test/resources/robolectric.properties) delivers views pushed for a
 * whole provider to each of its widgets on the main thread, where a home screen applies them.
 */
package nitro.phonestats.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Launcher {

	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private static int nextId = 1000;

	private final Context context;
	private final AppWidgetManager manager;

	public Launcher(Host host) {
		context = host.context();
		manager = AppWidgetManager.getInstance(context);
	}

	/** The provider's info from its manifest entry; fails if it has none. */
	public AppWidgetProviderInfo info(Class<? extends AppWidgetProvider> provider) {
		ComponentName name = new ComponentName(context, provider);
		try {
			ActivityInfo receiver = context.getPackageManager().getReceiverInfo(name,
					PackageManager.GET_META_DATA);
			XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(),
					AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			if (xml == null) {
				throw new AssertionError("no " + AppWidgetManager.META_DATA_APPWIDGET_PROVIDER
						+ " meta-data on " + name);
			}
			while (xml.next() != XmlPullParser.START_TAG) {
			}
			// Only initialLayout and configure are read; sizes, updatePeriodMillis, previewImage
			// and the other attributes stay at their defaults, where a phone fills them from the
			// same XML.
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = name;
			info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
			String configure = xml.getAttributeValue(ANDROID, "configure");
			if (configure != null) {
				info.configure = new ComponentName(context.getPackageName(), configure);
			}
			xml.close();
			return info;
		} catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
			throw new AssertionError("widget provider " + name, e);
		}
	}

	/** Binds a new widget id to the provider, as a launcher does when the user picks a widget. */
	public int bind(Class<? extends AppWidgetProvider> provider) {
		AppWidgetProviderInfo info = info(provider);
		shadowOf(manager).addInstalledProvider(info);
		int id = nextId++;
		shadowOf(manager).bindAppWidgetId(id, info.provider);
		return id;
	}

	/** The intent that starts the provider's configure activity for the widget. */
	public Intent configureIntent(int appWidgetId) {
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
		if (info.configure == null) {
			throw new AssertionError(info.provider + " names no configure activity");
		}
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}

	/** What the widget shows, or null before the app pushed any views. */
	public View view(int appWidgetId) {
		return shadowOf(manager).getViewFor(appWidgetId);
	}

	/** The phone's app-widget service: views pushed for a provider reach each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetService extends ShadowAppWidgetManager {

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Ids are taken when the push is made, so a widget bound after this call but before
			// the post runs gets none of these views.
			final int[] ids = getAppWidgetIds(provider);
			// The phone hands a copy to the home screen, which applies it on its main thread.
			final RemoteViews copy = new RemoteViews(views);
			// The views show only once the main looper runs this post, so a test must let that
			// looper run before view(id) returns them.
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, copy));
		}
	}
}
