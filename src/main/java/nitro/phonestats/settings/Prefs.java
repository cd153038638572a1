/*
 * Builds the app's settings screen from R.xml.prefs and wires its entries to dialogs,
 * backup/restore jobs, debug dumps and restart signals. For non-premium users the import/export
 * and widget entries are greyed out and redirected to PremiumAdActivity, and debug entries are
 * removed outside debug builds. Clicks call showDialog with an integer id, and onCreateDialog maps
 * that id to one of four dialog factories. onResume gives the backup manager a Handler, refreshes
 * the list summaries and registers this activity as the shared-preference listener. onPause
 * unregisters it and broadcasts a widget update. When started with ACTION_WIDGET_SETTINGS, the
 * activity narrows itself to one widget's sub-screen.
 */
package nitro.phonestats.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.regex.Pattern;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.activities.HistoryActivity;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.backup.WrapBackupManager;
import nitro.phonestats.core.DataProvider;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.traffic.InterfaceStatsProvider;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.ProgressTask;
import nitro.phonestats.widget.WidgetProviderBase;

public class Prefs extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Intent action that makes switchToCorrectScreen open a widget-specific sub-screen instead of
	 * the root screen; senders pair it with EXTRA_WIDGET_SETTINGS_WHICH.
	 */
	public static final String ACTION_WIDGET_SETTINGS = "action_widget_settings";
	private static final String DISABLE_ANIMATION = "pref_animations_off";
	/**
	 * Int extra from 1 to 4 that selects which widget sub-screen switchToCorrectScreen shows.
	 */
	public static final String EXTRA_WIDGET_SETTINGS_WHICH = "extra_widget_settings_which";

	private static final String PREF_ACTIONS = "pref_actions";
	private static final String PREF_ACTIONS_IMPORTEXPORT = "pref_actions_importexport";
	/**
	 * Keys of the import/export entries: these are greyed out for non-premium users in onCreate,
	 * and job listeners are attached to them only for premium users in setOnClickListener.
	 */
	private static final String PREF_EXPORT_CONFIG = "pref_export_config";
	private static final String PREF_EXPORT_CSV = "pref_export_csv";
	private static final String PREF_EXPORT_DATA = "pref_export_data";
	private static final String PREF_IMPORT_CONFIG = "pref_import_config";
	private static final String PREF_IMPORT_DATA = "pref_import_data";
	private static final String RESET_DB = "pref_reset_db";

	/**
	 * Result code handed back to the starting activity when a changed setting (animations, forced
	 * English) needs an app restart; this class only reports it and restarts nothing itself.
	 */
	public static final int RESTART_APP = 2;

	/**
	 * Stat manager singleton whose backup manager runs the import/export jobs and receives a fresh
	 * Handler in each onResume.
	 */
	private IStatManager model;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model = StatManager.getInstance(getApplicationContext());

		StatsUtils.checkEnglishForce(this);

		addPreferencesFromResource(R.xml.prefs);

		// The same premium check decides which listeners setOnClickListener attaches, so gating
		// here and listener wiring there must agree.
		if (!NitroUtils.isPremium(this, null)) {
			premiumalyzePreference(findPreference(PREF_EXPORT_CSV));
			premiumalyzePreference(findPreference(PREF_IMPORT_DATA));
			premiumalyzePreference(findPreference(PREF_IMPORT_CONFIG));
			premiumalyzePreference(findPreference(PREF_EXPORT_DATA));
			premiumalyzePreference(findPreference(PREF_EXPORT_CONFIG));
		}
		// The widget group is looked up on the root screen here, before switchToCorrectScreen may
		// replace the root.
		if (!NitroUtils.isPremium(this, null)) {
			PreferenceScreen parent = getPreferenceScreen();
			Preference pr = parent.findPreference("pref_widget");
			premiumalyzePreference(pr);
		}
		// Debug listeners in setOnClickListener are attached only under the same isDebug
		// condition, so those keys are never looked up after this removal.
		if (!NitroUtils.isDebug()) {
			getPreferenceScreen().removePreference(findPreference("pref_debug"));
		}
		// Listeners are wired before switchToCorrectScreen, because findPreference searches the
		// current root and keys outside a widget sub-screen could not be found after the switch.
		setOnClickListener();

		switchToCorrectScreen();
	}

	/**
	 * Marks a preference as premium-only, e.g. the summary "Export to CSV" becomes a grey "[PRO
	 * ONLY] Export to CSV" and the title turns dark grey; a click opens PremiumAdActivity and
	 * closes this screen.
	 */
	private void premiumalyzePreference(Preference pr) {
		Spannable gray = new SpannableString("[PRO ONLY] " + pr.getSummary());
		gray.setSpan(new ForegroundColorSpan(Color.GRAY), 0, gray.length(), 0);
		pr.setSummary(gray);
		gray = new SpannableString(pr.getTitle());
		gray.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, gray.length(), 0);
		pr.setTitle(gray);
		// Returning true marks the click as handled, so the framework does not also launch the
		// Intent set below for this click.
		pr.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Prefs.this, PremiumAdActivity.class));
				finish();
				return true;
			}
		});
		pr.setIntent(new Intent(this, Main.class));
	}

	/**
	 * Dialog ids passed to showDialog here must match the cases in onCreateDialog: 0 reset, 1
	 * month start, 2 data limit, 4 manual correction.
	 */
	private void setOnClickListener() {
		Preference p = findPreference(RESET_DB);
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				showDialog(0);
				return true;
			}

		});

		Preference p1 = findPreference(DISABLE_ANIMATION);
		p1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object value) {
				// Returning true keeps the new value; the result code only tells the caller that a
				// restart is needed.
				setResult(RESTART_APP);
				return true;
			}

		});

		p = findPreference("pref_forceEnglish");
		p.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object value) {
				setResult(RESTART_APP);
				return true;
			}

		});

		p = findPreference("pref_month_beginning");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				showDialog(1);
				return true;
			}
		});

		final Preference dataLimit = findPreference("pref_traffic_free");
		dataLimit.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				showDialog(2);
				return true;
			}
		});

		final Preference manuelCorrection = findPreference("pref_manual_correction");
		manuelCorrection
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(final Preference preference) {
						showDialog(4);
						return true;
					}
				});

		// Only premium users get working import/export actions; each one runs its backup-manager
		// call inside a ProgressTask.
		if (NitroUtils.isPremium(this, null)) {
			Preference pImport = findPreference(PREF_IMPORT_DATA);
			pImport.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					(new ProgressTask(Prefs.this) {

						@Override
						protected void doInBackground() {
							// Restore and restart run in sequence inside the same task, so the
							// restart starts only after restoreData returns.
							model.getBackupManager().restoreData();
							StatsUtils.restartApp(true, Prefs.this);
						}

					}).execute();
					return true;
				}
			});
			Preference pImportConfig = findPreference(PREF_IMPORT_CONFIG);
			pImportConfig
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							(new ProgressTask(Prefs.this) {

								@Override
								protected void doInBackground() {
									model.getBackupManager().restoreSettings();
									StatsUtils.restartApp(true, Prefs.this);
								}

							}).execute();
							return true;
						}
					});
			Preference pExport = findPreference(PREF_EXPORT_DATA);
			pExport.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					(new ProgressTask(Prefs.this) {

						@Override
						protected void doInBackground() {
							// Unlike the import actions, exports leave the app running and do not
							// set a restart.
							model.getBackupManager().backupData();
						}

					}).execute();
					return true;
				}
			});
			Preference pExportConfig = findPreference(PREF_EXPORT_CONFIG);
			pExportConfig
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							(new ProgressTask(Prefs.this) {

								@Override
								protected void doInBackground() {
									model.getBackupManager().backupSettings();
								}

							}).execute();
							return true;
						}
					});
			Preference pCSV = findPreference(PREF_EXPORT_CSV);
			pCSV.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					(new ProgressTask(Prefs.this) {

						@Override
						protected void doInBackground() {
							model.getBackupManager().exportCSV();
						}

					}).execute();
					return true;
				}
			});
		}

		// Each debug entry queries a table with no projection or selection and shows the whole
		// cursor in an info dialog titled after the source.
		if (NitroUtils.isDebug()) {
			Preference debugPref = findPreference("pref_debug_interfaces");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							final ContentResolver cr = getContentResolver();
							Cursor cursor = cr.query(
									InterfaceStatsProvider.CONTENT_URI, null,
									null, null, null);
							NitroUtils.cursorToInfoDialog(Prefs.this, cursor, "Interfaces");
							return true;
						}
					});
			debugPref = findPreference("pref_debug_calls");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							final ContentResolver cr = getContentResolver();
							Cursor cursor = cr.query(
									DataProvider.CONTENT_URI_CALLS, null, null,
									null, null);
							NitroUtils.cursorToInfoDialog(Prefs.this, cursor, "Calls");
							return true;
						}
					});

			debugPref = findPreference("pref_debug_sms");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							final ContentResolver cr = getContentResolver();
							Cursor cursor = cr.query(
									DataProvider.CONTENT_URI_SMS, null, null,
									null, null);
							NitroUtils.cursorToInfoDialog(Prefs.this, cursor, "Sms");
							return true;
						}
					});
			
			debugPref = findPreference("pref_debug_calls_native");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							// Reads the platform call-log provider, as opposed to the app's own
							// DataProvider tables queried above.
							final Uri calls = Uri.parse("content://call_log/calls");
							Cursor cursor = getContentResolver().query(calls, null, null,
									null, null);
							NitroUtils.cursorToInfoDialog(Prefs.this, cursor, "Calls native");
							return true;
						}
					});

			debugPref = findPreference("pref_debug_sms_native");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							final Uri sms = Uri.parse("content://sms/");
							Cursor cursor = getContentResolver().query(sms, null, null,
									null, null);
							NitroUtils.cursorToInfoDialog(Prefs.this, cursor, "SMS native");
							return true;
						}
					});
			
			debugPref = findPreference("pref_debug_history");
			debugPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							startActivity(new Intent(Prefs.this, HistoryActivity.class));
							return true;
						}
					});

		}

	}

	/**
	 * Narrows the activity to one widget's settings when it is launched from a widget; any other
	 * launch keeps the full screen.
	 */
	private void switchToCorrectScreen() {
		// Preference screen which should be loaded if called from a widget
		String action = getIntent().getAction();
		if (action != null && action.equals(ACTION_WIDGET_SETTINGS)) {
			// Senders of this action must attach extras; if the key is missing, getInt returns 0
			// and the root screen stays.
			int which = getIntent().getExtras().getInt(
					EXTRA_WIDGET_SETTINGS_WHICH);

			// Example: which = 3 gives the key "pref_widget_3x1". A value above 4 leaves the
			// suffix empty, so the lookup becomes "pref_widget" itself.
			if (which > 0) {
				String identifier = "";
				switch (which) {
				case 1:
					identifier = "_1x1";
					break;
				case 2:
					identifier = "_2x1";
					break;
				case 3:
					identifier = "_3x1";
					break;
				case 4:
					identifier = "_4x1";
					break;
				}
				PreferenceScreen target = (PreferenceScreen) getPreferenceScreen()
						.findPreference(
								"pref_widget" + identifier);

				// After this replacement, findPreference in onResume and onSharedPreferenceChanged
				// searches only this sub-screen, which is why setValueAsSummary accepts null.
				setPreferenceScreen(target);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 0:
			result = createResetDialog();
			break;
		case 1:
			result = createMonthPickerDialog();
			break;
		case 2:
			result = createDataPickerDialog();
			break;
		case 4:
			result = createManualCorrectionDialog();
			break;
		}

		return result;
	}

	/**
	 * Lets the user add extra call minutes, SMS and MB of traffic, which are passed to
	 * doManualCorrection when confirmed.
	 */
	private Dialog createManualCorrectionDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.manual_correction_dialog, null);
		final TextView calls = (TextView) textEntryView
				.findViewById(R.id.manual_corr_calls);
		final TextView sms = (TextView) textEntryView
				.findViewById(R.id.manual_corr_sms);
		final TextView traffic = (TextView) textEntryView
				.findViewById(R.id.manual_corr_traffic);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pref_manual_correction))
				.setView(textEntryView).setCancelable(false).setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// A field that is blank or not an integer fails to parse and stays
								// 0; e.g. calls "15", sms "" and traffic "abc" give
								// doManualCorrection(15, 0, 0).
								int addMinutes = 0;
								int addSMS = 0;
								int addMBdata = 0;
								try {
									addMinutes = Integer.parseInt(calls
											.getText().toString());
								} catch (NumberFormatException e) {
								}
								try {
									addSMS = Integer.parseInt(sms.getText()
											.toString());
								} catch (NumberFormatException e) {
								}
								try {
									addMBdata = Integer.parseInt(traffic
											.getText().toString());
								} catch (NumberFormatException e) {
								}
								StatManager.getInstance(
										getApplicationContext())
										.doManualCorrection(addMinutes,
												addSMS, addMBdata);
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	/**
	 * The picker starts at the stored data limit, and every change is written to Settings at once
	 * through the listener.
	 */
	private Dialog createDataPickerDialog() {
		final DataPickerDialog dialog = new DataPickerDialog(this,
				Settings.getDataLimit(this), new DataPicker.OnBytesChangedListener() {

					public void onChanged(DataPicker view, final long oldBytes,
							final long newBytes) {
						Settings.setDataLimit(Prefs.this, newBytes);
					}
				}, getString(R.string.pref_traffic_free_sum));
		dialog.setTitle(R.string.pref_traffic_free);
		return dialog;
	}

	/**
	 * Each change of day stores the new month start and calls TrafficEngine.changeResetDate with
	 * the same day.
	 */
	private Dialog createMonthPickerDialog() {
		final DayOfMonthChooserDialog dialog = new DayOfMonthChooserDialog(this,
				Settings.getMonthBeginning(getApplicationContext()),
				new NumberPicker.OnChangedListener() {

					public void onChanged(NumberPicker picker,
							final int oldVal, final int newVal) {
						Settings.setMonthBeginning(getApplicationContext(),
								newVal);
						TrafficEngine.changeResetDate(newVal, Prefs.this);
					}
				});
		// The title formats the stored start day into the resource string at the time the dialog
		// is built.
		dialog.setTitle(getApplicationContext().getString(
				R.string.cron_picker_monthly_day_of_month_n, Integer
						.valueOf(Settings
								.getMonthBeginning(getApplicationContext()))));

		return dialog;
	}

	/**
	 * Offers three checkboxes; the confirm button acts on their combination, and the checkbox
	 * listeners keep the button and the interfaces box in step with it.
	 */
	private Dialog createResetDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory
				.inflate(R.layout.reset_dialog, null);
		final CheckBox dataCheck = (CheckBox) textEntryView
				.findViewById(R.id.reset_data_check);
		final CheckBox standartCheck = (CheckBox) textEntryView
				.findViewById(R.id.reset_standart_check);
		final CheckBox interfacesCheck = (CheckBox) textEntryView
				.findViewById(R.id.reset_interfaces_check);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sure)).setView(textEntryView)
				.setCancelable(false).setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Outcomes: standard alone gives resetDatabase; data alone gives
								// resetCounters; data with interfaces gives resetInterfaces
								// instead of resetCounters; interfaces without data does nothing.
								if (standartCheck.isChecked())
									StatManager.getInstance(
											getApplicationContext())
											.resetDatabase();
								if (dataCheck.isChecked()
										&& !interfacesCheck.isChecked())
									TrafficEngine.resetCounters(Prefs.this);
								else if (dataCheck.isChecked()
										&& interfacesCheck.isChecked())
									TrafficEngine.resetInterfaces(Prefs.this);
								// Runs on every confirm, whichever boxes were ticked.
								StatManager.getInstance(
										getApplicationContext())
										.firePreferenceChange("db reset");
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		// The dialog is created before the listeners because they capture it; they fire only on
		// user toggles, after the dialog is shown and its buttons exist.
		final AlertDialog alert = builder.create();

		dataCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Confirm stays enabled only while data or standard is ticked; e.g. unticking data
				// while standard is off disables it.
				if (!isChecked && !standartCheck.isChecked())
					alert.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(false);
				else
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
				// The interfaces box is usable only while data is ticked; its own checked state is
				// kept, but the confirm logic ignores it when data is off.
				if (isChecked)
					interfacesCheck.setEnabled(true);
				else
					interfacesCheck.setEnabled(false);
			}
		});
		// Mirrors the data listener's rule, so either box can be the last one unticked.
		standartCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (!checked && !dataCheck.isChecked())
					alert.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(false);
				else
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
			}
		});
		return alert;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A Handler built here binds to the main thread's looper and is handed to the backup
		// manager on each resume.
		model.getBackupManager().setHandler(new Handler());
		// Each list shows its selected entry's label as its summary; keys missing from the current
		// screen are skipped.
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_micro_stat1"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_micro_stat2"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_2x1_stat1"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_2x1_stat2"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_3x1_stat1"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_3x1_stat2"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_3x1_stat3"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_4x1_stat1"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_4x1_stat2"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_4x1_stat3"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_widget_4x1_stat4"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_status_bar_widget_stat1"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_status_bar_widget_stat2"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_status_bar_widget_stat3"));
		setValueAsSummary((ListPreference) getPreferenceScreen()
				.findPreference("pref_status_bar_widget_stat4"));
		
		// Registered on resume, unregistered on pause, so that entry changes update list summaries
		// and trigger input checks.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Any Throwable from the backup availability check or the dataChanged call is caught and
		// logged, so pausing goes on.
		NitroUtils.log("onPause");
		try {
			WrapBackupManager.checkAvailable();
			if (NitroUtils.isDebug()) {
				WrapBackupManager bm = new WrapBackupManager(getApplication());
				bm.dataChanged();
				NitroUtils.log("BAckupManager dataChanged");
			}
		} catch (Throwable e) {
			NitroUtils.log("No backup manager avaible");
		}

		// Sent on every pause so widgets redraw with the possibly changed settings.
		Intent intent = new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE);
		sendBroadcast(intent);
		// Unregistered here to mirror the registration in onResume, so changes made while the
		// screen is hidden are not handled.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Refreshes the summary of a changed widget stat list and checks the numeric free-allowance
	 * values.
	 */
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (key.equals("pref_widget_micro_stat1")
				|| key.equals("pref_widget_micro_stat2")
				|| key.equals("pref_widget_2x1_stat1")
				|| key.equals("pref_widget_2x1_stat2")
				|| key.equals("pref_widget_3x1_stat1")
				|| key.equals("pref_widget_3x1_stat2")
				|| key.equals("pref_widget_3x1_stat3")
				|| key.equals("pref_widget_4x1_stat1")
				|| key.equals("pref_widget_4x1_stat2")
				|| key.equals("pref_widget_4x1_stat3")
				|| key.equals("pref_widget_4x1_stat4")
				|| key.equals("pref_status_bar_widget_stat1")
				|| key.equals("pref_status_bar_widget_stat2")
				||key.equals("pref_status_bar_widget_stat3")
				||key.equals("pref_status_bar_widget_stat4"))
			setValueAsSummary((ListPreference) getPreferenceScreen()
					.findPreference(key));

		// control right values
		if (key.equals("pref_sms_free") || key.equals("pref_calltime_free")
				|| key.equals("pref_units_free") || key.equals("pref_units_sms_free")) {

			// Accepts a positive integer with no leading zero: "25" matches, while "0", "05", ""
			// and "-3" do not.
			String regex = "^[1-9]+[0-9]*$";
			String data = pref.getString(key, null);
			boolean match = Pattern.matches(regex, data);
			// A mismatch only shows a toast; the value stays saved.
			if (!match)
				NitroUtils.shortToast(this, "No valid input for value");
		}
	}

	/**
	 * Lookups in a narrowed widget sub-screen can return null, so null is ignored.
	 */
	private void setValueAsSummary(ListPreference pref) {
		if (pref != null)
			pref.setSummary(pref.getEntry());
	}

}
