/*
 * Lists network traffic per installed app from TrafficStats, showing either system apps or
 * downloaded apps, sorted by total bytes. createAppStats runs on a worker thread: it groups apps
 * by uid, merges the labels of apps that share a uid, drops groups with 1024 bytes or less, sorts
 * the rest, and then replaces the items list on the UI thread. A search overlay filters by
 * case-insensitive name prefix by swapping in an adapter over items_filter, and empty search text
 * restores the unfiltered adapter. The switch button flips between the two app groups and reloads
 * the list.
 */
package nitro.phonestats.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nitro.phonestats.R;
import nitro.phonestats.core.ExcludedNumbersManager;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.view.adapters.AppStatsAdapter;
import nitro.phonestats.view.quickaction.QuickInfo;

@TargetApi(8)
public class AppList extends Activity {
	/**
	 * Bound to items and reattached whenever the search text becomes empty.
	 */
	AppStatsAdapter adapter_no_filter;
	private Cursor mDbCursor;
	private ProgressDialog progressDialog;
	private boolean showSystemApps = false;
	private AutoCompleteTextView mSearchBox;
	private View mSearchOverlay;
	private View mHeaderView;
	private ListView mStatList;
	/**
	 * Rebuilt on every search text change, and a new adapter is created over it each time.
	 */
	private List<AppTrafficValue> items_filter = new ArrayList<AppTrafficValue>();
	private ExcludedNumbersManager mDbHelper;
	/**
	 * The full list for the current mode, changed on the UI thread by the switch click and by
	 * createAppStats's final runnable.
	 */
	ArrayList<AppTrafficValue> items = new ArrayList<AppTrafficValue>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatsUtils.checkEnglishForce(getBaseContext());
		setContentView(R.layout.applist);
		mHeaderView = findViewById(R.id.appListHeader);
		mSearchOverlay = findViewById(R.id.searchOverlay);
		mSearchBox = (AutoCompleteTextView) findViewById(R.id.searchfield);
		mSearchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int textlength = s.toString().length();
				// Names shorter than the typed text are skipped so subSequence stays in range. For
				// example, "ma" matches "Maps" because "Ma" equals "ma" ignoring case, while a
				// merged name "Maps\nMail" matches only on its leading label.
				if (textlength != 0) {
					items_filter.clear();
					for (int i = 0; i < items.size(); i++) {
						if (textlength <= items.get(i).appName.length()) {
							if (s.toString().equalsIgnoreCase(
									(String) items.get(i).appName.subSequence(
											0, textlength))) {
								items_filter.add(items.get(i));
							}
						}
					}
					mStatList.setAdapter(new AppStatsAdapter(AppList.this,
							R.layout.applist, items_filter));
				} else
					mStatList.setAdapter(adapter_no_filter);
			}
		});
		ImageButton deletebutton = (ImageButton) findViewById(R.id.deletebutton);
		deletebutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dismissSearchOverlay();
			}
		});
		final Button switchButton = (Button) findViewById(R.id.switchbutton);
		switchButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Flipped first so the reload below uses the new mode.
				showSystemApps = !showSystemApps;
				dismissSearchOverlay();
				// Old rows vanish at once, while the worker thread is still loading.
				items.clear();
				adapter_no_filter.notifyDataSetChanged();
				String title;
				// The button names the group the user would switch to, so when system apps are
				// shown it offers downloaded apps.
				if (showSystemApps) {
					title = getString(R.string.applist_downloaded_apps);
				} else {
					title = getString(R.string.applist_system_apps);
				}
				int iconResource;
				if (showSystemApps) {
					iconResource = R.drawable.ic_downloaded_light;
				} else {
					iconResource = R.drawable.ic_system_light;
				}
				switchButton.setText(title);
				switchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						iconResource, 0);

				// The header names the group now shown, which is always the opposite of the
				// button's label.
				if (!showSystemApps) {
					title = getString(R.string.applist_downloaded_apps);
				} else {
					title = getString(R.string.applist_system_apps);
				}
				if (!showSystemApps) {
					iconResource = R.drawable.ic_downloaded_light;
				} else {
					iconResource = R.drawable.ic_system_light;
				}
				((ImageView) mHeaderView.findViewById(R.id.icon)).setImageResource(iconResource);
				((TextView) mHeaderView.findViewById(R.id.header)).setText(title);
				
				// createAppStats is synchronized, so quick repeated toggles run their loads one
				// after another rather than at the same time.
				new Thread(new Runnable() {
					public void run() {
						createAppStats(showSystemApps);
					}
				}).start();
			}
		});
		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showSearchOverlay();
			}
		});
		QuickInfo quickInfo = (QuickInfo) mHeaderView.findViewById(R.id.quickinfo);
		quickInfo.setText(getString(R.string.dataperapp_info_text));
		new Thread(new Runnable() {
			public void run() {
				createAppStats(showSystemApps);
			}
		}).start();
		adapter_no_filter = new AppStatsAdapter(this, R.layout.applist, items);
		mStatList = (ListView) this.findViewById(R.id.NumberList);
		mStatList.setAdapter(adapter_no_filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			showSearchOverlay();
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open search overlay and only leaves the activity when no
			// overlay is shown.
			if (mSearchOverlay.getVisibility() == View.VISIBLE)
				dismissSearchOverlay();
			else
				consumed = super.onKeyDown(keyCode, event);
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	/**
	 * The progress dialog is created on the UI thread, while the package scan below runs on the
	 * calling worker thread.
	 */
	private synchronized void createAppStats(boolean systemapps) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(AppList.this);
				progressDialog.setMessage(getString(R.string.applist_getting_data));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
		// Keyed by uid, because TrafficStats counts bytes per uid, not per package.
		Map<Integer, AppTrafficValue> tempMap = new HashMap<Integer, AppTrafficValue>();

		// Stays true when traffic stats are unsupported for every app
		boolean featureUnsupported = true;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packageInfos = pm.getInstalledApplications(0);
		Iterator<ApplicationInfo> it = packageInfos.iterator();
		while (it.hasNext()) {
			ApplicationInfo info = it.next();
			final long txBytes = TrafficStats.getUidTxBytes(info.uid);
			final long rxBytes = TrafficStats.getUidRxBytes(info.uid);

			// Any app with supported stats clears the flag before the system-app filter runs, so
			// the alert appears only when no installed app at all has traffic data.
			if (txBytes == TrafficStats.UNSUPPORTED && rxBytes == TrafficStats.UNSUPPORTED)
				continue;
			else
				featureUnsupported = false;
			String name = pm.getApplicationLabel(info).toString();
			// Because && binds tighter than ||, this keeps system apps when systemapps is true and
			// non-system apps when it is false.
			if (systemapps && !isFlagSet(info.flags, ApplicationInfo.FLAG_SYSTEM) || !systemapps
					&& isFlagSet(info.flags, ApplicationInfo.FLAG_SYSTEM))
				continue;

			// A second app under the same uid just adds its label on a new line; the byte counts
			// stay as they are, since they belong to the uid.
			if (tempMap.containsKey(info.uid)) {
				AppTrafficValue traffic = tempMap.get(info.uid);
				traffic.appName = traffic.appName + "\n" + name;
			} else {
				AppTrafficValue traffic = new AppTrafficValue();
				traffic.appName = name;
				traffic.incomingBytes = rxBytes;
				traffic.outgoingBytes = txBytes;
				traffic.icon = info.loadIcon(pm);
				// The threshold is on the total. For example, 600 received plus 300 sent is 900
				// and is left out, while 1000 plus 100 is 1100 and is listed. An app that was left
				// out is not in the map, so a later app with the same uid is tested again with the
				// same bytes.
				if (txBytes + rxBytes > 1024)
					tempMap.put(info.uid, traffic);
			}
		}
		final boolean showAlertDialog = featureUnsupported;
		ArrayList<AppTrafficValue> temp = new ArrayList<AppList.AppTrafficValue>(
				tempMap.values());
		// Sorts by total bytes, largest first.
		Collections.sort(temp, new AppTrafficValueSorter());
		runOnUiThread(new Runnable() {
			public void run() {
				// The list's items are replaced on the UI thread, right before the adapter is told.
				items.clear();
				items.addAll(temp);
				adapter_no_filter.notifyDataSetChanged();
				mStatList.invalidateViews();
				progressDialog.dismiss();
				if (showAlertDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AppList.this);
					builder.setTitle(R.string.applist_feature_not_supported)
							.setMessage(R.string.applist_not_supported_text)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setCancelable(false)
							.setNeutralButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// With no traffic data there is nothing to show, so
											// the OK button closes the activity.
											finish();
										}
									});
					builder.create().show();
				}
			}
		});
	}

	/**
	 * True only when every bit of flagToCheck is set in flags.
	 */
	private boolean isFlagSet(int flags, int flagToCheck) {
		return (flags & flagToCheck) == flagToCheck;
	}

	/**
	 * One list row. appName may hold several labels separated by newlines when apps share a uid.
	 */
	public static class AppTrafficValue {
		public Drawable icon;
		public long incomingBytes;
		public long outgoingBytes;
		public String appName;
	}

	public static class AppTrafficValueSorter implements
			Comparator<AppTrafficValue> {

		/**
		 * Subtracts a's total from b's so larger totals sort first. For example, a=5000 and b=2000
		 * gives -3000, which becomes -1, so a comes before b.
		 */
		@Override
		public int compare(AppTrafficValue a, AppTrafficValue b) {
			return transform((b.incomingBytes + b.outgoingBytes)
					- (a.incomingBytes + a.outgoingBytes));
		}

		/**
		 * Reduces the long difference to its sign, because casting it to int could overflow and
		 * flip the order.
		 */
		private int transform(long distance) {
			return distance > 0 ? 1 : distance < 0 ? -1 : 0;
		}
	}

	private void showSearchOverlay() {
		// The slide-in animation plays only when the overlay is not already showing.
		if (mSearchOverlay.getVisibility() != View.VISIBLE) {
			mSearchOverlay.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_top_in));
			mSearchOverlay.setVisibility(View.VISIBLE);
		}
	}

	private void dismissSearchOverlay() {
		if (mSearchOverlay.getVisibility() != View.GONE) {
			// Clearing the text fires afterTextChanged with empty text, which puts back the
			// unfiltered adapter.
			mSearchBox.setText("");
			mSearchOverlay.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_top_out));
			mSearchOverlay.setVisibility(View.GONE);
		}
	}
}
