/*
 * Shows one row per application with its name, icon and traffic, converted to kilobytes. Rows are
 * read from the adapter's own items list, not from ArrayAdapter's copy. The constructor stores the
 * list it is given, and setItems can swap it later. getView and getCount both read that same list,
 * so the row count and the rows always come from one list. Each row view is inflated once and then
 * reused for later positions.
 */
package nitro.phonestats.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.activities.AppList.AppTrafficValue;

public class AppStatsAdapter extends ArrayAdapter<AppTrafficValue> {

	/**
	 * Starts as the same list object handed to ArrayAdapter; after setItems it may differ from the
	 * superclass list.
	 */
	List<AppTrafficValue> items;

	private LayoutInflater mInflater;
	private NumberFormat mNumberFormatter;

	public AppStatsAdapter(Context context, int textViewResourceId,
			List<AppTrafficValue> objects) {
		super(context, textViewResourceId, objects);

		items = objects;

		mNumberFormatter = NumberFormat.getInstance();
		mNumberFormatter.setMaximumFractionDigits(2);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated only when there is no recycled row, so the fields below are rewritten on
			// every call to clear stale values.
			v = mInflater.inflate(R.layout.applist_row, null);
		}

		// Reads the list from setItems, which also gives the row count.
		AppTrafficValue data = getItems().get(position);

		if (data != null) {
			TextView nameView = (TextView) v.findViewById(R.id.data_header);
			TextView totalTrafficView = ((TextView) v
					.findViewById(R.id.data_value_total));
			TextView downTrafficView = ((TextView) v
					.findViewById(R.id.data_value_down));
			TextView upTrafficView = ((TextView) v
					.findViewById(R.id.data_value_up));
			ImageView ic = (ImageView) v.findViewById(R.id.icon);

			if (nameView != null) {
				nameView.setText(data.appName);
			}

			if (totalTrafficView != null) {
				// Each direction is truncated to whole kilobytes before adding. For example, 1023
				// bytes out and 1023 bytes in gives 0 + 0 = 0 KB, while the sum 2046 / 1024 would
				// give 1.
				totalTrafficView.setText(""
						+ (data.outgoingBytes / 1024L + data.incomingBytes / 1024L)
						+ " KB");
			}

			if (downTrafficView != null) {
				downTrafficView.setText("" + (data.incomingBytes / 1024L)
						+ " KB");
			}

			if (upTrafficView != null) {
				upTrafficView.setText("" + (data.outgoingBytes / 1024L) + " KB");
			}
			
			if(ic != null){
				ic.setImageDrawable(data.icon);
			}
		}
		return v;
	}

	/**
	 * Must match the list getView indexes, or positions past its end would throw.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Replaces the list that getView and getCount read; ArrayAdapter keeps its own.
	 */
	public void setItems(List<AppTrafficValue> items) {
		this.items = items;
	}

	public List<AppTrafficValue> getItems() {
		return items;
	}
}
