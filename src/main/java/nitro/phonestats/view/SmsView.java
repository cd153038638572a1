/*
 * Supplies the SMS tab's two stat lists to StatView, one for all-time totals and one for the
 * current month, each fetched by key from the stat manager. StatView calls these again on tab
 * switches and preference changes, so the billing setting is re-read each time a list is built.
 */
package nitro.phonestats.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.settings.core.Settings;

public class SmsView extends StatView {

	public SmsView(Context context) {
		super(context);
	}	
	public SmsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	protected List<Stat<Long>> getTotalData(IStatManager mStatManager) {
		boolean billIncomingSMS = Settings.bilIncomingMessages(getContext().getApplicationContext());
		List<Stat<Long>> groupData =  new ArrayList<Stat<Long>>();
			groupData.add(mStatManager.getStat("sms_sent"));
			groupData.add(mStatManager.getStat("sms_sent_paid"));
			groupData.add(mStatManager.getStat("sms_inbox"));
        		// The paid-incoming stat is listed only when incoming messages are billed. List
        		// order is the order the rows are displayed in.
        		if (billIncomingSMS)
				groupData.add(mStatManager.getStat("sms_inbox_paid"));
			groupData.add(mStatManager.getStat("sms_sent_month_average"));
			groupData.add(mStatManager.getStat("sms_sent_daily_average"));
			groupData.add(mStatManager.getStat("sms_sent_paid_average_characters"));
		return groupData;
	}
	
	protected List<Stat<Long>> getMonthlyData(IStatManager mStatManager) {
		boolean billIncomingSMS = Settings.bilIncomingMessages(getContext().getApplicationContext());
		List<Stat<Long>> groupData =  new ArrayList<Stat<Long>>();
		groupData.add(mStatManager.getStat("sms_sent_month"));
		groupData.add(mStatManager.getStat("sms_sent_paid_month"));
		groupData.add(mStatManager.getStat("sms_inbox_month"));
			// Same billing rule as the total list.
			if (billIncomingSMS)
				groupData.add(mStatManager.getStat("sms_inbox_paid_month"));
		return groupData;
	}
}
