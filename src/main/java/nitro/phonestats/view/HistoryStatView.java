/*
 * Shows one month's historical stats as a list with two pages, picked by a pair of radio buttons:
 * getLeftData builds the left page's list and getRightData the right page's, and both are empty
 * when the stat manager has no history for monthShift. init inflates the layout, builds the
 * adapter for the left page and wires the buttons. Switching saves the outgoing page's scroll
 * position and display mode in the mLast* fields and restores the incoming page's, swapping the
 * data either midway through a 3D flip animation or at once. A handler registered with the stat
 * manager rebuilds the list on preference changes and redraws rows on data changes.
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

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.adapters.StatListAdapter;
import nitro.phonestats.view.animation.Flip3dGenericAnimation;

public class HistoryStatView extends LinearLayout
{
	/**
	 * Which page the list shows; the handler and refreshList use it to choose between getLeftData
	 * and getRightData.
	 */
	enum CurrentDisplay
	{
		LEFT, RIGHT
	};

	private View mStatsView;
	private ListView mStatList;
	private StatListAdapter mStatsAdapter;
	private IStatManager mStatManager;
	/**
	 * Month offset passed to the stat manager's historical queries and to each adapter; it only
	 * changes the lists on the next getLeftData or getRightData call.
	 */
	private int monthShift;
	/**
	 * Scroll state saved for each page when leaving it: the first visible item index and that
	 * row's top offset in pixels, restored through setSelectionFromTop when the page is shown
	 * again.
	 */
	private int mLastRightPosition = 0, mLastLeftPosition = 0, mLastRightTop = 0, mLastLeftTop = 0;
	/**
	 * Adapter display mode saved for each page on leaving it; both pages start in FAVORITES.
	 */
	private StatListAdapter.DisplayMode mLastRightMode = StatListAdapter.DisplayMode.FAVORITES, mLastLeftMode = StatListAdapter.DisplayMode.FAVORITES;
	private List<Stat<Long>> leftData = new ArrayList<Stat<Long>>();
	private List<Stat<Long>> rightData = new ArrayList<Stat<Long>>();
	private CurrentDisplay mCurrentDisplay;
	private Handler mHandler;

	/**
	 * Built from code with no inflation step, so init runs here instead of in onFinishInflate.
	 */
	public HistoryStatView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Inflated views reach onFinishInflate, which runs init; until then the list and adapter
	 * fields are null.
	 */
	public HistoryStatView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Passes the listener to the list as well, so touches landing on the list also reach it; init
	 * must have run first, or mStatList is still null.
	 */
	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l)
	{
		super.setOnTouchListener(l);
		mStatList.setOnTouchListener(l);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		init();
	}

	private void init()
	{
		mStatManager = StatManager.getInstance(getContext().getApplicationContext());
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// 2: historical stats changed, 0: stats changed
				if (msg.what == StatManager.MSG_PREFERENCE_CHANGED)
				{
					// A preference change may alter which stats a page holds, so the current
					// page's list is rebuilt from scratch; the new adapter drops the scroll
					// position, while initStats keeps the display mode.
					switch (mCurrentDisplay)
					{
						case RIGHT:
						{
							initStats(getRightData(mStatManager));
							break;
						}
						case LEFT:
						default:
						{
							initStats(getLeftData(mStatManager));
							break;
						}
					}
				}
				else if (msg.what == StatManager.MSG_DATA_CHANGE)
				{
					// A data change keeps the same stat list, so only the visible rows are redrawn
					// to pick up the new values.
					mStatList.invalidateViews();
				}
			}
		};
		mStatManager.addHandler(mHandler);

		mStatsView = inflate(getContext(), R.layout.history_stats, this);
		mStatList = (ListView) mStatsView.findViewById(R.id.StatisticList);

		RadioGroup radio = (RadioGroup) mStatsView.findViewById(R.id.StatBtns);
		// Checked before the listeners below are attached, so this does not run the left listener,
		// which would read mStatsAdapter while it is still null.
		radio.check(R.id.LeftBtn);
		mCurrentDisplay = CurrentDisplay.LEFT;
		initStats(getLeftData(mStatManager));

		RadioButton rightBtn = (RadioButton) mStatsView.findViewById(R.id.RightBtn);
		RadioButton leftBtn = (RadioButton) mStatsView.findViewById(R.id.LeftBtn);
		rightBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// Save the left page's scroll state before its data is replaced; a list with
					// no rows has no first child, so the offset falls back to 0.
					mLastLeftPosition = mStatList.getFirstVisiblePosition();
					View firstChild = mStatList.getChildAt(0);
					mLastLeftTop = firstChild == null ? 0 : firstChild.getTop();
					mLastLeftMode = mStatsAdapter.getDisplayMode();
					// With animations on, the data swap happens in the flip's callback so the new
					// rows appear only once the view has turned; otherwise it happens at once.
					if (!Settings.animationsDisabeled(HistoryStatView.this.getContext()))
					{
						Flip3dGenericAnimation.OnViewsSwappedListener showRightListener = new Flip3dGenericAnimation.OnViewsSwappedListener()
						{
							// The right page's list is fetched when the button is checked, not
							// when the flip reaches its swap point.
							private List<Stat<Long>> data = getRightData(mStatManager);
							public void onViewsSwapped(View firstView, View secondView, boolean forward)
							{

								mStatsAdapter.setNewData(data, mLastRightMode);
								mStatList.setSelectionFromTop(mLastRightPosition, mLastRightTop);
							}
						};
						// The same view is passed as both sides of the flip, pivoting on this
						// view's centre; true here and false in the left listener set the
						// direction.
						HistoryStatView.this.startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth() / 2, getHeight() / 2, true, showRightListener));
					}
					else
					{
						mStatsAdapter.setNewData(getRightData(mStatManager), mLastRightMode);
						mStatList.setSelectionFromTop(mLastRightPosition, mLastRightTop);
					}
					// Set straight away, before any animation ends, so a preference message
					// arriving mid-flip already rebuilds the right page.
					mCurrentDisplay = CurrentDisplay.RIGHT;
				}
			}
		});
		leftBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// Mirror of the right button's listener: saves the right page's state and
					// restores the left page's.
					mLastRightPosition = mStatList.getFirstVisiblePosition();
					View firstChild = mStatList.getChildAt(0);
					mLastRightTop = firstChild == null ? 0 : firstChild.getTop();
					mLastRightMode = mStatsAdapter.getDisplayMode();
					if (!Settings.animationsDisabeled(HistoryStatView.this.getContext()))
					{
						Flip3dGenericAnimation.OnViewsSwappedListener showLeftListener = new Flip3dGenericAnimation.OnViewsSwappedListener()
						{
							private List<Stat<Long>> data = getLeftData(mStatManager);
							public void onViewsSwapped(View firstView, View secondView, boolean forward)
							{
								mStatsAdapter.setNewData(data, mLastLeftMode);
								mStatList.setSelectionFromTop(mLastLeftPosition, mLastLeftTop);
							}
						};
						HistoryStatView.this.startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth() / 2, getHeight() / 2, false, showLeftListener));
					}
					else
					{
						mStatsAdapter.setNewData(getLeftData(mStatManager), mLastLeftMode);
						mStatList.setSelectionFromTop(mLastLeftPosition, mLastLeftTop);
					}
					mCurrentDisplay = CurrentDisplay.LEFT;
				}
			}
		});

	}

	/**
	 * The handler is kept only while the view is in a window, so a page left behind by a
	 * recreated activity is no longer updated or held by the stat manager.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mStatManager.addHandler(mHandler);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mStatManager.removeHandler(mHandler);
		super.onDetachedFromWindow();
	}

	/**
	 * Creates a fresh adapter for the given list and attaches it to mStatList, which must already
	 * have been found in init.
	 */
	private void initStats(List<Stat<Long>> data)
	{
		mStatList.setItemsCanFocus(true);
		// A rebuilt adapter keeps the display mode shown so far and the page's month shift.
		mStatsAdapter = new StatListAdapter(getContext(), data, mStatsAdapter == null ? StatListAdapter.DisplayMode.FAVORITES : mStatsAdapter.getDisplayMode());
		mStatsAdapter.setMonthShift(monthShift);
		mStatList.setAdapter(mStatsAdapter);
		// A cache colour hint of 0 (transparent) lets the list's background show through while
		// scrolling.
		mStatList.setCacheColorHint(0);
		// Row clicks are handled by the adapter built just above, so this listener is replaced
		// together with it.
		mStatList.setOnItemClickListener(mStatsAdapter.getOnStatClickedListener());
	}

	public void setData(List<Stat<Long>> leftData, List<Stat<Long>> rightData)
	{
		this.leftData = leftData;
		this.rightData = rightData;
	}

	/**
	 * Returns three stats for monthShift in a fixed order, or four when incoming messages are
	 * billed, the paid inbox stat coming last; the list is empty when no history exists for that
	 * month.
	 */
	protected List<Stat<Long>> getRightData(IStatManager statManager)
	{
		List<Stat<Long>> perMonthList;

		if (mStatManager.isHistoricalStatsAvalaible(monthShift))
		{
			boolean billIncomingSMS = Settings.bilIncomingMessages(this.getContext().getApplicationContext());
			perMonthList = new ArrayList<Stat<Long>>();
			perMonthList.add(mStatManager.getHistoricalStat("sms_sent_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("sms_sent_paid_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("sms_inbox_month", monthShift));
			if (billIncomingSMS)
				perMonthList.add(mStatManager.getHistoricalStat("sms_inbox_paid_month", monthShift));
		}
		else
		{
			perMonthList = new ArrayList<Stat<Long>>();
		}

		return perMonthList;
	}

	/**
	 * Returns seven stats for monthShift, or eight when incoming minutes are billed, the extra one
	 * placed right after "in_sec_month"; the list is empty when no history exists for that month.
	 */
	protected List<Stat<Long>> getLeftData(IStatManager statManager)
	{
		List<Stat<Long>> perMonthList;

		if (mStatManager.isHistoricalStatsAvalaible(monthShift))
		{
			perMonthList = new ArrayList<Stat<Long>>();
			perMonthList.add(mStatManager.getHistoricalStat("out_sec_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("out_sec_payed_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("out_calls_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("calls_failed_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("in_sec_month", monthShift));
			if (Settings.billIncomingMinutes(this.getContext().getApplicationContext()))
				perMonthList.add(mStatManager.getHistoricalStat("in_sec_payed_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("in_calls_month", monthShift));
			perMonthList.add(mStatManager.getHistoricalStat("calls_missed_month", monthShift));
		}
		else
		{
			perMonthList = new ArrayList<Stat<Long>>();
		}

		return perMonthList;
	}

	/**
	 * Needs an adapter, so it must follow init; the shown list keeps the old month's stats until
	 * refreshList or a preference message reloads them.
	 */
	public void setMonthShift(int shift)
	{
		this.monthShift = shift;
		this.mStatsAdapter.setMonthShift(shift);
	}

	/**
	 * Reloads the current page's stats into the existing adapter with that page's saved display
	 * mode, then redraws the rows.
	 */
	public void refreshList()
	{
		mStatsAdapter.setNewData(mCurrentDisplay == CurrentDisplay.LEFT ? getLeftData(mStatManager) : getRightData(mStatManager), mCurrentDisplay == CurrentDisplay.LEFT ? mLastLeftMode : mLastRightMode);
		mStatList.invalidateViews();
	}

}
