/*
 * Shows a summary page of limit boxes for call time, SMS, traffic, costs and units, plus a bar of
 * days left in the month. onFinishInflate inflates the layout, looks up every widget, hides the
 * five boxes and registers a handler with the shared stat manager. Each data-change message posts
 * refreshUI, which does nothing until the stat manager has loaded, then builds fresh LimitBox
 * subclasses over the stored widgets and lets each draw itself and choose its own visibility. The
 * call, SMS and traffic boxes open another page of the Main activity when tapped.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.RemainingDaysStat;
import nitro.phonestats.settings.core.Settings;

public class OverviewView extends LinearLayout
{
	/**
	 * Shared stat manager, set in onFinishInflate; the other methods read it after that.
	 */
	private IStatManager model;

	private ProgressBar monthRemainingBar;
	private TextView monthRemainingLabel;

	private View callLimitBox;
	private View smsLimitBox;
	private View costsLimitBox;
	private View trafficLimitBox;
	private View unitsLimitBox;
	private TextView trafficRemainsLabel;
	private TextView costRemainsLabel;
	private TextView unitsRemainsLabel;
	private TextView smsRemainsLabel;
	private TextView calltimeRemainsLabel;
	private WarningProgressBar2 calllimitBar;
	private WarningProgressBar2 smsLimitBar;
	private WarningProgressBar2 trafficLimitBar;
	/**
	 * Hint container shown only when no limit or cost feature is enabled.
	 */
	private View infoBox;
	private WarningProgressBar2 costLimitBar;
	private WarningProgressBar2 unitLimitBar;
	private Handler handler;

	public OverviewView(Context context)
	{
		super(context);
	}

	public OverviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OverviewView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}

	/**
	 * The ScrollView fills the tab and takes the touches, so the listener goes to it too (as in
	 * StatView). Must not be called before onFinishInflate.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l)
	{
		super.setOnTouchListener(l);
		findViewById(R.id.scrollView1).setOnTouchListener(l);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The layout is inflated here rather than in a constructor, so the widgets looked up below
		// exist only after this call.
		inflate(getContext(), R.layout.overview, this);

		this.model = StatManager.getInstance(getContext().getApplicationContext());
		NitroUtils.log("onFinishInflate adding Handler");
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 0: stats changed
				if (msg.what == StatManager.MSG_DATA_CHANGE)
				{
					// The refresh is posted to this view's message queue, so it runs on the UI
					// thread on a later pass rather than inside the message dispatch.
					OverviewView.this.post(new Runnable()
					{
						public void run()
						{
							refreshUI();
						}
					});
				}
			}
		};
		model.addHandler(handler);

		calllimitBar = (WarningProgressBar2) findViewById(R.id.callLimitBar);
		smsLimitBar = (WarningProgressBar2) findViewById(R.id.smsLimitBar);
		trafficLimitBar = (WarningProgressBar2) findViewById(R.id.trafficLimitBar);
		costLimitBar = (WarningProgressBar2) findViewById(R.id.costLimitBar);
		unitLimitBar = (WarningProgressBar2) findViewById(R.id.unitLimitBar);
		calltimeRemainsLabel = (TextView) findViewById(R.id.calltimeRemains);
		smsRemainsLabel = (TextView) findViewById(R.id.smsRemains);
		trafficRemainsLabel = (TextView) findViewById(R.id.trafficRemains);
		costRemainsLabel = (TextView) findViewById(R.id.costsRemains);
		unitsRemainsLabel = (TextView) findViewById(R.id.unitssRemains);
		monthRemainingLabel = (TextView) findViewById(R.id.monthEnd);
		monthRemainingBar = (ProgressBar) findViewById(R.id.monthEndBar);
		callLimitBox = findViewById(R.id.callLimit);
		smsLimitBox = findViewById(R.id.smsLimit);
		trafficLimitBox = findViewById(R.id.trafficLimit);
		costsLimitBox = findViewById(R.id.costsLimit);
		unitsLimitBox = findViewById(R.id.unitLimit);
		// All five boxes start hidden; each appears only after a refresh decides it has something
		// to show.
		callLimitBox.setVisibility(View.GONE);
		smsLimitBox.setVisibility(View.GONE);
		trafficLimitBox.setVisibility(View.GONE);
		costsLimitBox.setVisibility(View.GONE);
		unitsLimitBox.setVisibility(View.GONE);
		infoBox = findViewById(R.id.limitInfoContainer);

		// Tapping opens page 1 of the Main activity; when the context is some other activity the
		// cast fails and the tap is ignored.
		callLimitBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					((Main) getContext()).showView(1);
				}
				catch (ClassCastException e)
				{
					/* not called from Main activity */
				}
			}
		});
		// Same as the call box, opening page 2.
		smsLimitBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					((Main) getContext()).showView(2);
				}
				catch (ClassCastException e)
				{
					/* not called from Main activity */
				}
			}
		});
		// Same as the call box, opening page 3.
		trafficLimitBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					((Main) getContext()).showView(3);
				}
				catch (ClassCastException e)
				{
					/* not called from Main activity */
				}
			}
		});
	}

	/**
	 * The handler is kept only while the view is in a window, so a view left behind by a
	 * recreated activity is no longer refreshed or held by the stat manager.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		model.addHandler(handler);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		model.removeHandler(handler);
		super.onDetachedFromWindow();
	}

	private void refreshUI()
	{

		// Before the stat manager has loaded, the refresh is skipped and the widgets keep their
		// last state.
		if (StatManager.isLoaded())
		{

			Context c = getContext().getApplicationContext();
			NitroUtils.log("2", "refreshOverviewUI");

			// The info box appears only when all eight limit and cost settings are off; for
			// example, enabling just the SMS limit hides it.
			if (!Settings.useCalltimeLimit(c) && !Settings.useSmsLimit(c) && !Settings.useDataLimit(c) && !Settings.useUnitLimit(c) && !Settings.useCostLimit(c) && !Settings.useCallCostsFeature(c) && !Settings.useSMSCostsFeature(c) && !Settings.useDataCostFeature(c))
				infoBox.setVisibility(View.VISIBLE);
			else
				infoBox.setVisibility(View.GONE);

			// These boxes are hidden before drawing; each box's draw ends in setVisibility, which
			// shows it again only when its wouldDraw holds.
			costsLimitBox.setVisibility(View.GONE);
			callLimitBox.setVisibility(View.GONE);
			smsLimitBox.setVisibility(View.GONE);
			trafficLimitBox.setVisibility(View.GONE);

			// New box objects are built on each refresh over the same widgets, so no box state
			// carries over between refreshes.
			CostsLimitBox coststBox = new CostsLimitBox(costsLimitBox, costLimitBar, costRemainsLabel, c);
			CallLimitBox callBox = new CallLimitBox(callLimitBox, calllimitBar, calltimeRemainsLabel, c);
			SmsLimitBox smsBox = new SmsLimitBox(smsLimitBox, smsLimitBar, smsRemainsLabel, c);
			TrafficLimitBox trafficBox = new TrafficLimitBox(trafficLimitBox, trafficLimitBar, trafficRemainsLabel, c);
			UnitLimitBox unitBox = new UnitLimitBox(unitsLimitBox, unitLimitBar, unitsRemainsLabel, c);

			coststBox.draw();
			callBox.draw();
			smsBox.draw();
			trafficBox.draw();
			unitBox.draw();

			drawMonthRemainingBox();

			// force redraw
			this.invalidate();
			this.forceLayout();
			this.requestLayout();
			this.postInvalidate();
			this.setWillNotCacheDrawing(true);
		}
	}

	/**
	 * updates the month remaining progress bar
	 */
	private void drawMonthRemainingBox()
	{
		// Relies on the "remaining_days" stat being a RemainingDaysStat, since any other type
		// fails the cast. The bar's maximum is the month's length and its progress the days left;
		// for example, 30 and 12 fill it to 40% and the label ends in ":  12".
		RemainingDaysStat remainingDays = (RemainingDaysStat) model.getStat("remaining_days");
		int daysLeft = (int) remainingDays.getRemaining().longValue();
		int daysThisMonth = (int) remainingDays.getMax().longValue();
		monthRemainingLabel.setText(getContext().getString(R.string.remaining_days_label) + ":  " + daysLeft);
		monthRemainingBar.setMax(daysThisMonth);
		monthRemainingBar.setProgress(daysLeft);
	}

	/**
	 * Maps the costs currency setting to a symbol: 0 gives one fixed symbol, and any other value
	 * gives "$".
	 */
	@Deprecated
	private String getCurrencySymbol()
	{
		String c;
		int x = Settings.getCostsCurrency(getContext().getApplicationContext());
		if (x == 0)
			c = "\u00c4";
		else
			c = "$";
		return c;
	}
}
