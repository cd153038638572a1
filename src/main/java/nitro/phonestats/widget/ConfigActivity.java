/*
 * Configuration screen opened when a home-screen widget is placed. It works out the widget size
 * from the provider class name, hides the slot rows that size lacks, and lists the stats assigned
 * to each slot with an icon preview. onCreate sets widgetType and the button handlers. onResume
 * runs after onCreate and again when the user comes back from the settings screen, and it reloads
 * slot labels and the preview from SettingsWidget for that widgetType. Premium status decides
 * whether the 4x1 widget can be added and whether configuring opens Prefs or an upgrade page.
 * Confirming returns the widget id as RESULT_OK and broadcasts a manual update.
 */
package nitro.phonestats.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.Prefs;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.settings.core.SettingsWidget;

public class ConfigActivity extends Activity {

	/**
	 * These values match each size's slot count and are sent to Prefs as
	 * extra_widget_settings_which to choose whose slots are edited.
	 */
	private static final int WIDGET1x4 = 4;
	private static final int WIDGET1x3 = 3;
	private static final int WIDGET1x2 = 2;
	private static final int WIDGET1x1 = 1;

	private TextView slot1;
	private TextView slot2;
	private TextView slot3;
	private TextView slot4;
	private ViewFlipper previewFlipper;
	private ViewFlipper flipper;
	/**
	 * Stays 0 when no extras arrive or no provider name matches; onResume's default branch then
	 * treats it as 4x1.
	 */
	private int widgetType;
	private int mAppWidgetId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// blur the background behind the dialog
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		StatsUtils.checkEnglishForce(getBaseContext());

		setContentView(R.layout.widgetconfig);

		// variable assignment
		slot1 = (TextView) findViewById(R.id.widget_config_slot1);
		slot2 = (TextView) findViewById(R.id.widget_config_slot2);
		slot3 = (TextView) findViewById(R.id.widget_config_slot3);
		slot4 = (TextView) findViewById(R.id.widget_config_slot4);
		flipper = (ViewFlipper) findViewById(R.id.widgetConfigFlipper);
		// Judging by the later calls, page 0 is the normal configuration view, page 1 the
		// premium-required page for 4x1, and page 2 the upgrade offer for smaller widgets.
		flipper.setDisplayedChild(0);
		previewFlipper = (ViewFlipper) findViewById(R.id.previewFlipper);

