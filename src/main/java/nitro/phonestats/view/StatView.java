/*
 * Base layout for a stat tab with one list switched between monthly and total stats by two radio
 * buttons. Subclasses supply both data lists. onFinishInflate inflates the layout, registers a
 * handler with the shared StatManager and starts on the monthly list. Each switch saves the scroll
 * state and adapter display mode of the tab being left and restores those of the tab being shown,
 * optionally behind a 3D flip.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.adapters.StatListAdapter;
import nitro.phonestats.view.animation.Flip3dGenericAnimation;

public abstract class StatView extends LinearLayout {
	
	/**
	 * Tracks the shown list, so that a preference-change rebuild reloads the right data.
	 */
	enum CurrentDisplay {MONTHLY, TOTAL};

	private StatListAdapter mCallStatsAdapter;

	private ListView mStatList;

	private IStatManager mStatManager;

	private CurrentDisplay mCurrentDisplay;

	private Handler mHandler;

	protected View mStatsView;

	private int mLastTotalPosition = 0;
	private int mLastMonthlyPosition = 0;
	private int mLastTotalTop = 0;
	private int mLastMonthlyTop = 0;
	private StatListAdapter.DisplayMode mLastTotalMode = StatListAdapter.DisplayMode.FAVORITES;
	private StatListAdapter.DisplayMode mLastMonthlyMode = StatListAdapter.DisplayMode.FAVORITES;


	public StatView(Context context) {
		super(context);
	}
	
	public StatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The listener is forwarded to the list as well. mStatList is set in onFinishInflate, so
	 * calling this before inflation completes fails.
	 */
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		mStatList.setOnTouchListener(l);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mStatManager = StatManager.getInstance(getContext().getApplicationContext());
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 2: stats ready to be rebuilt, 0: list content changed
				if (msg.what == StatManager.MSG_PREFERENCE_CHANGED) {
					// A preference change refetches the current tab's data and sets a new adapter,
					// which also resets the scroll position. A data change keeps the adapter and
					// only redraws the visible rows.
					switch(mCurrentDisplay) {
					case TOTAL: initStats(getTotalData(mStatManager)); break;
					default:	initStats(getMonthlyData(mStatManager)); break;
					}
				}else if (msg.what == StatManager.MSG_DATA_CHANGE) {
                	 mStatList.invalidateViews();
                }
			}
		};
		mStatManager.addHandler(mHandler);
		
		mStatsView = inflate(getContext(), R.layout.call_stats, this);
		
		mStatList = (ListView)mStatsView.findViewById(R.id.CallStatisticList);
		
		((RadioGroup)mStatsView.findViewById(R.id.StatBtns)).check(R.id.MonthlyBtn);
		mCurrentDisplay = CurrentDisplay.MONTHLY;
		initStats(getMonthlyData(mStatManager));
		
		RadioButton totalBtn = (RadioButton)mStatsView.findViewById(R.id.TotalBtn);
		RadioButton monthlyBtn = (RadioButton)mStatsView.findViewById(R.id.MonthlyBtn);
		
		totalBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mLastMonthlyPosition = mStatList.getFirstVisiblePosition();
					// The first visible row's top offset is saved along with its position, so
					// setSelectionFromTop returns to the same pixel scroll, not just the same row.
					// With no children the offset is 0.
					mLastMonthlyTop = (mStatList.getChildCount() > 0) ? mStatList.getChildAt(0).getTop() : 0;
					mLastMonthlyMode = mCallStatsAdapter.getDisplayMode();
					
					if (!Settings.animationsDisabeled(getContext())) {
						Flip3dGenericAnimation.OnViewsSwappedListener showTotalListener = new Flip3dGenericAnimation.OnViewsSwappedListener() {
							// The total data is fetched when this listener is built, before the
							// animation starts. It is set on the adapter only when the flip swaps
							// the views.
							private List<Stat<Long>> data = getTotalData(mStatManager);
							@Override
							public void onViewsSwapped(View view1, View view2, boolean forward) {
								mCallStatsAdapter.setNewData(data, mLastTotalMode);
								mStatList.setSelectionFromTop(mLastTotalPosition, mLastTotalTop);
							}
						};
						startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth()/2, getHeight()/2, true, showTotalListener));
					}
					else {
						mCallStatsAdapter.setNewData(getTotalData(mStatManager), mLastTotalMode);
						mStatList.setSelectionFromTop(mLastTotalPosition, mLastTotalTop);
					}
					// mCurrentDisplay changes at once, before an animated swap finishes, so a
					// preference change during the flip rebuilds with the new tab's data.
					mCurrentDisplay = CurrentDisplay.TOTAL;
				}
			}
		});
		
		monthlyBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mLastTotalPosition = mStatList.getFirstVisiblePosition();
					mLastTotalTop = (mStatList.getChildCount() > 0) ? mStatList.getChildAt(0).getTop() : 0;
					// Mirrors the total listener: it saves the total tab's state and restores the
					// monthly tab's.
					mLastTotalMode = mCallStatsAdapter.getDisplayMode();
					
					if (!Settings.animationsDisabeled(getContext())) {
						Flip3dGenericAnimation.OnViewsSwappedListener showMonthlyListener = new Flip3dGenericAnimation.OnViewsSwappedListener() {
							private List<Stat<Long>> data = getMonthlyData(mStatManager);
							@Override
							public void onViewsSwapped(View view1, View view2, boolean forward) {
								mCallStatsAdapter.setNewData(data, mLastMonthlyMode);
								mStatList.setSelectionFromTop(mLastMonthlyPosition, mLastMonthlyTop);
							}
						};
						startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth()/2, getHeight()/2, false, showMonthlyListener));
					}
					else {
						mCallStatsAdapter.setNewData(getMonthlyData(mStatManager), mLastMonthlyMode);
						mStatList.setSelectionFromTop(mLastMonthlyPosition, mLastMonthlyTop);
					}
					mCurrentDisplay = CurrentDisplay.MONTHLY;
				}
			}
		});

	}
	
	/**
	 * The handler is kept only while the view is in a window, so a tab left behind by a
	 * recreated activity is no longer updated or held by the stat manager.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mStatManager.addHandler(mHandler);
	}

	@Override
	protected void onDetachedFromWindow() {
		mStatManager.removeHandler(mHandler);
		super.onDetachedFromWindow();
	}
	
	private void initStats(List<Stat<Long>> data) {
		mStatList.setItemsCanFocus(true);
		
		// Every call replaces the adapter, and the item click listener is rebound to it, so clicks
		// reach the adapter that holds the current data.
		mCallStatsAdapter = new StatListAdapter(getContext(), data);
		
		mStatList.setAdapter(mCallStatsAdapter);
		// A transparent cache color hint lets the list draw over a non-solid background while
		// scrolling.
		mStatList.setCacheColorHint(0);
		
		mStatList.setOnItemClickListener(mCallStatsAdapter.getOnStatClickedListener());
	}


	protected abstract List<Stat<Long>> getTotalData(IStatManager mStatManager);
	protected abstract List<Stat<Long>> getMonthlyData(IStatManager mStatManager);

}
