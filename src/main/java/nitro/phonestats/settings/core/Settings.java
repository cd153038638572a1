/*
 * Wraps the app's default SharedPreferences behind static getters and setters keyed by the string
 * constants below. Every accessor goes through getSharedPrefs, which caches one SharedPreferences
 * instance for all calls until restoreSettings clears it. Several flags gate each other. An active
 * unit limit suppresses the separate SMS and call-time limits, and unit costs suppress per-SMS and
 * per-call costs. migrateSettings moves values from older key layouts onto the current keys.
 * backupSettings and restoreSettings copy the whole preferences XML file to and from a folder on
 * external storage.
 */
package nitro.phonestats.settings.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.traffic.TrafficEngine;

/**
 * All members are static and the class keeps no per-instance state, so every caller shares the
 * same cached preferences.
 */
public class Settings {

    /**
     * Preference keys. Price keys now hold floats, but the price getters still accept an int
     * stored under the same key, read as hundredths.
     */
    public static final String MINUTE_PRICE = "pref_minute_price";
    public static final String UNIT_PRICE = "pref_unit_price";
    public static final String DATA_PRICE = "pref_data_price";
    public static final String MESSAGE_PRICE = "pref_message_price";
    public static final String COSTS_CURRENCY = "pref_costs_currency";
    public static final String COUNTRY_CODE_CORRECTION = "pref_use_countryCodeCorrecion";
    public static final String ALTERNATIVE_PATTERN = "pref_alternativepattern";
    public static final String FORCE_ENGLISH = "pref_forceEnglish";
    public static final String TIMING = "pref_billing_increment";
    /**
     * Holds the version code for which the what's-new screen was last shown. Its mere presence
     * also marks the install as not fresh, and migrateSettings5 compares its value with 51.
     */
    public static final String WHATS_NEW_SETTING = "pref_whatsnew";
    public static final String NUMBERS_CLEANED = "pref_numbersCleaned";
    public static final String MIGRATED_SETTINGS = "pref_migrated_settings";
    public static final String MONTH_BEGINNING = "pref_month_beginning";
    public static final String THRESHOLD = "pref_threshold";
    public static final String COUNTRY_CODE = "pref_country_code";
    public static final String CORECTION_STATE = "pref_correction_state";
    /**
     * Prepended to a statistic key, so the favorite flag for 'out_calls' is stored as
     * 'pref_favorites_out_calls'.
     */
    public static final String IN_FAVORITES_PREFIX = "pref_favorites_";
    public static final String BG_SERVICES_ON = "pref_services";
    public static final String DISABLE_ANIMATION = "pref_animations_off";
    public static final String USE_TIME_LIMIT = "pref_calltime_limit";
    public static final String TIME_LIMIT = "pref_calltime_free";
    public static final String USE_S_M_S_LIMIT = "pref_sms_limit";
    public static final String SMS_LIMIT = "pref_sms_free";
    public static final String USE_DATA_LIMIT = "pref_traffic_limit";
    public static final String DATA_LIMIT = "pref_traffic_free";
    /**
     * Legacy combined flags; migrateSettings3 copies them onto the per-feature keys and then
     * removes them.
     */
    public static final String USE_COSTS_OLD = "pref_use_costs";
    public static final String USE_COSTS_NOTIFICATIONS = "pref_use_costs_notification";
    public static final String USE_SMS_COSTS = "pref_use_sms_costs";
    public static final String USE_CALL_COSTS = "pref_use_call_costs";
    public static final String USE_DATA_COSTS = "pref_use_datacosts";
    public static final String USE_UNITS_COSTS = "pref_use_unit_costs";
    public static final String USE_CALL_NOTIFICATIONS = "pref_use_call_notification";
    public static final String USE_TRAFFIC_NOTIFICATIONS = "pref_use_traffic_notification";
    public static final String USE_SMS_NOTIFICATIONS = "pref_use_sms_notification";
    public static final String USE_NOTIFICATIONS_OLD = "pref_notification";
    public static final String USE_MULTI_S_M_S = "pref_split_sms";
    public static final String PREF_CONNECTION_FEES = "pref_connection_fees";
    public static final String PREF_BASIC_FEES = "pref_basic_fees";
    public static final String PREF_USE_CONNECTION_FEES = "pref_use_connection_fees";
    public static final String PREF_USE_BASIC_FEES = "pref_use_basic_fees";
    public static final String PREF_COSTLIMIT = "pref_costs_free";
    public static final String PREF_USECOSTLIMIT = "pref_costs_limit";
    public static final String PREF_UNIT_FREE = "pref_units_free";
    public static final String PREF_UPDATE_INTERVALL_SMS = "pref_update_intervall_sms";
    public static final String PREF_UPDATE_INTERVALL_TRAFFIC = "pref_update_intervall_traffic";
    public static final String PREF_UNIT_SMS_FREE = "pref_units_sms_free";
    public static final String PREF_USE_UNIT_LIMIT = "pref_unit_limit";
    public static final String PREF_USE_UNIT_NOTIFICATIONS = "pref_use_unit_notification";
    public static final String PREF_USEHOURSDISPLAY = "pref_useHoursDisplay";
    public static final String PREF_EXPORT_DATA = "pref_export_data";
    public static final String PREF_EXPORT_CSV = "pref_export_csv";
    public static final String PREF_EXPORT_CONFIG = "pref_export_config";
    public static final String PREF_IMPORT_CONFIG = "pref_import_config";
    public static final String PREF_IMPORT_DATA = "pref_import_data";
    public static final String PREF_USE1SLOTWIDGET = "pref_use1SlotWidget";
    public static final String PREF_BILL_INCOMING = "pref_bill_incoming";
    public static final String PREF_BILL_INCOMING_SMS = "pref_bill_incoming_sms";
    public static final String PREF_MANUEL_CORRECTION = "pref_manual_correction";
    public static final String PREF_OLD_DATA_COUNTING = "pref_old_data_counting";
    public static final String USE_UNICODE_SMS_SPLIT = "pref_use_unicode_sms_split";
    public static final String USE_EXTRAPOLATE = "pref_estimations";
    /**
     * Guards the lazy creation of temp so concurrent first calls end up with one instance.
     */
    private static Object lock = new Object();
    /**
     * Cached preferences instance. It is null until first use, and null again after
     * restoreSettings.
     */
    private static SharedPreferences temp;

