/*
 * Shows the top sub-stats of one stat on two pages, a list and a pie chart. The pages are swiped
 * in a ViewPager or chosen from a radio group, and the two controls stay in step. The stat is
 * looked up in the stat manager from the intent's stat id and month shift on first use, then
 * cached in mStat. While the activity is resumed, a handler reads the stat again on data-change
 * messages and refreshes the current page. The chart is a WebView page that reads data through a
 * JavaScript interface taken from the list adapter, so the list adapter must exist before the
 * chart is set up.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.NotificationsChecker;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.view.adapters.TopStatsAdapter;
import nitro.phonestats.view.quickaction.QuickInfo;

public class TopStatsActivity extends Activity {
	
	/**
	 * Intent extra keys. A month shift of 0, or none, selects current stats; any other value
	 * selects that month's historical stats.
	 */
	public static final String ACTIVITY_PARAM_STATID = "statid";
	public static final String ACTIVITY_PARAM_MONTHSHIFT = "monthshift";
	
	private WebView mStatChart;
	private FrameLayout mStatChartContainer;
	private ListView mStatList;
	private RadioGroup mViewSwitcher;
	private Stat<Long> mStat;
	private TopStatsAdapter mListAdapter;
	private TopStatsAdapter.ChartAdapter mChartAdapter;
	private IStatManager mStatManager;
	private String mStatKey;
	private int mMonthShift;
	private Handler mStatUpdateHandler;
	private ViewPager mPager;

	/**
	 * LIST_VIEW and CHART_VIEW serve as both pager positions and child indexes, so NUM_VIEWS must
	 * match them.
	 */
	protected static final int NUM_VIEWS = 2;
	private static final int LIST_VIEW = 0;
	private static final int CHART_VIEW = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatsUtils.checkEnglishForce(getBaseContext());

		setContentView(R.layout.topstats);
		mStatManager = StatManager.getInstance(getApplicationContext());

		mPager = (ViewPager)findViewById(R.id.flipper);
		mViewSwitcher = (RadioGroup) findViewById(R.id.viewSelectGroup);
		mStatList = (ListView) findViewById(R.id.topStatsList);
		mStatChart = (WebView) findViewById(R.id.topStatsChart);
		mStatChartContainer = (FrameLayout) findViewById(R.id.topStatsChartContainer);
		
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Checking the button here fires onCheckedChanged when the checked id changes, so a
			// swipe also ends in refreshViews.
			public void onPageSelected(int currentView) {
				if (currentView == LIST_VIEW) {
					mViewSwitcher.check(R.id.listViewBtn);
				} else {
					mViewSwitcher.check(R.id.chartViewBtn);
				}
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});


		mViewSwitcher.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {

				case R.id.listViewBtn:
					mPager.setCurrentItem(LIST_VIEW);
					break;
				case R.id.chartViewBtn:
					mPager.setCurrentItem(CHART_VIEW);
					break;
				}
				// Runs after every check change, whichever control caused it.
				refreshViews();
			}
		});

		// A null mStatKey means no stat was resolved, so refresh messages are ignored. A historical
		// stat is read again from its month's set while that set exists.
		mStatUpdateHandler = new Handler() {
			public void handleMessage(Message m) {
				// message 0 signals refreshed stats
				if (m.what == StatManager.MSG_DATA_CHANGE &&
						mStatKey != null) {
					if (mMonthShift == 0)
						mStat = mStatManager.getStat(mStatKey);
					else if (mStatManager.isHistoricalStatsAvalaible(mMonthShift))
						mStat = mStatManager.getHistoricalStat(mStatKey, mMonthShift);
					refreshViews();
				}
			}
		};
	}
	
	/**
	 * Created before onCreate runs, but it touches mStatList and mStatChartContainer only in
	 * instantiateItem, after onCreate has found them. Each page object is the layout view itself,
	 * hence the identity test in isViewFromObject.
	 */
	PagerAdapter adapter = new PagerAdapter() {
		
		public boolean isViewFromObject (View view, Object object) {
			return view == object; 
		}
		
		public int getCount() {
			return NUM_VIEWS;
		}
		
		public Object instantiateItem(ViewGroup container, int position) {
			
			View newView;
			if (position == LIST_VIEW) {
				newView = mStatList;
				// A view is added only if it is not already a child, at the index matching its
				// position; destroyItem removes it, and a later call puts it back.
				if (newView.getParent() != container) container.addView(newView, LIST_VIEW);
			} else {
				newView = mStatChartContainer;
				if (newView.getParent() != container) container.addView(newView, CHART_VIEW);
			}
			return newView;
		}
		
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}		
	};

	@Override
	protected void onResume() {
		super.onResume();
		// If no stat can be resolved, nothing is filled in or registered, and refreshViews returns
		// early. The handler is added on each resume and removed in onPause.
		final Stat<Long> stat = getStat();

		if (stat != null) {
			TextView header = (TextView) findViewById(R.id.header);
			header.setText(stat.getNameResource());
			QuickInfo info = (QuickInfo) findViewById(R.id.quickinfo);
			info.setText(stat.getDescription(this));
			mStatManager.addHandler(mStatUpdateHandler);
			initViews();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the notifications checker lock on every pause.
		NotificationsChecker.getInstance(getApplicationContext()).unlock();
		mStatManager.removeHandler(mStatUpdateHandler);
	}

	/**
	 * Returns the cached stat if there is one; otherwise reads the extras, where a missing month
	 * shift reads as 0. For example, statid s with monthshift 2 calls getHistoricalStat(s, 2).
	 * Only a non-null result is cached, with its key, so a failed lookup is tried again on the
	 * next call; mMonthShift is stored either way.
	 */
	private Stat<Long> getStat() {
		Stat<Long> ret = null;
		if (mStat != null) {
			ret = mStat;
		} else {
			final Intent intent = getIntent();
			if (getIntent().getExtras() != null) {
				final String statId = intent.getExtras().getString(ACTIVITY_PARAM_STATID);
				final int monthShift = intent.getExtras().getInt(ACTIVITY_PARAM_MONTHSHIFT);
				if (statId != null) {
					mMonthShift = monthShift;
					if (monthShift == 0) {
						ret = mStatManager.getStat(statId);
						if (ret != null) {
							mStatKey = statId;
							mStat = ret;
						}
					} else {
						ret = mStatManager.getHistoricalStat(statId, monthShift);
						if (ret != null) {
							mStatKey = statId;
							mStat = ret;
						}
					}
				}
			}
		}
		return ret;
	}

	private void initViews() {
		// The list comes first because initChartView takes its chart adapter from mListAdapter.
		initListView();
		initChartView();
	}

	private void refreshViews() {
		// Without a resolved stat there is nothing to show.
		if (getStat() == null)
			return;
		switch(mPager.getCurrentItem()) {
		case CHART_VIEW: 
			// The chart reads its series from the list adapter's data.
			initListView();
			initChartView();
			break;
		case LIST_VIEW:
		default:
			initListView();
		}
	}

	private void initListView() {
		// The first call builds the adapter with the stat's unit resource; later calls only
		// replace the sub-stat data, so the unit is fixed when the adapter is created.
		if (mListAdapter == null) {
			mListAdapter = new TopStatsAdapter(this, getStat().getTopSubStats(), getStat().getUnitResource());
			mStatList.setAdapter(mListAdapter);
			mStatList.setCacheColorHint(0);
		} else {
			mListAdapter.setData(getStat().getTopSubStats());
		}
	}

	/**
	 * The chart is set up once; later calls reload the page so it reads the current data.
	 */
	private void initChartView() {
		if (mChartAdapter == null) {
			mChartAdapter = mListAdapter.getChartAdapter(mStatChart);
			// Injected objects reach page JavaScript only on the next page load, so the interface
			// is added before loadUrl; the reload on later calls makes the page read the data
			// again.
			mStatChart.addJavascriptInterface(mChartAdapter, "ChartAdapter");
			mStatChart.setWebChromeClient(new WebChromeClient() {
				// Page console output goes to logcat with its line and source.
				public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
					Log.d("DroidStats - TopStatsChart:", message + " -- From line "
							+ lineNumber + " of "
							+ sourceID);
				}
			});
			mStatChart.setBackgroundColor(Color.rgb(48, 48, 48));
			mStatChart.setVerticalScrollBarEnabled(false);

			mStatChart.loadUrl("file:///android_asset/flot/html/piechart.html");			

			final ViewGroup userOverlay = (ViewGroup) findViewById(R.id.selectedUserOverlay);
			mChartAdapter.setOnChartSeriesClickedListener(new TopStatsAdapter.OnChartSeriesClickedListener() {

				// Chart callbacks are posted to the overlay view so the view changes run on the UI
				// thread. The clicked position indexes the list adapter's rows; getView with a
				// null convert view builds a fresh row each time.
				public void onChartSeriesClicked(final int position, String name, String value, float percentage, String color) {
					userOverlay.post(new Runnable() {
						public void run() {
							userOverlay.removeAllViews();
							userOverlay.addView(mListAdapter.getView(position, null, userOverlay));
							userOverlay.invalidate();
							showUserOverlay();
						}
					});
				}

				public void onChartSeriesUnfocused() {
					userOverlay.post(new Runnable() {
						public void run() {
							dismissUserOverlay();
						}
					});
				}

				// Both overlay helpers check visibility first, so a repeated click or unfocus does
				// not replay the animation.
				private void showUserOverlay() {
					if (userOverlay.getVisibility() != View.VISIBLE) {
						userOverlay.setAnimation(AnimationUtils.loadAnimation(TopStatsActivity.this, R.anim.slide_bottom_in));
						userOverlay.setVisibility(View.VISIBLE);
					}
				}

				private void dismissUserOverlay() {
					if (userOverlay.getVisibility() != View.GONE) {
						userOverlay.setAnimation(AnimationUtils.loadAnimation(TopStatsActivity.this, R.anim.slide_bottom_out));
						userOverlay.setVisibility(View.GONE);
					}
				}
			});
		} else {
			mStatChart.reload();
		}
	}
}
