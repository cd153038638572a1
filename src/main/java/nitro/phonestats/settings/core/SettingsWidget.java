package nitro.phonestats.settings.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.core.helper.NitroUtils;

/**
 * Static readers for widget settings in the default SharedPreferences. Every reader supplies its
 * own default when a key is absent.
 */
public class SettingsWidget {

	/**
	 * These strings are the stored keys, so changing one makes the widgets lose the saved choice.
	 */
	public static final String PREF_WIDGET_MICRO_SLOT1 = "pref_widget_micro_stat1";
	public static final String PREF_WIDGET_MICRO_SLOT2 = "pref_widget_micro_stat2";

	public static final String PREF_WIDGET_2X1_SLOT1 = "pref_widget_2x1_stat1";
	public static final String PREF_WIDGET_2X1_SLOT2 = "pref_widget_2x1_stat2";
	public static final String PREF_WIDGET_2X1_UNITSADDED = "pref_widget_2x1_unitsadded";
	public static final String PREF_WIDGET_3X1_SLOT1 = "pref_widget_3x1_stat1";
	public static final String PREF_WIDGET_3X1_SLOT2 = "pref_widget_3x1_stat2";
	public static final String PREF_WIDGET_3X1_SLOT3 = "pref_widget_3x1_stat3";
	public static final String PREF_WIDGET_3X1_UNITSADDED = "pref_widget_3x1_unitsadded";

	public static final String PREF_STAUTS_BAR_WIDGET_SLOT1 = "pref_status_bar_widget_stat1";
	public static final String PREF_STAUTS_BAR_WIDGET_SLOT2 = "pref_status_bar_widget_stat2";
	public static final String PREF_STAUTS_BAR_WIDGET_SLOT3 = "pref_status_bar_widget_stat3";
	public static final String PREF_STAUTS_BAR_WIDGET_SLOT4 = "pref_status_bar_widget_stat4";
	public static final String PREF_STAUTS_BAR_WIDGET_UNITSADDED = "pref_status_bar_widget_unitsadded";
	public static final String PREF_STAUTS_BAR_WIDGET_THEME = "pref_status_bar_widget_theme";
	public static final String PREF_USE_STATUS_BAR_WIDGET = "pref_widget_use_statusbarwidget";
	
	public static final String PREF_WIDGET_4X1_SLOT1 = "pref_widget_4x1_stat1";
	public static final String PREF_WIDGET_4X1_SLOT2 = "pref_widget_4x1_stat2";
	public static final String PREF_WIDGET_4X1_SLOT3 = "pref_widget_4x1_stat3";
	public static final String PREF_WIDGET_4X1_SLOT4 = "pref_widget_4x1_stat4";
	public static final String PREF_WIDGET_4X1_UNITSADDED = "pref_widget_4x1_unitsadded";
	
	public static final String PREF_WIDGET_1X1_ONESLOT_UNITSADDED = "pref_widget_1x1_oneslot_unitsadded";

	public static final String PREF_WIDGET_TRANSPARENCY = "pref_widget_transparency";

	/**
	 * @return Returns the configuration of 1x1 widget as list of stored
	 *         attributes in following order: [0] micro_item1, [1] micro_item2
	 */
	public static List<String> get1x1Configuration(Context ctx) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// The list order is the slot order, and callers read it by index.
		List<String> result = new ArrayList<String>();

		// Without premium, stored choices are ignored and the fixed defaults are returned; the
		// stored values themselves are left as they are.
		if (NitroUtils.isPremium(ctx, null)) {
				result.add(prefs.getString(PREF_WIDGET_MICRO_SLOT1, "free_min"));
				result.add(prefs.getString(PREF_WIDGET_MICRO_SLOT2, "free_sms"));
		} else {
			result.add("free_min");
			result.add("free_sms");
		}
		
