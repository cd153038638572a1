/*
 * Raises status bar warnings when remaining call minutes, SMS, costs or units get near or below
 * their configured limits. checkNotifications re-reads the settings on every call, fetches the
 * remaining amounts from the shared StatManager, then runs one check per category whose limit and
 * notification switches are both on. Each category posts under its own fixed id, so a newer
 * warning replaces the older one instead of stacking. A single instance is shared through
 * getInstance, and lock suppresses warnings until unlock.
 */
package nitro.phonestats.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.CostLimitStat;
import nitro.phonestats.core.stat.UnitLimitStat;
import nitro.phonestats.settings.core.Settings;

public class NotificationsChecker {

	/**
	 * Fixed ids, one per category; clearNotifications cancels these four but leaves the persistent
	 * one.
	 */
	private static final int CALLLIMIT_NOTIFICATION = 2;
	private static final int SMSLIMIT_NOTIFICATION = 3;
	public static final int PERSISTENT_NOTIFICATION = 4;
	private static final int COSTLIMIT_NOTIFICATION = 5;
	private static final int UNITLIMIT_NOTIFICATION = 6;

	//statics we need to access in every check
	private static boolean useLimit;
	/**
	 * Static, so values persist between calls; readSettings refreshes them only when some
	 * notification type is enabled.
	 */
	private static boolean useSMSLimit;
	/**
	 * Fraction of a limit, accepted between 0.01 and 0.99, that must be used up before the
	 * near-limit warning appears.
	 */
	private static double threshold;
	private static int calltimelimit;
	private static int smslimit;

	//those we store for the display/notification
	private boolean useCallNotifications;
	private boolean useSmsNotifications;
	private boolean useDataNotifications;
	private boolean useCostLimit;
	private boolean useUnitLimit;
	private boolean useCostsNotifications;
	private boolean useUnitsNotifications;
	private double costlimit;
	private int unitlimit;

	private Context ctx;
	private static NotificationsChecker instance;
	/**
	 * notifiyStatusBarWidget does nothing while this is null.
	 */
	private Notification widgetNotification;
	private IStatManager model;
	
	/**
	 * While true, checkNotifications still reads settings and remaining amounts but posts nothing.
	 */
	private boolean lock;

	private NotificationsChecker(){

	}

	private NotificationsChecker(Context ctx){
		this.ctx = ctx;
		model = StatManager.getInstance(ctx);

	}

	/**
	 * The Context from the first call is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static NotificationsChecker getInstance(Context ctx){
		if(instance == null){
			instance = new NotificationsChecker(ctx);
		}
		return instance;
	}


	public void notifiyStatusBarWidget(){
		if(widgetNotification!=null) {
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );

			notificationManager.notify(PERSISTENT_NOTIFICATION, widgetNotification);
		}
	}

	/**
	 * Clears visible warnings first so none remain on screen while locked.
	 */
	public void lock(){
		clearNotifications();
		lock = true;
	}


	public void unlock(){
		lock = false;
	}

	public void clearNotifications(){
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );

		notificationManager.cancel( CALLLIMIT_NOTIFICATION );
		notificationManager.cancel( SMSLIMIT_NOTIFICATION);
		notificationManager.cancel( COSTLIMIT_NOTIFICATION);
		notificationManager.cancel( UNITLIMIT_NOTIFICATION);
	}

	public void checkNotifications(){
		readSettings(ctx);

		// These casts require the shared manager to be a StatManager and the two stats to be the
		// limit stat types; the amounts are fetched even when nothing will be posted.
		long remainingMinutes = ((StatManager)model).getRemainingMinutes();
		long remainingSms = ((StatManager)model).getRemainingSMS();
		double remainingCosts = ((CostLimitStat)model.getStat(StatKeys.FREE_COSTS)).getRemainingDouble();
		long remainingUnits = ((UnitLimitStat)model.getStat(StatKeys.FREE_UNITS)).getRemaining();


		if(useAnyNotification() && !lock){
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
			// Every warning opens Main when tapped, all through the same request code.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1, new Intent(ctx, Main.class), 0);
			// A category is checked only when both its limit switch and its notification switch
			// are on.
			if(useLimit&&useCallNotifications){ 
				checkCallNotifications(remainingMinutes, notificationManager, contentIntent);
			}

			if(useSMSLimit && useSmsNotifications){
				checkSMSNotifications(remainingSms, notificationManager, contentIntent);
			}

			if(useCostLimit && useCostsNotifications){
				checkCostNotifications(remainingCosts, notificationManager, contentIntent);
			}

			if(useUnitLimit && useUnitsNotifications){
				checkUnitNotifications(remainingUnits, notificationManager, contentIntent);
			}
		}
	}



	/**
	 * With unitlimit 100 and threshold 0.8, the near warning appears once remaining drops below
	 * 100 - 80 = 20, and zero or less gives the exceeded warning instead.
	 */
	private void checkUnitNotifications(long remainingUnits, NotificationManager notificationManager, PendingIntent contentIntent) {
		if(remainingUnits<=0){
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_unitsLimitReached ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitExceeded), ctx.getString(R.string.notify_unitsLimitReachedBody),
					contentIntent);
			notificationManager.notify(UNITLIMIT_NOTIFICATION, notification);
		}
		else if(remainingUnits<(unitlimit-(threshold*unitlimit))){ 
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_unitsLimitNear ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitNear), ctx.getString(R.string.notify_unitsLimitNearBody),
					contentIntent);
			notificationManager.notify(UNITLIMIT_NOTIFICATION, notification);
		}
	}

	/**
	 * Same two-step rule as the unit check, compared in doubles against costlimit.
	 */
	private void checkCostNotifications(double remainingCosts, NotificationManager notificationManager, PendingIntent contentIntent) {
		if(remainingCosts<=0){
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_costsLimitReached ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitExceeded), ctx.getString(R.string.notify_costsLimitReachedBody),
					contentIntent);
			notificationManager.notify(COSTLIMIT_NOTIFICATION, notification);
		}
		else if(remainingCosts<(costlimit-(threshold*costlimit))){ 
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_costsLimitNear ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitNear), ctx.getString(R.string.notify_costsLimitNearBody),
					contentIntent);
			notificationManager.notify(COSTLIMIT_NOTIFICATION, notification);
		}
	}
	
	
	/**
	 * Same rule against smslimit; e.g. limit 50 and threshold 0.9 warn below 5 remaining.
	 */
	private void checkSMSNotifications(long remainingSms, NotificationManager notificationManager, PendingIntent contentIntent) {
		if(remainingSms<=0){
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_smsLimitReached ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitExceeded), ctx.getString(R.string.notify_smsLimitReachedBody),
					contentIntent);
			notificationManager.notify(SMSLIMIT_NOTIFICATION, notification);
		}
		else if(remainingSms<(smslimit-(threshold*smslimit))){ 
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_smsLimitNear ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitNear), ctx.getString(R.string.notify_smsLimitNearBody),
					contentIntent);
			notificationManager.notify(SMSLIMIT_NOTIFICATION, notification);
		}
	}

	/**
	 * Same rule against calltimelimit, with the remaining amount in minutes.
	 */
	private void checkCallNotifications(long remainingMinutes, NotificationManager notificationManager, PendingIntent contentIntent){
		if(remainingMinutes<=0){
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_callLimitReached ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitExceeded), ctx.getString(R.string.notify_callLimitReachedBody),
					contentIntent);
			notificationManager.notify(CALLLIMIT_NOTIFICATION, notification);
		}
		else if(remainingMinutes<(calltimelimit-(threshold*calltimelimit))){ 
			Notification notification = new Notification( android.R.drawable.stat_sys_warning, ctx.getString( R.string.notify_callLimitNear ), System.currentTimeMillis() );
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.notify_limitNear), ctx.getString(R.string.notify_callLimitNearBody),
					contentIntent);
			notificationManager.notify(CALLLIMIT_NOTIFICATION, notification);
		}
	}

	//reads all relevant notification and limit settings into the fields
	private void readSettings(Context ctx) {
		// The notification switches are read on every call, while the limit values below are
		// refreshed only when at least one switch is on.
		useCallNotifications = Settings.useCallNotifications(ctx);
		useSmsNotifications= Settings.useSmsNotifications(ctx);
		useDataNotifications = Settings.useDataNotifications(ctx);
		useCostsNotifications = Settings.useCostsNotifications(ctx);
		useUnitsNotifications = Settings.useUnitNotifications(ctx);

		if(useAnyNotification()){
			useLimit = Settings.useCalltimeLimit(ctx);
			useSMSLimit = Settings.useSmsLimit(ctx);
			useUnitLimit = Settings.useUnitLimit(ctx);
			useCostLimit = Settings.useCostLimit(ctx);
			threshold = Settings.getWarningThreshold(ctx);
			// Reset to zero first, so if an earlier getter throws, the later limits end up zero
			// instead of keeping their previous values.
			calltimelimit = 0;
			smslimit = 0;
			costlimit = 0;
			unitlimit = 0;
			try{
				calltimelimit = Settings.getCalltimeLimit(ctx);
				smslimit = Settings.getSMSLimit(ctx);
				costlimit = Settings.getCostlimit(ctx);
				unitlimit = (int) Settings.getMinuteUnits(ctx).longValue();
				
				
				NitroUtils.log("schwelle: " + threshold);
				// A threshold outside 0.01 to 0.99 is reported like an unreadable limit, but the
				// value stays in threshold and is used by the checks.
				if(threshold<0.01 || threshold>0.99){
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException e){
				// The error is only posted to the manager; the checks in checkNotifications still
				// run with whatever values were read.
				model.postError(ctx.getString(R.string.limitsInvalid));
			}
			catch (IllegalArgumentException e){
				// Catches the other IllegalArgumentException failures from the settings getters;
				// NumberFormatException, a subclass, has to be caught above it.
				model.postError(ctx.getString(R.string.limitsInvalid));
			}
		}


	}
	/**
	 * Any enabled category, data included, makes readSettings load the limit values.
	 */
	private boolean useAnyNotification() {
		return useCallNotifications || useCostsNotifications || useSmsNotifications || useDataNotifications || useUnitsNotifications;
	}
}
