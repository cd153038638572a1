/*
 * Main activity that shows the statistics tabs in a ViewFlipper, switched by radio buttons,
 * horizontal swipes and D-pad keys. On each resume it reads the model's last-updated time to
 * decide whether to resync; if it must, it shows a progress overlay and runs StartupUpdateTask,
 * first starting FirstSyncService and polling its static flags when a first sync is needed. A
 * MainMsgHandler registered with the shared StatManager receives error, preference-change and
 * premium messages until onDestroy removes it. The static isAnimating flag is raised when a tab
 * change starts and cleared by animation listeners or a delayed runnable.
 */
package nitro.phonestats;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import nitro.phonestats.activities.LogActivity;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.NotificationsChecker;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.helper.TopExceptionHandler;
import nitro.phonestats.settings.Prefs;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.AboutDialogFactory;
import nitro.phonestats.view.StartUpDialogs;
import nitro.phonestats.view.StartUpdateTaskView;
import nitro.phonestats.view.TrafficView;
import nitro.phonestats.widget.WidgetProviderBase;

public class Main extends Activity implements StartUpdateTaskView {

	private final static String EXTRAS_CLEARED_OUT = "extras_cleared_out";
	HorizontalScrollView mTabScrollBar;
	/**
	 * Shared StatManager, assigned in onCreate; most lifecycle and menu paths read or write its
	 * last-updated time.
	 */
	IStatManager model;

	/**
	 * Package name of this class, resolved once at class load.
	 */
	public static final String MAIN_PACKAGE = Main.class.getPackage().getName();

	/**
	 * Menu item ids used by Menu.add and matched in onOptionsItemSelected; onCreateOptionsMenu
	 * adds LOG_ID or UPGRADE_ID, never both.
	 */
	private static final int SETTINGS_ID = 1;
	private static final int HELP_ID = 2;
	private static final int EXIT_ID = 3;
	private static final int DATA_ID = 4;
	private static final int LOG_ID = 5;
	private static final int UPGRADE_ID = 6;

	/**
	 * Intent extra key; its int value is a tab index read by handleShowViewIntent.
	 */
	public final static String SHOW_VIEW = "nitro.phonestats.ShowView";

	private static final int DIALOG_HELP = 1;

	/**
	 * ViewFlipper child indices; the layout's child order must match, since TRAFFIC is also used
	 * to fetch the TrafficView by position.
	 */
	public static final int OVERVIEW = 0;
	public static final int CALLS = 1;
	public static final int SMS = 2;
	public static final int TRAFFIC = 3;
	public static final int LOG = 4;
	public static final int CHARTS = 5;

	static boolean fullSyncEnded = true;

	private LinearLayout mProgressOverlay;

	private ProgressDialog mProgressDialog;

	private RadioButton mBtnOverview, mBtnCalls, mBtnSms, mBtnTraffic, mBtnLog;
	private RadioGroup mTabBtnBar;
	private ViewFlipper mTabContent;
	private Animation mSlideLeftIn, mSlideLeftOut, mSlideRightIn,
			mSlideRightOut, mAnimationFadeIn, mAnimationFadeOut;

	/**
	 * Swipe thresholds: horizontal travel in pixels and GestureDetector velocity in pixels per
	 * second; both must be exceeded for a fling to change tabs.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 500;

	/**
	 * Requested tab index, -1 meaning none; applied in resumeActivity.
	 */
	private int whichView = -1;

	/**
	 * When true, onResume drops any requested tab and onNewIntent ignores new extras.
	 */
	private boolean extrasClearedOut = false;

	/**
	 * Static so other classes can ask through isAnimating() whether a tab change is still running.
	 */
	private static boolean isAnimating = false;
	/**
	 * Static, and replaced on every onCreate; onDestroy removes whichever handler it holds at that
	 * moment.
	 */
	static Handler errorHandler;