		return result;
	}

	/**
	 * @return Returns the configuration of 2x1 widget as list of stored
	 *         attributes in following order: [0] item 1, [1] item 2
	 */
	public static List<String> get2x1Configuration(Context ctx) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		List<String> result = new ArrayList<String>();
		
		if (NitroUtils.isPremium(ctx, null)) {
				result.add(prefs.getString(PREF_WIDGET_2X1_SLOT1, "free_min"));
				result.add(prefs.getString(PREF_WIDGET_2X1_SLOT2, "free_sms"));
		} else {
			result.add("free_min");
			result.add("free_sms");
		}

		return result;
	}

	/**
	 * @return Returns the configuration of 3x1 widget as list of stored
	 *         attributes in following order: [0] item 1, [1] item 2, [2] item 3
	 */
	public static List<String> get3x1Configuration(Context ctx) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		List<String> result = new ArrayList<String>();

		if (NitroUtils.isPremium(ctx, null)) {
				result.add(prefs.getString(PREF_WIDGET_3X1_SLOT1, "free_min"));
				result.add(prefs.getString(PREF_WIDGET_3X1_SLOT2, "free_sms"));
				result.add(prefs.getString(PREF_WIDGET_3X1_SLOT3, "free_mobile_data"));
		} else {
			result.add("free_min");
			result.add("free_sms");
			result.add("free_mobile_data");
		}
		
		return result;
	}

	/**
	 * @return Returns the configuration of 4x1 widget as list of stored
	 *         attributes in following order: [0] item 1, [1] item 2, [2] item
	 *         3, [3] item 4
	 */
	public static List<String> get4x1Configuration(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		List<String> result = new ArrayList<String>();

			// Unlike the 1x1, 2x1 and 3x1 widgets, this layout is not limited by premium.
			result.add(prefs.getString(PREF_WIDGET_4X1_SLOT1, "free_min"));
			result.add(prefs.getString(PREF_WIDGET_4X1_SLOT2, "free_sms"));
			result.add(prefs.getString(PREF_WIDGET_4X1_SLOT3, "free_mobile_data"));
			result.add(prefs.getString(PREF_WIDGET_4X1_SLOT4, "costs_total"));

		return result;
	}

	/**
	 * Returns the configuration of the status bar widget stored preferences.
	 */
	public static List<String> getStatusBarWidgetConfiguration(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		List<String> result = new ArrayList<String>();

			result.add(prefs.getString(PREF_STAUTS_BAR_WIDGET_SLOT1, "free_min"));
			result.add(prefs.getString(PREF_STAUTS_BAR_WIDGET_SLOT2, "free_sms"));
			result.add(prefs.getString(PREF_STAUTS_BAR_WIDGET_SLOT3, "free_mobile_data"));
			result.add(prefs.getString(PREF_STAUTS_BAR_WIDGET_SLOT4, "costs_total"));

		return result;
	}

	/**
	 * Returns desired alpha value for home screen widgets. Values go from 0 to
	 * 100.
	 * 
	 * @return Alpha value
	 */
	public static int getWidgetAlpha(Context applicationContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(applicationContext);
		int result = 100;

		try {
			// A value stored with another type throws ClassCastException and leaves 100. The
			// 0..100 range is not checked here.
			result = prefs.getInt(PREF_WIDGET_TRANSPARENCY, 100);
		} catch (ClassCastException e) {
			// in this case preference is not a int -> result is set to 100 as
			// default
		}
		return result;
	}

	public static boolean unitsAdded2x1(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Units are shown unless turned off.
		return prefs.getBoolean(PREF_WIDGET_2X1_UNITSADDED, true);
	}

	public static boolean unitsAdded3x1(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(PREF_WIDGET_3X1_UNITSADDED, true);
	}

	public static boolean unitsAdded4x1(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_WIDGET_4X1_UNITSADDED, true);
	}

	public static boolean unitsAddedStatusBar(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_STAUTS_BAR_WIDGET_UNITSADDED, true);
	}

	/**
	 * Returns the theme color of indicator icon.
	 */
	public static int getStatusBarWidgetTheme(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The theme is stored as a string and parsed. A non-numeric value throws
		// NumberFormatException, and an absent key gives 0.
		return Integer.valueOf(prefs.getString(PREF_STAUTS_BAR_WIDGET_THEME, String.valueOf(0)));
	}
	
	/**
	 * Check if units have been added to 1x1 widget with one slot configuration.
	 */
	public static boolean unitsAdded1x1_OneSlot(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_WIDGET_1X1_ONESLOT_UNITSADDED, true);
	}
	
	/**
	 * Check if notification bar widget should be visible.
	 * By default widget is off.
	 * 
	 * @return true when status bar widget should be visible, false otherwise
	 */
	public static boolean useStatusbarWidget(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The status bar widget stays off until enabled.
		return prefs.getBoolean(PREF_USE_STATUS_BAR_WIDGET, false);
	}

}
