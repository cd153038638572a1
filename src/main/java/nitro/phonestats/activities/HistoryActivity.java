/*
 * Shows stats for past months in a five-page ViewPager, where page p shows month shift -p-1, so
 * pages 0 to 4 cover months -1 to -5. onInit builds the main stats and computes month -1 on the UI
 * thread before the pages appear. Each later page selection is sent to a single-thread executor,
 * which computes that month's historical stats and then posts to the UI thread to update the month
 * label and refresh that page. The executor is shut down in onDestroy.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.StatFactory;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.view.HistoryStatView;

public class HistoryActivity extends Activity {
	ViewPager flipper;
	TextView monthName;
	private IStatManager mStatManager;
	private ExecutorService executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StatsUtils.checkEnglishForce(getBaseContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_view);
		flipper = (ViewPager) findViewById(R.id.flipper);
		monthName = (TextView) findViewById(R.id.monthName);
		onInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets a running stat creation finish, then ends the thread.
		executor.shutdown();
	}
	
	public void onInit(){
		// With five pages, a limit of 4 keeps every page alive from any position, so
		// getChildAt(page) in onPageSelected always finds a view.
		flipper.setOffscreenPageLimit(4);
		flipper.setAdapter(new PagerAdapter()
        {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return 5;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				if (position >= getCount())
					return null;
				HistoryStatView item = new HistoryStatView(HistoryActivity.this);
				// Page 0 maps to month -1 and page 4 maps to month -5.
				item.setMonthShift(-position - 1);
				// Pages come after onInit made month -1's stats, so page 0 shows them at once.
				item.refreshList();
				// Child index and page agree, as onPageSelected's getChildAt(page) needs.
				container.addView(item,position);
			
				return item;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}
        });
		// Matches page 0, which is selected first.
		monthName.setText("Month: -1");
		SimpleDateFormat longYearFormat = new SimpleDateFormat("dd/MM/yyyy");
		try {
			longYearFormat.parse("22/9/2011");
			Map<String, Stat<Long>> prevStats = new HashMap<String, Stat<Long>>();

			StatFactory.createMainStats(prevStats, getApplicationContext());
			mStatManager = StatManager.getInstance(getApplicationContext());
			// Computed here on the UI thread, because onPageSelected only runs for later page
			// changes.
			mStatManager.createHistoricalStats(-1);
			// A single thread processes page selections one at a time and in the order they
			// arrive, so two month computations never overlap.
			executor = Executors
					.newSingleThreadExecutor();
			flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageSelected(final int page) {
					executor.execute(new Runnable() {
						public void run() {
							// Same mapping as the pages; for example, page 2 computes month -3.
							mStatManager.createHistoricalStats(-page - 1);

							NitroUtils.log("HistoryView", "Page " + page
									+ " selected");
							// Posting to a view runs the label and list updates on the UI thread
							// after the computation has finished.
							monthName.post( new Runnable() {
								
								@Override
								public void run() {
									monthName.setText("Month: "
											+ (-page - 1));
									((HistoryStatView) flipper
											.getChildAt(page)).refreshList();
								}
							});

						}
					});
					
				}

			});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