    /**
     * Returns the cached instance, creating it from the first caller's context. Later contexts are
     * not used while the cache is set.
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        synchronized (lock) {
            if (temp == null) {
                temp = PreferenceManager.getDefaultSharedPreferences(context);
            }
            return temp;
        }

    }

    /*
     * Migrate old Preferences to new settings
     */
    public static void migrateSettings(Context ctx) {
        // Each step checks for its old data before writing, so running the sequence again leaves
        // already migrated settings as they are.
        migrateSettings3(ctx);
        migrateSettings4(ctx);
        migrateSettings5(ctx);
    }

    /**
     * Decides once whether the old data-counting mode applies. The key is written only when
     * absent, so a value chosen later by the user is kept.
     */
    private static void migrateSettings5(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();

        if (!prefs.getAll().containsKey(PREF_OLD_DATA_COUNTING)) {
            // Old counting is picked for an upgrade from a stored what's-new version below 51, or
            // on any device below API 8 (FROYO). The 9999 default has no effect here, because a
            // missing key already makes isFreshInstall true. Example: not fresh, stored 48 and API
            // 10 gives true; fresh install on API 10 gives false; any install on API 7 gives true.
            if ((!Settings.isFreshInstall(ctx) && prefs.getInt(
                    WHATS_NEW_SETTING, 9999) < 51)
                    || Integer
                    .parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                prefedit.putBoolean(PREF_OLD_DATA_COUNTING, true);
            } else {
                prefedit.putBoolean(PREF_OLD_DATA_COUNTING, false);
            }
        }
        // Committed even when nothing was put; the editor is then empty.
        prefedit.commit();
    }

