/*
 * Shows the stats as an ongoing status-bar notification instead of a home-screen widget. On each
 * broadcast the receiver checks two conditions: the status-bar widget setting is on and the user
 * is premium. If both hold, it starts the nested service; otherwise it cancels notification 4. The
 * service rebuilds its four slot configurations from settings. It then builds a themed RemoteViews
 * and calls setBufferedValues2 on it. Finally it posts the views as notification 4 and stops
 * itself, so both classes agree on that id.
 */
package nitro.phonestats.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.SettingsWidget;

public class StatusBarWidgetUpdater extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NitroUtils.log("Update status bar widget");
		
		// If either check fails, the existing notification is removed, so turning the setting off
		// or losing premium hides the status-bar widget at the next broadcast.
		if (SettingsWidget.useStatusbarWidget(context) && NitroUtils.isPremium(context, null)) {
			context.startService(new Intent(context, StatusBarWidgetUpdateService.class));
		}else{
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
		}
	}
	
	
	/**
	 * Runs once per start. onStart fetches the notification manager, builds and posts the
	 * notification, then stops the service.
	 */
	public static class StatusBarWidgetUpdateService extends BaseWidgetUpdateService{

		/**
		 * Each slot gets its own four names, for its text, progress, max and icon. They are
		 * assigned to the slot's bufferId fields in the constructor, so no two slots share a name.
		 */
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT1 = "widget_statusbar_buffer_slot1";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT2 = "widget_statusbar_buffer_slot2";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT3 = "widget_statusbar_buffer_slot3";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT4 = "widget_statusbar_buffer_slot4";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT1_PROGRESS =  "widget_statusbar_buffer_slot1_progress";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT2_PROGRESS = "widget_statusbar_buffer_slot2_progress";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT3_PROGRESS = "widget_statusbar_buffer_slot3_progress";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT4_PROGRESS = "widget_statusbar_buffer_slot4_progress";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT1_MAX = "widget_statusbar_buffer_slot1_max";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT2_MAX = "widget_statusbar_buffer_slot2_max";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT3_MAX = "widget_statusbar_buffer_slot3_max";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT4_MAX = "widget_statusbar_buffer_slot4_max";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT1_ICON = "widget_statusbar_buffer_slot1_icon";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT2_ICON = "widget_statusbar_buffer_slot2_icon";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT3_ICON = "widget_statusbar_buffer_slot3_icon";
		private static final String WIDGET_STATUSBAR_BUFFER_SLOT4_ICON = "widget_statusbar_buffer_slot4_icon";

		/**
		 * Created once per service instance. The constructor fills the fixed view and buffer ids,
		 * and getConfig overwrites the settings-dependent fields on every call, returning these
		 * same four objects.
		 */
		private WidgetSlotConfig slot1Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot2Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot3Config = new WidgetSlotConfig();
		private WidgetSlotConfig slot4Config = new WidgetSlotConfig();
		
		/**
		 * Each pair holds the good bar id first and the warn bar id second. This matches the GOOD
		 * = 0 and WARN = 1 indices used by WidgetProgressBarHelper.
		 */
		private static final int[] PROGRESS_ID_1 = { R.id.bar_call_good,
			R.id.bar_call_warn };
	private static final int[] PROGRESS_ID_2 = { R.id.bar_sms_good,
			R.id.bar_sms_warn };
	private static final int[] PROGRESS_ID_3 = { R.id.bar_third_good,
			R.id.bar_third_warn };
	private static final int[] PROGRESS_ID_4 = { R.id.bar_traffic_good,
			R.id.bar_traffic_warn };
	
	/**
	 * Compared against the value returned by SettingsWidget.getStatusBarWidgetTheme in getConfig
	 * and getLayout.
	 */
	public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_SENSE = 2;
    
    /**
     * Assigned in onStart before updateWidget uses it to post the notification.
     */
    private NotificationManager notificationManager;
	
	public StatusBarWidgetUpdateService() {
		slot1Config.progressBarIds = PROGRESS_ID_1;
		slot1Config.textId = R.id.txt_first;
		slot1Config.iconId = R.id.img_first;
		slot1Config.bufferIdText = WIDGET_STATUSBAR_BUFFER_SLOT1;
		slot1Config.bufferIdProgress = WIDGET_STATUSBAR_BUFFER_SLOT1_PROGRESS;
		slot1Config.bufferIdProgressMax = WIDGET_STATUSBAR_BUFFER_SLOT1_MAX;
		slot1Config.bufferIdIcon = WIDGET_STATUSBAR_BUFFER_SLOT1_ICON;

		slot2Config.progressBarIds = PROGRESS_ID_2;
		slot2Config.textId = R.id.txt_second;
		slot2Config.iconId = R.id.img_second;
		slot2Config.bufferIdText = WIDGET_STATUSBAR_BUFFER_SLOT2;
		slot2Config.bufferIdProgress = WIDGET_STATUSBAR_BUFFER_SLOT2_PROGRESS;
		slot2Config.bufferIdProgressMax = WIDGET_STATUSBAR_BUFFER_SLOT2_MAX;
		slot2Config.bufferIdIcon = WIDGET_STATUSBAR_BUFFER_SLOT2_ICON;

		slot3Config.progressBarIds = PROGRESS_ID_3;
		slot3Config.textId = R.id.txt_third;
		slot3Config.iconId = R.id.img_third;
		slot3Config.bufferIdText = WIDGET_STATUSBAR_BUFFER_SLOT3;
		slot3Config.bufferIdProgress = WIDGET_STATUSBAR_BUFFER_SLOT3_PROGRESS;
		slot3Config.bufferIdProgressMax = WIDGET_STATUSBAR_BUFFER_SLOT3_MAX;
		slot3Config.bufferIdIcon = WIDGET_STATUSBAR_BUFFER_SLOT3_ICON;

		slot4Config.progressBarIds = PROGRESS_ID_4;
		slot4Config.textId = R.id.txt_forth;
		slot4Config.iconId = R.id.img_forth;
		slot4Config.bufferIdText = WIDGET_STATUSBAR_BUFFER_SLOT4;
		slot4Config.bufferIdProgress = WIDGET_STATUSBAR_BUFFER_SLOT4_PROGRESS;
		slot4Config.bufferIdProgressMax = WIDGET_STATUSBAR_BUFFER_SLOT4_MAX;
		slot4Config.bufferIdIcon = WIDGET_STATUSBAR_BUFFER_SLOT4_ICON;
	}

		/**
		 * The configured list must hold at least four entries. Entry i goes to slot i + 1, and a
		 * shorter list throws IndexOutOfBoundsException.
		 */
		@Override
		protected List<WidgetSlotConfig> getConfig() {
			NitroUtils.debug("Update Status Bar Widget");
			
			final List<String> config = SettingsWidget
					.getStatusBarWidgetConfiguration(getApplicationContext());
			final boolean displayUnit = SettingsWidget
					.unitsAddedStatusBar(getApplicationContext());
			final int theme = SettingsWidget
					.getStatusBarWidgetTheme(getApplicationContext());
			
			// The light theme gets icon level 1, while dark and sense get 0. An unrecognised theme
			// value keeps the initial 0.
			int iconImgLvl = 0;
	        switch (theme)
	        {
	        case THEME_LIGHT: iconImgLvl = 1; break;
	        case THEME_SENSE: iconImgLvl = 0; break;
	        case THEME_DARK: iconImgLvl = 0; break;
	        }
			
			slot1Config.iconLevel = iconImgLvl;
			slot1Config.statId = config.get(0);
			slot1Config.unitDisplayed = displayUnit;
			
			slot2Config.iconLevel = iconImgLvl;
			slot2Config.statId = config.get(1);
			slot2Config.unitDisplayed = displayUnit;
			
			slot3Config.iconLevel = iconImgLvl;
			slot3Config.statId = config.get(2);
			slot3Config.unitDisplayed = displayUnit;
			
			slot4Config.iconLevel = iconImgLvl;
			slot4Config.statId = config.get(3);
			slot4Config.unitDisplayed = displayUnit;
			
			ArrayList<WidgetSlotConfig> slotConfigs = new ArrayList<WidgetSlotConfig>();
			slotConfigs.add(slot1Config);
			slotConfigs.add(slot2Config);
			slotConfigs.add(slot3Config);
			slotConfigs.add(slot4Config);
			
		return slotConfigs;
	}

		@Override
		protected int getLayout() {
			final int theme = SettingsWidget
			.getStatusBarWidgetTheme(getApplicationContext());
			
			int layout;

			// Any theme value other than dark or sense, including unknown ones, uses the light
			// layout.
			switch (theme) {
			case  THEME_DARK:
				layout = R.layout.widget_notification_dark;
				break;
			case  THEME_SENSE:
				layout = R.layout.widget_notification_sense;
				break;
			default:
				layout = R.layout.widget_notification_light;
				break;
			}
			return layout;
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			updateWidget();		
			
			stopSelf();
		}
		
		private void updateWidget() {
			NitroUtils.log("status bar update in Progress");
			// The notification is rebuilt on every start. Posting it under the same id replaces
			// the previous one instead of adding a second.
			Notification notification = new Notification();
	        notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 1,
	                new Intent(getApplicationContext(), Main.class), 0);
	        // Build.VERSION.SDK is a string, so it is parsed before comparing. The timestamp is
	        // set to an extreme value, negative on Gingerbread and later and positive before it.
	        notification.when = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD ? -Long.MAX_VALUE
	            : Long.MAX_VALUE;
	        
	        notification.icon = R.drawable.ic_placeholder;
			// A fresh views object is stored in the inherited views field before
			// setBufferedValues2 runs. The same object then becomes the notification's content
			// view.
			views = new RemoteViews(StatsUtils.getPackageName(), getLayout());

	        setBufferedValues2();
	        notification.contentView = views;
	        // An ongoing notification is not removed when the user clears notifications. Only the
	        // cancel(4) call in onReceive takes it away.
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        notificationManager.notify(4, notification);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	
	}
}
