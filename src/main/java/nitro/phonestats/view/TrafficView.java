/*
 * A ViewFlipper that lists daily, monthly and all-time traffic stats for either mobile or wifi,
 * switched by a radio group. onFinishInflate builds the layout, fills one adapter with mobile
 * data, and wires the radio buttons. A checked button either runs a 3D flip that swaps in the
 * other data set, or swaps it at once when animations are off. startTrafficRefresher runs a
 * background thread that recomputes traffic every five seconds and posts a list redraw to the UI
 * thread. stopTrafficRefresher clears the volatile flag that the thread's loop checks.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.activities.AppList;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.TrafficStat;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.adapters.TrafficStatListAdapter;
import nitro.phonestats.view.animation.Flip3dGenericAnimation;

public class TrafficView extends ViewFlipper {

	private Button mShowDataPerAppBtn;
	private ListView mStatList;
	/**
	 * One adapter, created in initStats; radio changes hand it new data through setNewData instead
	 * of building another adapter.
	 */
	private TrafficStatListAdapter mTrafficStatsAdapter;
	private IStatManager mStatManager;
	/**
	 * Root of the inflated data_stats layout; the flip animation gets this same view as both of
	 * its views, so it only animates while the list content changes.
	 */
	protected View mStatsView;
	
	public TrafficView(Context context) {
		super(context);
	}

	public TrafficView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		// Forwards the listener to the list as well, so touches on rows also reach it; mStatList
		// is set in onFinishInflate, so this must be called after inflation.
		mStatList.setOnTouchListener(l);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mStatManager = StatManager.getInstance(getContext().getApplicationContext());
		
	//create view
		mStatsView = inflate(getContext(), R.layout.data_stats, TrafficView.this);
		
		
	//Appview Button
		mShowDataPerAppBtn = (Button) mStatsView.findViewById(R.id.appPerDataBtn);
		// Made visible only from Froyo on and for premium, per NitroUtils.isPremium; a click opens
		// the AppList activity.
		if(isFroyo() &&  (NitroUtils.isPremium(getContext(), null))) {
			mShowDataPerAppBtn.setVisibility(View.VISIBLE);
		}
		mShowDataPerAppBtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), AppList.class));
			}
		});
		
	//Statlist
		mStatList = (ListView) mStatsView.findViewById(R.id.DataStatisticList);
		
	//Radio Group
		final RadioGroup statChooser = (RadioGroup) mStatsView.findViewById(R.id.StatBtns);
		// MobileBtn is checked before any listener is attached, so no listener fires for this; the
		// list is filled directly with mobile data just below, keeping button and list in step.
		statChooser.check(R.id.MobileBtn);

		//Init List view
		initStats(getMobileData(mStatManager)); //yes mobile data

		//make logic what to display
		final RadioButton mobile = (RadioButton) mStatsView.findViewById(R.id.MobileBtn);
		final RadioButton wifi = (RadioButton) mStatsView.findViewById(R.id.WifiBtn);

		wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(!Settings.animationsDisabeled(getContext())) {
						final Flip3dGenericAnimation.OnViewsSwappedListener showWifiListener = new Flip3dGenericAnimation.OnViewsSwappedListener() {
							// Fetched when the listener is created, before the animation starts,
							// so at the swap point the adapter only receives a prepared list.
							private List<TrafficStat> data = TrafficView.this.getWifiData(mStatManager); //wifi data is cached to not slow down flipping

							@Override
							public void onViewsSwapped(View firstView, View secondView, boolean forward) {
								TrafficView.this.mTrafficStatsAdapter.setNewData(data);
							}
						};
					
						// The pivot is the view's centre, half its width and height; wifi passes
						// true here and mobile passes false, the only difference besides the
						// listener.
						TrafficView.this.startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth()/2, getHeight()/2, true, showWifiListener));
					} else {
						mTrafficStatsAdapter.setNewData(TrafficView.this.getWifiData(mStatManager)); //refresh in case of new events
					}
				}
			}
		});
		mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(!Settings.animationsDisabeled(getContext())) {
						final Flip3dGenericAnimation.OnViewsSwappedListener showMobileListener = new Flip3dGenericAnimation.OnViewsSwappedListener() {
							private List<TrafficStat> data = TrafficView.this.getMobileData(mStatManager); //mobile data is cached to not slow down flipping
					
							@Override
							public void onViewsSwapped(View firstView, View secondView, boolean forward) {
								TrafficView.this.mTrafficStatsAdapter.setNewData(data);
							}
						};
					
						TrafficView.this.startAnimation(new Flip3dGenericAnimation(mStatsView, mStatsView, getWidth()/2, getHeight()/2, false, showMobileListener));
					} else {
						mTrafficStatsAdapter.setNewData(TrafficView.this.getMobileData(mStatManager)); //refresh in case of new events
					}
				}
			}
		});
	}
	
	/**
	 * Build.VERSION.SDK holds the API level as a string; parsing it and comparing with FROYO (8)
	 * gives true on API 8 and later.
	 */
	private boolean isFroyo() {
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO;
	}
	
	private void initStats(List<TrafficStat> data) {
		mStatList.setItemsCanFocus(true); //to have the buttons working correct
		
		this.mTrafficStatsAdapter = new TrafficStatListAdapter(getContext(), data, mStatManager);
		mStatList.setAdapter(mTrafficStatsAdapter);
		// A cache colour hint of zero lets the list's background show through while it scrolls.
		mStatList.setCacheColorHint(0x00000000); //transparent
	}
	
	/**
	 * Builds a new list on each call, ordered daily, monthly, all-time from the wifi keys,
	 * matching the order of getMobileData; each lookup is cast to TrafficStat.
	 */
	private List<TrafficStat> getWifiData(IStatManager statManager) {
		List<TrafficStat> groupData = new ArrayList<TrafficStat>();
		groupData.add((TrafficStat) mStatManager.getStat("DAILY_WIFI"));
		groupData.add((TrafficStat) mStatManager.getStat("MONTHLY_WIFI"));
		groupData.add((TrafficStat) mStatManager.getStat("ALLTIME_WIFI"));
        return groupData;
	}
	
	private List<TrafficStat> getMobileData(IStatManager statManager) {

		List<TrafficStat> groupData = new ArrayList<TrafficStat>();
		groupData.add((TrafficStat) mStatManager.getStat("DAILY_MOBILE"));
		groupData.add((TrafficStat) mStatManager.getStat("MONTHLY_MOBILE"));
		groupData.add((TrafficStat) mStatManager.getStat("ALLTIME_MOBILE"));
		
        return groupData;
	}

	
	public void onShow() {
		NitroUtils.shortDebugToast(getContext(), "animation start");
	}

	/**
	 * Set by start and stop, read by the refresher thread on each loop; volatile makes a change on
	 * one thread visible to the other.
	 */
	protected volatile boolean trafficUpdating = false;
	/**
	 * The thread now refreshing. One left from before a stop ends when it sees another here.
	 */
	private volatile Thread refresher;

  public void startTrafficRefresher() {
	  // A second start while the flag is still true does nothing, so repeated calls keep a single
	  // refresher.
	  if(trafficUpdating == false) {
		  trafficUpdating = true;

		  //TODO add onresume pause if in standby
		  Runnable refreshAction = new Runnable() {
			  @Override
			  public void run() {
				  // The first update runs at once, without the animation or processing checks, so
				  // the list is fresh as soon as refreshing starts.
				  update();

				  // After stopTrafficRefresher clears the flag, the loop ends once the current
				  // sleep is over, up to five seconds later, even if a new refresher has started
				  // meanwhile. An interrupt is printed and the loop continues.
				  while (trafficUpdating == true && refresher == Thread.currentThread()) {
					  try {
						  Thread.sleep(5000);

						  // Periodic updates are skipped while Main reports an animation or the
						  // manager is processing; the next attempt comes after another
						  // five-second sleep.
						  if(Main.isAnimating() == false && StatManager.getInstance(getContext()).isInProcessing() == false) {
							  update();
						  }
					  } catch (InterruptedException e) {
						  e.printStackTrace();
					  }
				  }
			  }
			  void update() {
				  // The stat update runs on this background thread; only the redraw is posted,
				  // since views may only be touched on the UI thread.
				  TrafficEngine.updateStats(getContext().getApplicationContext());
				  TrafficView.this.post(new Runnable() {
					  @Override
					  public void run() {
						  // invalidateViews redraws the existing rows so they show the updated
						  // stats; the adapter's data list is not replaced.
						  mStatList.invalidateViews();
					  }
				  });
			  }
		  };

		  // Assigned before start(), so the new thread's loop check already finds itself stored
		  // here.
		  refresher = new Thread(refreshAction);
		  refresher.start();
	  }
  }

  public void stopTrafficRefresher() {
  	// Neither interrupts nor waits for the thread; because the flag is false again, a later start
  	// creates a new refresher at once.
  	trafficUpdating = false;
  }

}