    /**
     * Replaces the value 'costs_combined' with 'costs_total' in every widget or status slot
     * setting.
     */
    private static void migrateSettings4(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();

        Map<String, ?> settings = prefs.getAll();
        for (String setting : settings.keySet()) {
            // Only keys starting with pref_widget or pref_status are considered. A value that is
            // not that string fails equals and is left alone.
            if ((setting.startsWith("pref_widget") || setting
                    .startsWith("pref_status"))
                    && settings.get(setting).equals("costs_combined")) {

                // Writing to the editor while iterating the getAll map is fine, because the
                // changes only apply at commit.
                prefedit.putString(setting, "costs_total");

            }
        }
        prefedit.commit();

    }

    /*
     * Migration code
     */
    private static void migrateSettings3(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();

        Map<String, ?> settings = prefs.getAll();
        // Only a Boolean value is migrated; any other type leaves the old key in place.
        if (settings.containsKey(Settings.USE_COSTS_OLD)) {
            Object useCosts = settings.get(Settings.USE_COSTS_OLD);
            if (useCosts instanceof Boolean) {
                // The old single costs flag sets both SMS and call costs. Data and unit cost keys
                // are not derived from it.
                prefedit.putBoolean(Settings.USE_SMS_COSTS, (Boolean) useCosts);
                prefedit.putBoolean(Settings.USE_CALL_COSTS,
                        (Boolean) useCosts);

                prefedit.remove(Settings.USE_COSTS_OLD);
            }
        }
        if (settings.containsKey(Settings.USE_NOTIFICATIONS_OLD)) {
            Object useNotifications = settings
                    .get(Settings.USE_NOTIFICATIONS_OLD);
            if (useNotifications instanceof Boolean) {
                // One old notification switch fans out to four keys: SMS, call, traffic and costs.
                prefedit.putBoolean(Settings.USE_SMS_NOTIFICATIONS,
                        (Boolean) useNotifications);
                prefedit.putBoolean(Settings.USE_CALL_NOTIFICATIONS,
                        (Boolean) useNotifications);
                prefedit.putBoolean(Settings.USE_TRAFFIC_NOTIFICATIONS,
                        (Boolean) useNotifications);
                prefedit.putBoolean(Settings.USE_COSTS_NOTIFICATIONS,
                        (Boolean) useNotifications);

                prefedit.remove(Settings.USE_NOTIFICATIONS_OLD);
            }
        }
        prefedit.commit();
    }

    /**
     * Returns the free SMS count, or 0 when the SMS limit is off, which includes whenever a unit
     * limit is active. The count is stored as a string. A bad string posts an error through
     * StatManager and the method returns 0.
     */
    @Deprecated
    public static int getSMSLimit(Context context) throws IllegalArgumentException {
        SharedPreferences prefs = Settings.getSharedPrefs(context);
        int smslimit = 0;

        if (!Settings.useSmsLimit(context)) {
            smslimit = 0;

        } else {
            try {
                // The default '150' applies only when the key is missing.
                smslimit = Integer
                        .parseInt(prefs.getString(SMS_LIMIT, "150"));
            } catch (NumberFormatException e) {
                StatManager
                        .getInstance(context)
                        .postError(
                                context.getString(R.string.sms_limit_invalid));

            }
        }
        return smslimit;
    }

    /**
     * Same scheme as getSMSLimit, for call time: 0 when off, default '100', and 0 with a posted
     * error when the stored string is not a number.
     */
    @Deprecated
    public static int getCalltimeLimit(Context context)
            throws IllegalArgumentException {
        SharedPreferences prefs = Settings.getSharedPrefs(context);
        int calllimit = 0;

        if (!Settings.useCalltimeLimit(context)) {
            calllimit = 0;

        } else {
            try {
                calllimit = Integer.parseInt(prefs
                        .getString(TIME_LIMIT, "100"));
            } catch (NumberFormatException e) {
                StatManager
                        .getInstance(context)
                        .postError(
                                context.getString(R.string.calltime_limit_invalid));

            }
        }

        return calllimit;
    }