	/**
	 * Runs the backend sync at most once per process. Its flags are static and volatile because
	 * initiateFirstSync polls them from an AsyncTask thread while this service runs on its own
	 * worker thread.
	 */
	public static class FirstSyncService extends IntentService {
		public static volatile boolean syncedAlready;
		public static volatile boolean running = false;

		static {
			syncedAlready = false;
		}

		public FirstSyncService() {
			super("FirstSyncService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {

			// syncedAlready is set only after syncBackend returns, so a poller never sees it
			// before the sync is done; later intents only log.
			if (syncedAlready == false) {
				FirstSyncService.running = true;
				NitroUtils.log("IntentService");
				StatManager.getInstance(getApplicationContext())
						.syncBackend();
				NitroUtils.log("IntentService finished");
				FirstSyncService.running = false;
				FirstSyncService.syncedAlready = true;
			} else {
				NitroUtils.log("IntentService again");
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NitroUtils.log("2", "onCreate");
		// Installed before super.onCreate so that setup crashes already reach it, and only in
		// debug builds.
		setExceptionHandler();
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the platform requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatsUtils.checkEnglishForce(getBaseContext());
		setContentView(R.layout.main);
		// Views must be looked up before the listener, animation and gesture registrations that
		// use them.
		loadXmlRessources();
		registerListener();
		registerAnimationListener();
		registerGestureDetector();
		model = StatManager.getInstance(getApplicationContext());
		errorHandler = new MainMsgHandler();
		// From here the model's messages arrive on the UI thread, where this handler was created.
		model.addHandler(errorHandler);
		// Only records the requested tab; resumeActivity applies it after layout.
		handleShowViewIntent(getIntent());
		// anyway every time app gets started
		model.setLastUpdated(0);
	}

	/**
	 * Loads all relevant ui ressources.
	 */
	private void loadXmlRessources() {
		mTabScrollBar = (HorizontalScrollView) findViewById(R.id.TabScrollView);
		mTabBtnBar = (RadioGroup) findViewById(R.id.TabButtonHost);
		mBtnOverview = (RadioButton) findViewById(R.id.TabOverviewBtn);
		mBtnCalls = (RadioButton) findViewById(R.id.TabCallsBtn);
		mBtnSms = (RadioButton) findViewById(R.id.TabSMSBtn);
		mBtnTraffic = (RadioButton) findViewById(R.id.TabTrafficBtn);

		mProgressOverlay = (LinearLayout) findViewById(R.id.ProgressOverlay_ref);

		mTabContent = (ViewFlipper) findViewById(R.id.TabContent);
		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		mSlideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		mAnimationFadeIn = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		mAnimationFadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
	}

	private void setExceptionHandler() {
		if (NitroUtils.isDebug()) {
			Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
					getApplicationContext()));
		}
	}