		// pre load stats
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Calls getInstance on a worker thread while the layout comes up, ahead of
				// onResume's call on the UI thread; the returned instance is discarded.
				StatManager.getInstance(getApplicationContext());
			}

		}).start();

		final Button configureButton = (Button) findViewById(R.id.widget_settings_button);

		// fulfill the requirements for configure activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Falls back to INVALID_APPWIDGET_ID if the launcher sent no id.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			NitroUtils.log(extras.keySet().toString());

			// retrieve widget type
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			RemoteViews views = null;
			// The provider of the widget just placed; its class name decides which of the four
			// layouts and slot counts apply.
			ComponentName provider = appWidgetManager.getAppWidgetInfo(mAppWidgetId).provider;
			NitroUtils.log(provider.getClassName());
			NitroUtils.log(WidgetProvider.class.getSimpleName());

			// Matching is by suffix of the simple class name, so a class such as WidgetProvider2x1
			// does not match here and reaches its own branch below.
			if (provider.getClassName().endsWith(WidgetProvider.class.getSimpleName())) {
				// 1x1 widget or 1slot widget
				findViewById(R.id.slot_row_3).setVisibility(View.GONE);
				findViewById(R.id.slot_row_4).setVisibility(View.GONE);
				// The 1x1 provider serves both a one-slot and a two-slot layout. The one-slot
				// setting also hides row 2, and onResume checks the same setting.
				if (Settings.use1SlotWidget(this)) {
					findViewById(R.id.slot_row_2).setVisibility(View.GONE);
					views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_1slot);
				} else {
					views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
				}
				widgetType = WIDGET1x1;
			} else if (provider.getClassName().endsWith(WidgetProvider2x1.class.getSimpleName())) {
				// 2x1 widget
				findViewById(R.id.slot_row_3).setVisibility(View.GONE);
				findViewById(R.id.slot_row_4).setVisibility(View.GONE);
				views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget2x1);
				widgetType = WIDGET1x2;
			} else if (provider.getClassName().endsWith(WidgetProvider3x1.class.getSimpleName())) {
				// 3x1 widget
				views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget3x1);
				findViewById(R.id.slot_row_4).setVisibility(View.GONE);
				widgetType = WIDGET1x3;
			} else if (provider.getClassName().endsWith(WidgetProvider4x1.class.getSimpleName())) {
				// 4x1 widget
				views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget4x1);
				widgetType = WIDGET1x4;
			}

			// Pushes the bare layout to the new widget straight away, before the user confirms.
			appWidgetManager.updateAppWidget(mAppWidgetId, views);

			boolean premium = NitroUtils.isPremium(ConfigActivity.this, null);
			final Button addWidgetButton = (Button) findViewById(R.id.add_widget_button);

			// Three outcomes follow. A non-premium 4x1 widget shows page 1 with only a market
			// link. A premium widget of any size gets a configure button that opens Prefs. A
			// non-premium smaller widget gets a configure button that flips to the upgrade page,
			// with a back button to return.
			if (widgetType == WIDGET1x4 && !premium) {
				// 4x1 widget and not premium
				flipper.setDisplayedChild(1);
				Button button = (Button) findViewById(R.id.widgetconfig_premium);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
								.parse("market://search?q=pname:nitro.phonestats.key"));
						startActivity(goToMarket);
						finish();
					}
				});

			} else if (widgetType == WIDGET1x4 || premium) {
				// premium
				if (premium) {
					// Made visible only for premium users; otherwise the button keeps the
					// visibility set in the layout.
					configureButton.setVisibility(View.VISIBLE);
					configureButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ConfigActivity.this, Prefs.class);
							intent.setAction("action_widget_settings");
							intent.putExtra("extra_widget_settings_which", widgetType);
							startActivity(intent);
						}
					});
				}

			} else {
				// 1x1 - 3x1 and not premium
				configureButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						flipper.setDisplayedChild(2);
					}
				});

				Button button = (Button) findViewById(R.id.widgetconfig_premium2);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
								.parse("market://search?q=pname:nitro.phonestats.key"));
						startActivity(goToMarket);
						finish();
					}
				});

				Button backButton = (Button) findViewById(R.id.widgetconfig_back);
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						flipper.setDisplayedChild(0);
					}
				});
			}

			// onclick add widget button
			addWidgetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Make sure we pass back the original appWidgetId
					Intent resultValue = new Intent();
					// The launcher keeps the placed widget only if the configuration activity
					// returns RESULT_OK with the same widget id.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					setResult(RESULT_OK, resultValue);
					// Asks the widget providers to redraw with the current slot configuration.
					Intent updateIntent = new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE);
					sendBroadcast(updateIntent);
					finish();
				}
			});
		}
	}

	protected void onResume() {
		super.onResume();

		IStatManager model = StatManager.getInstance(getApplicationContext());

		// global
		String[] statNames = getResources().getStringArray(R.array.stat_choices);
		String[] statKeys = getResources().getStringArray(R.array.stat_values);
		HashMap<String, String> statChoices = new HashMap<String, String>();
		// stat_values and stat_choices are paired by index, mapping each stat key to its display
		// label; a key with no entry yields null.
		for (int i = 0; i < statKeys.length; i++) {
			statChoices.put(statKeys[i], statNames[i]);
		}

		// setup widget
		switch (widgetType) {
			// Each case shows one previewFlipper child: 0 is the one-slot 1x1, 1 the two-slot 1x1,
			// 2 the 2x1, 3 the 3x1 and 4 the 4x1. It fills as many labels and icons as the size
			// has slots, so the configuration list must hold at least that many entries.
			case WIDGET1x1:

				List<String> configs = SettingsWidget.get1x1Configuration(this);
				if (Settings.use1SlotWidget(this)) {
					slot1.setText(statChoices.get(configs.get(0)));

					// update preview
					previewFlipper.setDisplayedChild(0);
					((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_first)).setText(R.string.widgetconfig_1slot);
					((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_first)).setImageResource(model.getStat(
							configs.get(0)).getIconResource());

				} else {
					slot1.setText(statChoices.get(configs.get(0)));
					slot2.setText(statChoices.get(configs.get(1)));

					// update preview
					previewFlipper.setDisplayedChild(1);
					((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_first)).setText(R.string.widgetconfig_1slot);
					((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_second)).setText(R.string.widgetconfig_2slot);
					((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_first)).setImageResource(model.getStat(
							configs.get(0)).getIconResource());
					((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_second)).setImageResource(model.getStat(
							configs.get(1)).getIconResource());
				}
				break;
			case WIDGET1x2:
				configs = SettingsWidget.get2x1Configuration(this);
				slot1.setText(statChoices.get(configs.get(0)));
				slot2.setText(statChoices.get(configs.get(1)));

				// update preview
				previewFlipper.setDisplayedChild(2);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_first)).setText(R.string.widgetconfig_1slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_second)).setText(R.string.widgetconfig_2slot);
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_first)).setImageResource(model.getStat(
						configs.get(0)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_second)).setImageResource(model.getStat(
						configs.get(1)).getIconResource());
				break;
			case WIDGET1x3:
				configs = SettingsWidget.get3x1Configuration(this);
				slot1.setText(statChoices.get(configs.get(0)));
				slot2.setText(statChoices.get(configs.get(1)));
				slot3.setText(statChoices.get(configs.get(2)));

				// update preview
				previewFlipper.setDisplayedChild(3);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_first)).setText(R.string.widgetconfig_1slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_second)).setText(R.string.widgetconfig_2slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_third)).setText(R.string.widgetconfig_3slot);
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_first)).setImageResource(model.getStat(
						configs.get(0)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_second)).setImageResource(model.getStat(
						configs.get(1)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_third)).setImageResource(model.getStat(
						configs.get(2)).getIconResource());
				break;
			// Covers WIDGET1x4 and also widgetType 0, left from onCreate when no size was
			// detected.
			default:
				configs = SettingsWidget.get4x1Configuration(this);
				slot1.setText(statChoices.get(configs.get(0)));
				slot2.setText(statChoices.get(configs.get(1)));
				slot3.setText(statChoices.get(configs.get(2)));
				slot4.setText(statChoices.get(configs.get(3)));

				// update preview
				previewFlipper.setDisplayedChild(4);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_first)).setText(R.string.widgetconfig_1slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_second)).setText(R.string.widgetconfig_2slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_third)).setText(R.string.widgetconfig_3slot);
				((TextView) previewFlipper.getCurrentView().findViewById(R.id.txt_forth)).setText(R.string.widgetconfig_4slot);
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_first)).setImageResource(model.getStat(
						configs.get(0)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_second)).setImageResource(model.getStat(
						configs.get(1)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_third)).setImageResource(model.getStat(
						configs.get(2)).getIconResource());
				((ImageView) previewFlipper.getCurrentView().findViewById(R.id.img_forth)).setImageResource(model.getStat(
						configs.get(3)).getIconResource());
				break;
		}

	}

}