    /**
     * Defaults to true until migrateSettings5 has stored a value.
     */
    public static boolean useOldDataCountings(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_OLD_DATA_COUNTING, true);
    }

    /**
     * All notification switches default to on when their key is missing.
     */
    public static boolean useCallNotifications(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(USE_CALL_NOTIFICATIONS, true);

    }

    public static boolean useSmsNotifications(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.USE_SMS_NOTIFICATIONS, true);

    }

    public static boolean useDataNotifications(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.USE_TRAFFIC_NOTIFICATIONS, true);

    }

    public static boolean useCostsNotifications(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.USE_COSTS_NOTIFICATIONS, true);

    }

    public static boolean useUnitNotifications(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.PREF_USE_UNIT_NOTIFICATIONS, true);

    }

    /**
     * A unit limit replaces the separate SMS limit. This is therefore false whenever useUnitLimit
     * is true, whatever USE_S_M_S_LIMIT holds.
     */
    public static boolean useSmsLimit(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !useUnitLimit(ctx)
                && prefs.getBoolean(Settings.USE_S_M_S_LIMIT, false);

    }

    /**
     * Also false whenever a unit limit is active.
     */
    public static boolean useCalltimeLimit(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !useUnitLimit(ctx)
                && prefs.getBoolean(Settings.USE_TIME_LIMIT, false);

    }

    /**
     * Returns the warning threshold as a fraction. A stored int 85, which is also the int default,
     * gives 0.85.
     */
    public static double getWarningThreshold(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        double treshold = 0.8; // default to 80% warning on error;

        try {
            treshold = prefs.getInt(THRESHOLD, 85) / 100.0;
        } catch (ClassCastException e) {
            // TODO: remove!
            try {
                // Fallback when getInt threw because the key holds a string: '90' gives 0.9. If
                // that string is not a number, an error is posted and the 0.8 from initialisation
                // is returned.
                treshold = Integer.parseInt(prefs.getString(THRESHOLD, "80")) / 100.0;
            } catch (NumberFormatException e1) {
                StatManager.getInstance(ctx).postError(
                        ctx.getString(R.string.warning_treshold_invalid));
            }
        }
        return treshold;

    }

    /**
     * Also gates useUnnicodeSMSSplit, which stays false while this is off.
     */
    public static boolean useMultiSMS(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.USE_MULTI_S_M_S, false);

    }

    /**
     * Per-call costs count as off whenever unit costs are active, even if USE_CALL_COSTS is true.
     */
    public static boolean useCallCostsFeature(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !useUnitCosts(ctx) && prefs.getBoolean(Settings.USE_CALL_COSTS, false);

    }

    public static boolean useSMSCostsFeature(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !useUnitCosts(ctx) && prefs.getBoolean(Settings.USE_SMS_COSTS, false);

    }

    /**
     * Writes the raw flag only; reading it back through useCallCostsFeature is still subject to
     * useUnitCosts.
     */
    public static void setUseCallCostFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.USE_CALL_COSTS, useit);
        prefedit.commit();

    }

    public static void setUseSmsCostFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.USE_SMS_COSTS, useit);
        prefedit.commit();

    }

    /**
     * Reads the price per MB as a float, default 2. A value stored as an int is taken as
     * hundredths: 250 becomes 2.5 and is written back as a float under the same key. The recursive
     * call then finds a float, so the fallback runs once per stored int.
     */
    public static float getDataPrice(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        float f;
        try {
            f = prefs.getFloat(DATA_PRICE, 2);
        } catch (ClassCastException e) {
            // TODO: remove! backwardscompatibility
            int price = prefs.getInt(DATA_PRICE, 200);
            prefs.edit().putFloat(DATA_PRICE, (price / 100f)).commit();
            f = getDataPrice(ctx);
        }
        return f;

    }

    /**
     * Stores a float, replacing any int left under the same key, so later reads take the direct
     * path.
     */
    public static void setDataPrice(Context ctx, float pricePerMB) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(DATA_PRICE, pricePerMB);
        prefedit.commit();

    }

    public static boolean useDataCostFeature(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(USE_DATA_COSTS, false);

    }

    public static void setUseDataCostFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.USE_DATA_COSTS, useit);
        prefedit.commit();
    }

    public static void setUseUnitCostFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.USE_UNITS_COSTS, useit);
        prefedit.commit();
    }

    public static void setUseConnectionFeeFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.PREF_USE_CONNECTION_FEES, useit);
        prefedit.commit();
    }

    public static void setUseBasicFeeFeature(Context ctx, boolean useit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(Settings.PREF_USE_BASIC_FEES, useit);
        prefedit.commit();

    }

    /**
     * Same conversion as getDataPrice, with float default 0.15. An old int 15 becomes 0.15.
     */
    public static float getMinutePrice(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        float f;
        try {
            f = prefs.getFloat(MINUTE_PRICE, 0.15f);
        } catch (ClassCastException e) {
            // TODO: remove! backwardscompatibility
            int price = prefs.getInt(MINUTE_PRICE, 15);
            prefs.edit().putFloat(MINUTE_PRICE, (price / 100f)).commit();
            f = getMinutePrice(ctx);
        }

        return f;

    }

    public static void setMinutePrice(Context ctx, float price) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(MINUTE_PRICE, price);
        prefedit.commit();
    }

    /**
     * Same conversion again for messages: float default 0.15, and an old int 15 becomes 0.15.
     */
    public static float getMessagePrice(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);

        float f;
        try {
            f = prefs.getFloat(MESSAGE_PRICE, 0.15f);
        } catch (ClassCastException e) {
            // TODO: remove! backwardscompatibility
            int price = prefs.getInt(MESSAGE_PRICE, 15);
            prefs.edit().putFloat(MESSAGE_PRICE, (price / 100f)).commit();
            f = getMessagePrice(ctx);
        }

        return f;

    }

    public static void setMessagePrice(Context ctx, float price) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(MESSAGE_PRICE, price);
        prefedit.commit();
    }

    public static void setUnitPrice(Context ctx, float price) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(UNIT_PRICE, price);
        prefedit.commit();
    }

    public static void setBasicFees(Context ctx, float price) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(PREF_BASIC_FEES, price);
        prefedit.commit();
    }

    public static void setConnectionFees(Context ctx, float price) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putFloat(PREF_CONNECTION_FEES, price);
        prefedit.commit();
    }

    /**
     * Stores the currency as an int code; getCostsCurrency returns 0 when unset.
     */
    @Deprecated
    public static void setCostsCurrency(Context ctx, int currency) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putInt(COSTS_CURRENCY, currency);
        prefedit.commit();
    }

    @Deprecated
    public static int getCostsCurrency(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);

        return (prefs.getInt(COSTS_CURRENCY, 0));
    }

    public static boolean useExtrapolateFeature(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return (prefs.getBoolean(USE_EXTRAPOLATE, true));
    }

    public static boolean animationsDisabeled(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(DISABLE_ANIMATION, false);
    }

    /**
     * Inverts BG_SERVICES_ON. Services count as disabled only when that flag is stored as false; a
     * missing key means enabled.
     */
    public static boolean backgroundServicesDisabled(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !prefs.getBoolean(BG_SERVICES_ON, true);
    }

    public static void setMonthBeginning(Context ctx, int monthBeginning) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putInt(MONTH_BEGINNING, monthBeginning);
        prefedit.commit();
    }

    /**
     * Defaults to 1 when unset.
     */
    public static int getMonthBeginning(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return (prefs.getInt(MONTH_BEGINNING, 1));
    }

    /**
     * True only when the stored version code equals the running one. The default 0 makes a fresh
     * install report false.
     */
    public static boolean wasWhatsNewShown(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return NitroUtils.getVersionCode(ctx) == prefs.getInt(
                WHATS_NEW_SETTING, 0);
    }

    /**
     * Stores the running version code. From then on isFreshInstall returns false, because the key
     * now exists.
     */
    public static void setWhatsNewShown(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putInt(WHATS_NEW_SETTING, NitroUtils.getVersionCode(ctx));
        prefedit.commit();
    }

    /**
     * Judged only by whether WHATS_NEW_SETTING exists, not by its value. It stays true until
     * setWhatsNewShown has run once.
     */
    public static boolean isFreshInstall(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return !prefs.getAll().containsKey(WHATS_NEW_SETTING);
    }

    /**
     * Returns 0 whenever the data limit is off, regardless of the stored DATA_LIMIT.
     */
    public static long getDataLimit(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return useDataLimit(ctx) ? prefs.getLong(DATA_LIMIT, 0) : 0;
    }

    public static boolean useDataLimit(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(USE_DATA_LIMIT, false);
    }

    /**
     * Stores the limit, then hands the same value to TrafficEngine. A null limit throws
     * NullPointerException when unboxed for putLong, before anything is written.
     */
    public static void setDataLimit(Context ctx, Long limit) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putLong(DATA_LIMIT, limit);
        prefedit.commit();
        TrafficEngine.setDataLimit(ctx, limit);

    }

    public static boolean useCountryCodeCorrection(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(COUNTRY_CODE_CORRECTION, false);
    }

    public static int getCountryCode(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getInt(COUNTRY_CODE, 0);
    }

    public static boolean useAlternativePatttern(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(ALTERNATIVE_PATTERN, false);
    }

    public static boolean forceEnglishLanguage(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(FORCE_ENGLISH, false);
    }

    public static void setUseCountryCorrection(Context ctx,
                                               boolean countryCorrection) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(COUNTRY_CODE_CORRECTION, countryCorrection);
        prefedit.commit();
    }

    public static void setCorrectionState(Context ctx, int state) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putInt(CORECTION_STATE, state);
        prefedit.commit();
    }

    public static int getCorrectionState(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getInt(CORECTION_STATE, 0);
    }

    public static boolean billIncomingMinutes(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_BILL_INCOMING, false);

    }

    public static boolean bilIncomingMessages(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_BILL_INCOMING_SMS, false);

    }

    /**
     * Generic lookup for any boolean feature key, false when the key is missing.
     */
    public static boolean isEnabledSettings(String featureOnSettingsKey,
                                            Context ctx) {

        // check if feature is on
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(featureOnSettingsKey, false);

    }

    /**
     * Stores an explicit flag, which from then on overrides the isDefaultFav default for that key.
     */
    public static void setInFavorites(Context ctx, String key, boolean inFavories) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(IN_FAVORITES_PREFIX + key, inFavories);
        prefedit.commit();

    }

    /**
     * Stored as minutes in a string and returned in milliseconds. The default '30' gives 30 * 60 *
     * 1000 = 1,800,000. A non-numeric string throws NumberFormatException to the caller.
     */
    public static long getUpdateIntervallTraffic(Context ctx) {
        return Integer.parseInt(getSharedPrefs(ctx).getString(PREF_UPDATE_INTERVALL_TRAFFIC, "30")) * 60 * 1000;
    }

    /**
     * Same conversion as the traffic interval; the default '90' gives 5,400,000 ms.
     */
    public static long getUpdateIntervallSMS(Context context) {
        return Integer.parseInt(getSharedPrefs(context).getString(PREF_UPDATE_INTERVALL_SMS, "90")) * 60 * 1000;
    }

    /**
     * A stored value wins. Otherwise isDefaultFav decides, so the listed call and SMS counters
     * count as favorites until a value is stored for them.
     */
    public static boolean isInFavorites(Context ctx, String key) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(IN_FAVORITES_PREFIX + key, isDefaultFav(key));
    }

    /**
     * Statistic keys that are favorites by default: call and SMS counters, each with a monthly
     * variant.
     */
    private static boolean isDefaultFav(String key) {
        // all minute key
        return key.equals("out_sec_payed") ||

                key.equals("out_calls") ||

                key.equals("in_sec") ||

                key.equals("in_calls") ||

                key.equals("out_sec_payed_month") ||

                key.equals("out_calls_month") ||

                key.equals("in_sec_month") ||

                key.equals("in_calls_month") ||

                // all sms key
                key.equals("sms_sent_paid") ||

                key.equals("sms_sent_paid_month") ||

                key.equals("sms_inbox") ||

                key.equals("sms_inbox_month");
    }

    public static boolean useHoursDisplay(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_USEHOURSDISPLAY, false);
    }

    public static boolean use1SlotWidget(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_USE1SLOTWIDGET, false);
    }

    /**
     * Reads no preference; the result follows NitroUtils.isDebug alone.
     */
    public static boolean useAPNDroid(Context context) {
        return NitroUtils.isDebug();
    }

    /**
     * Returns 0 when the cost limit is off, otherwise the parsed string, default '20'. Unlike the
     * other limit getters, a bad string both posts an error and throws IllegalArgumentException,
     * so callers must expect the exception.
     */
    public static double getCostlimit(Context ctx) {

        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        double costslimit;

        if (!Settings.useCostLimit(ctx)) {
            costslimit = 0;

        } else {
            try {
                costslimit = Double.parseDouble(prefs
                        .getString(PREF_COSTLIMIT, "20"));
            } catch (NumberFormatException e) {
                StatManager.getInstance(ctx).postError(
                        ctx.getString(R.string.costs_limit_invalid));
                throw new IllegalArgumentException(
                        "smsLimit - NumberFormatException");

            }
        }
        return costslimit;
    }

    public static boolean useCostLimit(Context context) {
        SharedPreferences prefs = Settings.getSharedPrefs(context);
        return prefs.getBoolean(PREF_USECOSTLIMIT, false);
    }


    /**
     * Always returns false.
     */
    @Deprecated
    public static boolean useMinuteExchange(Context ctx) {
        return false;
    }


    public static boolean useUnitLimit(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(PREF_USE_UNIT_LIMIT, false);
    }


    @Deprecated
    public static double getMinuteExchangeRatio(Context ctx) {
        // The (double) cast makes this a floating-point division. When both limits are 0, for
        // example while a unit limit is on, the result is NaN.
        return (double) Settings.getCalltimeLimit(ctx) / Settings.getSMSLimit(ctx);
    }

    /**
     * Free minute units per free SMS unit; 100 and 50 give 2.0. When unit limits are off, both
     * getters return 0 and the result is NaN.
     */
    public static double getUnitsRatio(Context ctx) {
        return (double) Settings.getMinuteUnits(ctx) / Settings.getSMSUnits(ctx);
    }

    /**
     * Returns 0 when unit limits are off. Otherwise the free-minute count is parsed from a string
     * with default '100'; a bad string posts an error and yields 0.
     */
    public static Long getMinuteUnits(Context ctx) {
        Long l;
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        long unitlimit;

        if (!Settings.useUnitLimit(ctx)) {
            l = 0L;

        } else {
            try {
                unitlimit = Integer.parseInt(prefs.getString(PREF_UNIT_FREE,
                        "100"));
            } catch (NumberFormatException e) {
                unitlimit = 0;
                StatManager.getInstance(ctx).postError(
                        ctx.getString(R.string.unit_limit_invalid));
            }
            l = unitlimit;
        }
        return l;
    }

    /**
     * Same as getMinuteUnits for SMS units, with default '100' and its own error message.
     */
    public static Long getSMSUnits(Context ctx) {
        Long l;
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        long unitlimit;

        if (!Settings.useUnitLimit(ctx)) {
            l = 0L;

        } else {
            try {
                unitlimit = Integer.parseInt(prefs.getString(
                        PREF_UNIT_SMS_FREE, "100"));
            } catch (NumberFormatException e) {
                unitlimit = 0;
                StatManager.getInstance(ctx).postError(
                        ctx.getString(R.string.unit_sms_limit_invalid));
            }
            l = unitlimit;
        }
        return l;
    }

    /**
     * Not gated by useUnitCosts; returns the stored unit price or 0.3.
     */
    public static float getUnitsCosts(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getFloat(Settings.UNIT_PRICE, 0.3f);

    }

    /**
     * Returns 0 unless basic fees are switched on.
     */
    public static float getBasicFees(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return useBasicFees(ctx) ? prefs.getFloat(Settings.PREF_BASIC_FEES, 0) : 0;

    }

    public static boolean useBasicFees(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.PREF_USE_BASIC_FEES, false);

    }

    public static boolean useConnectionFee(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getBoolean(Settings.PREF_USE_CONNECTION_FEES, false);

    }

    /**
     * Returns the stored fee without checking useConnectionFee, unlike getBasicFees.
     */
    public static float getConnectionFees(Context ctx) {
        SharedPreferences prefs = Settings.getSharedPrefs(ctx);
        return prefs.getFloat(Settings.PREF_CONNECTION_FEES, 0);

    }

    /**
     * Unit costs count only while a unit limit is also on.
     */
    public static boolean useUnitCosts(Context ctx) {
        return useUnitLimit(ctx) && (getSharedPrefs(ctx).getBoolean(USE_UNITS_COSTS, false));
    }

    public static boolean useUnnicodeSMSSplit(Context ctx) {
        // This is only true when multi-SMS splitting is on.
        return (useMultiSMS(ctx) && getSharedPrefs(ctx).getBoolean(USE_UNICODE_SMS_SPLIT, false));
    }

    /**
     * Copies the app's preferences XML from its private data directory into the folder path under
     * external storage. It creates the folder when needed and overwrites an earlier backup of the
     * same name. Failure is only logged.
     */
    public static void backupSettings(Context ctx, String path) {
        File settingsFile = new File(Environment.getDataDirectory()
                + "/data/nitro.phonestats/shared_prefs/"
                + "nitro.phonestats_preferences.xml");

        File exportDir = Environment.getExternalStorageDirectory();
        // The path is inserted as given between slashes; for example 'backup' yields '<external
        // root>/backup/'.
        String dir = exportDir.getAbsolutePath() + "/" + path + "/";
        File sgDir = new File(dir);
        if (!sgDir.exists()) {
            sgDir.mkdirs();
        }
        // Keeps the live file's name, which is the name restoreSettings looks for.
        File file = new File(sgDir, "nitro.phonestats_preferences.xml");
        try {
            file.createNewFile();

            NitroUtils.copyFile(settingsFile, file);
            NitroUtils.log("settings backed up");

        } catch (IOException e) {
            e.printStackTrace();
            NitroUtils.log("settings backup error");

        }

    }

    /**
     * Reverses backupSettings. It reads the XML file from the folder path under external storage
     * and writes it over the live preferences file.
     */
    public static void restoreSettings(Context ctx, String path) {
        // Drops the cached instance so the next getSharedPrefs call asks PreferenceManager again;
        // that instance is reloaded from the replaced file below.
        temp = null;

        // Same fixed location as in backupSettings: the data directory, the package directory and
        // the default preferences file name.
        File settingsFile = new File(Environment.getDataDirectory()
                + "/data/nitro.phonestats/shared_prefs/"
                + "nitro.phonestats_preferences.xml");

        File exportDir = Environment.getExternalStorageDirectory();
        String dir = exportDir.getAbsolutePath() + "/" + path + "/";
        File sgDir = new File(dir);
        // No folder is created here; a missing folder simply makes canRead false below.
        File file = new File(sgDir, "nitro.phonestats_preferences.xml");

        try {

            // The live preferences file is replaced only when the backup can be read. On an
            // IOException the error is only logged, and callers get no signal.
            if (!file.canRead())
                throw new FileNotFoundException(file.getPath());
            settingsFile.delete();
            settingsFile.createNewFile();

            NitroUtils.copyFile(file, settingsFile);
            // The process keeps its preferences in memory; this reloads them from the new file.
            ctx.getSharedPreferences("nitro.phonestats_preferences", Context.MODE_MULTI_PROCESS);
            NitroUtils.log("settings restored");

        } catch (IOException e) {
            e.printStackTrace();
            NitroUtils.log("settings restore error");

        }

    }
}