	@Override
	protected void onResume() {

		// Drops a tab request so a resume shows the current tab.
		if (extrasClearedOut) {
			whichView = -1;
		}

		NitroUtils.log("2", "onResume");
		super.onResume();

		// When showDialogs returns true, resumeActivity waits for the dialog's click callback;
		// otherwise it runs at once, so each resume reaches it one way or the other.
		if (!StartUpDialogs.showDialogs(this,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						resumeActivity();
					}
				})) {
			resumeActivity();
		}
	}

	/**
	 * Callback when user finished startup dialogs. Syncs relevant data.
	 */
	private void resumeActivity() {
		NitroUtils.log("2", "resumeActivity");
		model.debugSomething();
		uiDebugSomething();

		if (whichView != -1) {
			// Delayed by 200 ms so the tab switch happens after layout; whichView is read when the
			// runnable runs, not when it is posted.
			mTabBtnBar.postDelayed(new Runnable() {
				public void run() {
					mTabBtnBar.check(getTabBtnIdByIndex(whichView));
				}
			}, 200);
		}

		// Zero is also written by onCreate, the Exit menu item and the preference-change message.
		// Without an update the traffic refresher, which onPause stopped, starts here again.
		if (!StatsUtils.needsUpdate(model.getLastUpdated())) {
			NitroUtils.shortDebugToast(this, "No update of data");
			startTrafficRefresher();
		} else {
			StatsUtils.checkServiceConnection(getApplicationContext());
			// Runs after the service-connection check and before doStartupAnalysis starts the
			// sync.
			model.resetStats();
			doStartupAnalysis();
		}
	}

	/*
	 * BEGIN Startup routines:
	 */
	private void doStartupAnalysis() {
		NitroUtils.log("2", "doStartupAnalysis");
		boolean firstSyncNeeded = model.firstSyncNeeded();

		// A first sync starts with the correction state reset to zero.
		if (firstSyncNeeded)
			Settings.setCorrectionState(getApplicationContext(), 0);

		String text;
		// Example: firstSyncNeeded false but FirstSyncService.running true picks the first-sync
		// text and path, so this resume waits for the sync already in progress instead of starting
		// a second one.
		if (firstSyncNeeded == false && FirstSyncService.running == false)
			text = getString(R.string.starting_sync);
		else
			text = getString(R.string.first_sync_message);

		// The flag sits on the tab scroll bar view and stays on until setKeepScreenOn(false) is
		// called.
		setKeepScreenOn(true);
		showProgressOverlay(text);
		// Locked here and unlocked in onPause, so notification checks pause while the activity is
		// in front.
		NotificationsChecker.getInstance(getApplicationContext()).lock();
		if (firstSyncNeeded == false && FirstSyncService.running == false) {
			refreshData(false);
		} else {
			initiateFirstSync();
		}
		// Started right away in both branches, without waiting for the sync to finish.
		startTrafficRefresher();
	}

	private void uiDebugSomething() {
		if (NitroUtils.isDebug()) {

		}

	}

	private void startTrafficRefresher() {
		// Casts whatever child sits at index TRAFFIC, so that child must be a TrafficView.
		TrafficView trafV = (TrafficView) mTabContent.getChildAt(TRAFFIC);
		trafV.startTrafficRefresher();
	}

	private void stopTrafficRefresher() {
		TrafficView trafV = (TrafficView) mTabContent.getChildAt(TRAFFIC);
		trafV.stopTrafficRefresher();
	}

	private void initiateFirstSync() {
		// Polls from a background thread so the UI thread never blocks while the service syncs;
		// onPostExecute then runs refreshData(true) on the UI thread.
		AsyncTask<Void, String, Void> firstSync = new AsyncTask<Void, String, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				long start = System.currentTimeMillis();

				final Intent firstSyncIntent = new Intent(Main.this,
						FirstSyncService.class);
				// If the service already synced, the new intent only logs and the loop below exits
				// at its first check.
				startService(firstSyncIntent);

				// SPIN!
				while (FirstSyncService.syncedAlready == false) {

					try {
						// Checks every 300 ms; an interrupt is logged and polling goes on.
						Thread.sleep(300);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}

				// Elapsed milliseconds, e.g. start 1000 and end 4300 give 3300.
				start = System.currentTimeMillis() - start;

				NitroUtils.log("Time taken for FIRSTSYNC: " + start);

				return null;
			}

			protected void onProgressUpdate(String[] value) {
				setProgressOverlayText(value[0]);
			}

			protected void onPostExecute(Void unused) {
				refreshData(true);
			}

		}.execute();
	}

	private void refreshData(boolean firstSync) {
		// A fresh task each call, since an AsyncTask can execute only once; this activity is
		// passed both as context and as the StartUpdateTaskView it reports to.
		StartupUpdateTask task = new StartupUpdateTask(this, this, firstSync);
		task.execute();

	}

	private void showProgressOverlay(String text) {
		Animation slideInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_in);
		// The slide-in animation is attached before the overlay becomes visible, so it plays on
		// that change.
		mProgressOverlay.setAnimation(slideInAnim);
		TextView progText = (TextView) mProgressOverlay
				.findViewById(R.id.ProgressText);
		progText.setText(text);
		mProgressOverlay.setVisibility(View.VISIBLE);

	}

	public void setProgressOverlayText(String text) {
		TextView progText = (TextView) mProgressOverlay
				.findViewById(R.id.ProgressText);
		progText.setText(text);
	}

	public void dismissProgressOverlay() {

		Animation slideInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_out);
		// The slide-out animation is attached just before the overlay is hidden.
		mProgressOverlay.setAnimation(slideInAnim);
		mProgressOverlay.setVisibility(View.GONE);
	}

	/*
	 * END: Startup routines --------------------------
	 */

	@Override
	protected void onPause() {
		NitroUtils.log("onPause");
		super.onPause();

		// A dialog left open would be tied to a paused window.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// Stopped here; resumeActivity or doStartupAnalysis starts it again.
		stopTrafficRefresher();

		NotificationsChecker.getInstance(getApplicationContext()).unlock();
		Intent intent = new Intent(WidgetProviderBase.APPWIDGET_MANUEL_UPDATE);
		// Broadcast so home-screen widgets refresh with what this session collected.
		sendBroadcast(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A Main that is gone gets no more of the model's messages, nor shows their alerts.
		model.removeHandler(errorHandler);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * menu handling
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.menu_settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, HELP_ID, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, EXIT_ID, Menu.NONE, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		// Premium users get the log entry; everyone else gets the upgrade entry in that slot.
		if (NitroUtils.isPremium(this, null)) {
			menu.add(Menu.NONE, LOG_ID, Menu.NONE, R.string.menu_log).setIcon(
					android.R.drawable.ic_menu_recent_history);
		} else {
			menu.add(Menu.NONE, UPGRADE_ID, Menu.NONE, R.string.menu_upgrade)
					.setIcon(R.drawable.ic_menu_upgrade);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case SETTINGS_ID:
			Intent i = new Intent(this, Prefs.class);
			startActivityForResult(i, 0);
			break;

		case HELP_ID:
			showDialog(DIALOG_HELP);
			break;
		case EXIT_ID:
			// Zero forces a full update at the next start.
			model.setLastUpdated(0);
			finish();
			break;
		case LOG_ID:
			Intent intent = new Intent(this, LogActivity.class);
			startActivity(intent);
			break;
		case UPGRADE_ID:
			Intent intentAd = new Intent(this, PremiumAdActivity.class);
			startActivity(intentAd);
			break;
		}

		// Reports every item as handled, including unknown ids.
		return true;
	}

	/**
	 * Click handler that takes a View, opening settings with the same request code 0 as the menu,
	 * so onActivityResult treats both alike.
	 */
	public void onClickLimitInfo(View v) {
		Intent i = new Intent(this, Prefs.class);
		startActivityForResult(i, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_HELP:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the result code is checked; requestCode is ignored.
		super.onActivityResult(requestCode, resultCode, data);

		// result code 2: settings request an app restart
		switch (resultCode) {
		case Prefs.RESTART_APP:
			NitroUtils.log("Settings exited and restart");
			StatsUtils.restartApp(false, this);
			break;
		}
	}

	/**
	 * Each tab button maps to a flipper index and a scroll-bar fling, -1000 toward the bar's start
	 * for the left tabs and +1000 toward its end for the right ones.
	 */
	private void registerListener() {
		// Tab 1 - Overview
		mBtnOverview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dispatchTabButtonClick(OVERVIEW, -1000, isChecked);
			}
		});

		// Tab 2 - Calls
		mBtnCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dispatchTabButtonClick(CALLS, -1000, isChecked);
			}
		});

		// Tab 3 - SMS
		mBtnSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dispatchTabButtonClick(SMS, 1000, isChecked);
			}
		});

		// Tab 4 - Traffic
		mBtnTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dispatchTabButtonClick(TRAFFIC, 1000, isChecked);
			}
		});

		if (mBtnLog != null) {
			mBtnLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					dispatchTabButtonClick(LOG, 1000, isChecked);
				}
			});
		}

		// check the Overview button
		mTabBtnBar.check(R.id.TabOverviewBtn);
	}

	/**
	 * Do the dispatching work for four tabs.
	 * 
	 * @param id
	 *            Tab Id.
	 * @param scrollFling
	 *            TabScrollView will scroll to amount of fling value.
	 * @param isChecked
	 *            Tab activation state.
	 */
	private void dispatchTabButtonClick(int id, int scrollFling,
			boolean isChecked) {
		// A RadioGroup change fires for both the old and new button; only the newly checked one
		// acts.
		if (isChecked) {
			mTabScrollBar.fling(scrollFling);

			// Choosing the tab already shown flips nothing and leaves isAnimating unchanged.
			if (mTabContent.getDisplayedChild() != id) {
				isAnimating = true;

				// choose animation
				if (Settings.animationsDisabeled(getBaseContext()) == false) {
					mTabContent.setInAnimation(mAnimationFadeIn);
					mTabContent.setOutAnimation(mAnimationFadeOut);
				} else {
					mTabContent.setInAnimation(null);
					mTabContent.setOutAnimation(null);
				}

				// Focus is cleared on both the outgoing and incoming view, so neither keeps focus
				// across the flip.
				mTabContent.getCurrentView().clearFocus();
				mTabContent.setDisplayedChild(id);
				mTabContent.getCurrentView().clearFocus();

				// Safety net
				if (Settings.animationsDisabeled(getBaseContext()) == true) {
					mTabContent.postDelayed(new Runnable() {
						public void run() {
							Main.setAnimating(false);
						}

					}, 500);
				}
			}
		}
	}

	/**
	 * After a swipe, the slide-out listeners check the tab button that matches the displayed
	 * child; its listener then finds that child already shown, so no second flip runs.
	 */
	private void registerAnimationListener() {
		mSlideLeftOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mTabBtnBar.check(getTabBtnIdByIndex(mTabContent
						.getDisplayedChild()));
				isAnimating = false;
				NitroUtils.log("stopAnim");
			}
		});

		mSlideRightOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mTabBtnBar.check(getTabBtnIdByIndex(mTabContent
						.getDisplayedChild()));
				isAnimating = false;
				NitroUtils.log("stopAnim");
			}
		});

		mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				NitroUtils.log("stopAnim");
			}
		});
	}

	/**
	 * The flipper consumes every touch it gets, while each child returns only the detector's
	 * result, so lists and other children keep their own scrolling unless a fling is recognized.
	 */
	private void registerGestureDetector() {
		// Forward touch events from ViewFlipper itself to GestureDetector
		// (fling gesture)
		final GestureDetector flingDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent start, MotionEvent end,
							float velocityX, float velocityY) {
						// Either event may be null, in which case no fling is handled.
						if (start == null || end == null)
							return false;
						// Start x 300 and end x 150 give 150 > 80; with velocityX -700, |velocity|
						// 700 > 500, so flingRight shows the next tab. The mirrored case calls
						// flingLeft.
						if ((start.getX() - end.getX()) > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							flingRight();
							return true;
						} else if ((end.getX() - start.getX()) > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							flingLeft();
							return true;
						}
						return false;
					}
				});

		mTabContent.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				flingDetector.onTouchEvent(event);
				return true;
			}
		});

		// Forward touch events from each child of ViewFlipper to
		// GestureDetector das mit Listview/Anderen views gut zusammen spielt

		View.OnTouchListener flingListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return flingDetector.onTouchEvent(event);
			}
		};

		for (int i = 0; i < mTabContent.getChildCount(); i++)
			mTabContent.getChildAt(i).setOnTouchListener(flingListener);

	}

	/**
	 * Goes through the tab buttons, so the same dispatch and animation rules apply as for a tap.
	 */
	public void showView(int viewId) {
		mTabBtnBar.check(getTabBtnIdByIndex(viewId));
	}

	private void flingLeft() {
		int currentViewId = mTabContent.getDisplayedChild();

		// At the first tab a left fling does nothing.
		if (currentViewId != OVERVIEW) {
			isAnimating = true;
			mTabContent.setInAnimation(mSlideRightIn);
			mTabContent.setOutAnimation(mSlideRightOut);
			mTabContent.showPrevious();
		}
	}

	private void flingRight() {
		int currentViewId = mTabContent.getDisplayedChild();

		// Advances unless the current child is TRAFFIC, or LOG while mBtnTraffic is set, so
		// TRAFFIC acts as the last tab.
		if ((mBtnTraffic == null || currentViewId != LOG) && (currentViewId != TRAFFIC)) {
			isAnimating = true;
			mTabContent.setInAnimation(mSlideLeftIn);
			mTabContent.setOutAnimation(mSlideLeftOut);
			mTabContent.showNext();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Left is ignored while focus is on the first tab button and right while it is on the
			// traffic button, leaving those edges to normal focus handling.
			if (getCurrentFocus().getId() != R.id.TabOverviewBtn) {
				flingLeft();

			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (getCurrentFocus().getId() != R.id.TabTrafficBtn) {
				flingRight();
			}
			break;

		case KeyEvent.KEYCODE_BACK:
			// Back from any other tab returns to Overview first; only from Overview does the
			// default back handling run.
			if (mTabContent.getDisplayedChild() != OVERVIEW) {
				mTabBtnBar.check(R.id.TabOverviewBtn);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Any unmatched index, including LOG, maps to the Overview button.
	 */
	private int getTabBtnIdByIndex(int index) {
		int id = R.id.TabOverviewBtn;
		switch (index) {
		case CALLS:
			id = R.id.TabCallsBtn;
			break;
		case SMS:
			id = R.id.TabSMSBtn;
			break;
		case TRAFFIC:
			id = R.id.TabTrafficBtn;
			break;
		}
		return id;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity is reused here; the new request is applied at the next resume.
		if (!extrasClearedOut) {
			handleShowViewIntent(intent);
		}
		super.onNewIntent(intent);

	}

	private void handleShowViewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		whichView = -1;
		// With no extras or no SHOW_VIEW extra, whichView stays -1.
		if (extras != null) {
			whichView = extras.getInt(SHOW_VIEW, -1);
		}
		NitroUtils.shortDebugToast(this, "handleShowViewIntent:" + whichView);
	}

	/**
	 * Public pass-through to the model's last-updated time.
	 */
	public void setLastUpdated(long time) {
		model.setLastUpdated(time);
	}

	public void setKeepScreenOn(boolean enable) {
		mTabScrollBar.setKeepScreenOn(enable);
	}

	public static boolean isAnimating() {
		return isAnimating;
	}

	public static void setAnimating(boolean isAnimating) {
		Main.isAnimating = isAnimating;
	}

	/**
	 * Dispatches on msg.what and shows alerts with the context of the flipper's root view.
	 */
	private final class MainMsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 1: error, 2: preference changed, 3: invalid premium license
			if (msg.what == StatManager.MSG_ERROR_POSTED) {
				String errorMsg = msg.getData().getString(StatManager.ERROR_MESSAGE);
				NitroUtils.alert(mTabContent.getRootView().getContext(),
						"Error", errorMsg, true, false);
			} else if (msg.what == StatManager.MSG_PREFERENCE_CHANGED) {
				// Zero makes the next resume run a full resync with the changed preferences.
				model.setLastUpdated(0);
				NitroUtils.log("PREFERENCE_CHANGED HANDLER");
			} else if (msg.what == StatManager.MSG_PREMIUM_INVALID) {
				NitroUtils.alert(mTabContent.getRootView().getContext(),
						getString(R.string.premium_invalid_title),
						getString(R.string.premium_invalid_alert), true, false);
			}

		}
	}

}
