/*
 * Supplies the call statistics shown by a StatView. Two overrides return the stat lists for the
 * all-time section and the monthly section, and onFinishInflate wires a button that opens the
 * event log. Both lists leave out the billed incoming entry when incoming minutes are not billed,
 * so their length depends on that setting.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.activities.LogActivity;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;

public class CallsView extends StatView {
	
	private Button mShowEventLogBtn;

	public CallsView(Context context) {
		super(context);
	}
	
	public CallsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This runs after super.onFinishInflate, so the parent's mStatsView is used as the root
		// for the lookup.
		mShowEventLogBtn = (Button)mStatsView.findViewById(R.id.eventLogBtn);
		
		// The button is made visible only for premium users. For others it keeps the visibility
		// set in the layout, but the click listener is attached either way.
		if(NitroUtils.isPremium(getContext(), null)) {
			mShowEventLogBtn.setVisibility(VISIBLE);
		}
		
		mShowEventLogBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), LogActivity.class));
			}
		});
	}
	
	@Override
	protected List<Stat<Long>> getTotalData(IStatManager mStatManager) {
		List<Stat<Long>> groupData = new ArrayList<Stat<Long>>();
		// The list order is the display order.
		groupData.add(mStatManager.getStat("out_sec"));
		groupData.add(mStatManager.getStat("out_sec_payed"));
		groupData.add(mStatManager.getStat("out_calls"));
		groupData.add(mStatManager.getStat("calls_failed"));
		groupData.add(mStatManager.getStat("in_sec"));
		// Each stat is looked up by key from the manager passed in rather than from a field, so
		// the caller decides which manager backs the list.
		if (Settings.billIncomingMinutes(getContext().getApplicationContext()))
			groupData.add(mStatManager.getStat("in_sec_payed"));
		groupData.add(mStatManager.getStat("in_calls"));
		groupData.add(mStatManager.getStat("calls_missed"));
		// The average entries appear only in the total list; the monthly list has no matching
		// entries.
		groupData.add(mStatManager.getStat("out_sec_payed_week_average"));
		groupData.add(mStatManager.getStat("out_sec_payed_month_average"));
		groupData.add(mStatManager.getStat("out_calls_lenght_average"));
		return groupData;
	}

	@Override
	protected List<Stat<Long>> getMonthlyData(IStatManager mStatManager) {
		List<Stat<Long>> groupData = new ArrayList<Stat<Long>>();
		groupData.add(mStatManager.getStat("out_sec_month"));
		groupData.add(mStatManager.getStat("out_sec_payed_month"));
		groupData.add(mStatManager.getStat("out_calls_month"));
		groupData.add(mStatManager.getStat("calls_failed_month"));
		groupData.add(mStatManager.getStat("in_sec_month"));
		if (Settings.billIncomingMinutes(getContext().getApplicationContext()))
			groupData.add(mStatManager.getStat("in_sec_payed_month"));
		groupData.add(mStatManager.getStat("in_calls_month"));
		groupData.add(mStatManager.getStat("calls_missed_month"));
		return groupData;
	}

}
