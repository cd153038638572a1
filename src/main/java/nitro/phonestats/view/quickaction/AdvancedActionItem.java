/*
 * Replaces ActionItem's row with a caller-chosen layout filled from a list of strings. createView
 * inflates the layout set by setView and writes entry i of the data into the i-th of the two known
 * text views, hiding each view that gets no text.
 */
package nitro.phonestats.view.quickaction;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nitro.phonestats.R;

/**
 * An item that shows a layout of its own instead of icon and title. The data strings fill the
 * layout's text views R.id.data1, R.id.data2 in order; entries beyond those are not shown.
 */
public class AdvancedActionItem extends ActionItem {
	private static final int[] DATA_VIEWS = { R.id.data1, R.id.data2 };

	/**
	 * Must be set through setView before the item is added to a QuickAction, because createView
	 * inflates it.
	 */
	private int layout;
	private List<String> data;

	public void setView(int layout) {
		this.layout = layout;
	}

	/**
	 * The list is kept, not copied, and read when the popup is built, so a caller may refill it
	 * before each show.
	 */
	public void setData(List<String> data) {
		this.data = data;
	}

	@Override
	View createView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		for (int i = 0; i < DATA_VIEWS.length; i++) {
			TextView text = (TextView) view.findViewById(DATA_VIEWS[i]);
			// A layout may lack either text view; missing views are skipped.
			if (text == null)
				continue;
			// A null list, a short list or a null entry hides the view. For example, a one-entry
			// list fills data1 and hides data2.
			if (data != null && i < data.size() && data.get(i) != null) {
				text.setText(data.get(i));
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
