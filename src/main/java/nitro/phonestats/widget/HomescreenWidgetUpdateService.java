/*
 * Rebuilds a home-screen app widget each time the service is started, then stops the service.
 * Subclasses supply the layout, the widget provider class and the click handlers. updateWidget
 * builds fresh views, loads the buffered stats, attaches click intents, calls setBufferedValues2
 * and pushes the views to AppWidgetManager. decideIntent and the four create methods turn a stat
 * into a PendingIntent that opens Main, passing a view number in the "nitro.phonestats.ShowView"
 * extra.
 */
package nitro.phonestats.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicInteger;

import nitro.phonestats.Main;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.CallCountStat;
import nitro.phonestats.core.stat.CallMinuteLimitStat;
import nitro.phonestats.core.stat.CallSecondsStat;
import nitro.phonestats.core.stat.SmsCountLimitStat;
import nitro.phonestats.core.stat.SmsCountStat;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.core.stat.TrafficLimitStat;
import nitro.phonestats.core.stat.TrafficStat;

public abstract class HomescreenWidgetUpdateService extends BaseWidgetUpdateService {

	/**
	 * One counter shared by every instance and thread, so each created intent gets a different
	 * data URI. PendingIntents are matched by the intent's filter fields, which include the data
	 * but not the extras, and all four builders use request code 0. Without a distinct URI they
	 * would reuse one PendingIntent, and every button would open the same view.
	 */
	public static AtomicInteger _intentID = new AtomicInteger();

	@Override
	public void onStart(Intent intent, int startId) {
		// In debug builds the update runs on a new thread, and stopSelf only runs once that thread
		// finishes. Otherwise both steps run inline in onStart.
		if (NitroUtils.isDebug()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					updateWidget(getApplicationContext());
					stopSelf();
				}
			}).start();
		} else {
			updateWidget(getApplicationContext());
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The stats are loaded before the click intents and values are set, and the views are pushed
	 * to the manager only after both steps.
	 */
	public synchronized void updateWidget(Context context) {
			ComponentName thisWidget = getComponentName(context);		
			AppWidgetManager manager = AppWidgetManager.getInstance(context);

			// The views are rebuilt from scratch on each update, so nothing from an earlier update
			// carries over. Updates run one at a time, since they share the views field.
			views = new RemoteViews(context.getPackageName(), getLayout());

			// Runs on the new views before anything else is applied to them.
			if (NitroUtils.isPremium(context, null))
				setAlphaBackground();

		
				IStatManager statManager = StatManager.getInstance(context);

				statManager.loadBufferedStats();
				
				setOnClickIntents();
				setBufferedValues2();
				// Replaces the views of every widget instance registered for the subclass's
				// provider component.
				manager.updateAppWidget(thisWidget, views);
		
		

	}

	protected abstract void setOnClickIntents();

	protected abstract void setSimpleOnClickIntents();

	protected ComponentName getComponentName(Context ctx) {
		return new ComponentName(ctx, getProvider());
	}

	protected abstract Class<?> getProvider();

	/**
	 * The stat's class is checked first, so a known call, SMS or traffic stat always gets its
	 * matching intent, whatever getOpensView returns. For example, a TrafficLimitStat always opens
	 * view 3. Only other stat classes fall back to getOpensView. A null stat fails every
	 * instanceof test and then throws on getOpensView.
	 */
	protected PendingIntent decideIntent(Stat<?> stat) {

		PendingIntent intent;
		if (stat instanceof CallSecondsStat
				|| stat instanceof CallMinuteLimitStat
				|| stat instanceof CallCountStat) {
			intent = createOpenCallsIntent(getApplicationContext());
			
		} else if (stat instanceof SmsCountLimitStat
				|| stat instanceof SmsCountStat) {
			intent = createOpenSMSIntent(getApplicationContext());
			
		} else if (stat instanceof TrafficStat
				|| stat instanceof TrafficLimitStat) {
			intent = createOpenDataIntent(getApplicationContext()); 
			
		} else {
			//fallback for other stats: open the view the stat asks for
			switch (stat.getOpensView()) {
			case CALLS:
				intent = createOpenCallsIntent(getApplicationContext());
				break;
			case SMS:
				intent = createOpenSMSIntent(getApplicationContext());
				break;
			case TRAFFIC:
				intent = createOpenDataIntent(getApplicationContext());
				break;
			default:
				intent = createAppOpenIntent(getApplicationContext());
				break;
			}
		}
		return intent;

	}

	/**
	 * The four builders differ only in the ShowView extra: 0 opens the app, 1 calls, 2 SMS and 3
	 * data. NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
	 * removes any activities above an existing Main so that Main receives the intent.
	 */
	PendingIntent createAppOpenIntent(Context context) {
		Intent intent = new Intent(context, Main.class);
		intent.setData(Uri.parse(Integer.toString(_intentID.getAndIncrement())));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("nitro.phonestats.ShowView", 0);
		return PendingIntent.getActivity(context, 0,
				intent, 0);
	}

	PendingIntent createOpenCallsIntent(Context context) {
		
		Intent intent = new Intent(context, Main.class);
		intent.setData((Uri.parse(Integer.toString(_intentID
				.getAndIncrement()))));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("nitro.phonestats.ShowView", 1);

		return PendingIntent.getActivity(context, 0,
				intent, 0);
	}

	PendingIntent createOpenSMSIntent(Context context) {
		
		Intent intent = new Intent(context, Main.class);
		intent.setData((Uri.parse(Integer.toString(_intentID
				.getAndIncrement()))));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("nitro.phonestats.ShowView", 2);

		return PendingIntent.getActivity(context, 0,
				intent, 0);

	}

	PendingIntent createOpenDataIntent(Context context) {
		
		Intent intent = new Intent(context, Main.class);
		intent.setData((Uri.parse(Integer.toString(_intentID
				.getAndIncrement()))));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("nitro.phonestats.ShowView", 3);

		return PendingIntent.getActivity(context, 0,
				intent, 0);

	}

}
