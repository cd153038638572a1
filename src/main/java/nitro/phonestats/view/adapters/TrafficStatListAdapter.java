/*
 * Supplies rows for a list of TrafficStat objects, each showing a name, a total, an incoming and
 * an outgoing traffic string and an info button. getView formats the three strings on a new thread
 * into a fresh DataBuffer, then posts back to the row's view to fill it. fillRow caches that
 * buffer by position in the buffers map. While Main reports an animation, a cached buffer fills
 * the row directly and no thread is started. setNewData swaps the list, drops every cached buffer
 * and tells the registered observers.
 */
package nitro.phonestats.view.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nitro.phonestats.Main;
import nitro.phonestats.R;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.TrafficStat;
import nitro.phonestats.core.traffic.TrafficEngine;
import nitro.phonestats.view.quickaction.QuickInfo;

public class TrafficStatListAdapter implements ListAdapter {

	private IStatManager mModel;
	private List<DataSetObserver> mObservers;
	private LayoutInflater mInflater;

	/**
	 * Formatted strings cached per list position. fillRow writes them on the UI thread and getView
	 * reads them. setNewData empties the map because positions then refer to different stats.
	 */
	Map<Integer, DataBuffer> buffers = new HashMap<Integer, DataBuffer>();
	private Context mContext;
	private List<TrafficStat> mData;

	public TrafficStatListAdapter(Context _ctx, List<TrafficStat> _data,
			IStatManager statManager) {
		mContext = _ctx;
		mData = _data;
		mModel = statManager;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObservers = new ArrayList<DataSetObserver>();
	}

	public void setNewData(List<TrafficStat> _data) {
		this.mData = _data;
		// Without this clear, a row could show strings formatted for the stat that used to sit at
		// the same position.
		buffers.clear();
		notifyObservers();
	}

	private void notifyObservers() {
		for (DataSetObserver d : mObservers) {
			d.onChanged();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.statdata_row, parent, false);
		}

		// The cached buffer is null when the position was never filled or the cache was just
		// cleared; a null buffer always forces the threaded path.
		final TrafficStat data = mData.get(position);
		final DataBuffer buffer = getBuffer(position);
		// The row's tag names the last buffer asked for it, so a late result for an earlier
		// request is not shown or cached.
		final DataBuffer bufferNew = new DataBuffer();
		rowView.setTag(bufferNew);

		// checks if Activity is animating, because if an animation is in
		// progress, then use a buffered view
		if (Main.isAnimating() && buffer != null) {
			NitroUtils.log("use buffered");
			fillRow(rowView, data, position, buffer);
		} else { // otherwise compute the values in a new thread
			final View view = rowView;

			// The slow formatting runs off the UI thread. The worker writes only to bufferNew,
			// which no other request shares, and reaches the view only through post.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					bufferNew.totalValue = data.toString(
							parent.getContext(), true);
					bufferNew.downValue = data.toString(parent.getContext(),
							true, false, TrafficEngine.TrafficDirection.INCOMING);
					bufferNew.upValue = data.toString(parent.getContext(),
							true, false, TrafficEngine.TrafficDirection.OUTGOING);

					NitroUtils.log("use unbuffered");
					view.post(new Runnable() {

						@Override
						public void run() {
							// If the row was recycled for another request in the meantime, its tag
							// is now a newer buffer. This result is then dropped, neither shown
							// nor cached.
							if (view.getTag() == bufferNew) {
								fillRow(view, data, position, bufferNew);
							}
						}
					});

				}
			});
			t.start();
		}
		return rowView;
	}

	private View fillRow(View rowView, final TrafficStat data,
			final int position, DataBuffer buffer) {

		// Buffer fields start as empty strings, so a buffer is never read with null values.
		String sTotal = buffer.totalValue;
		String sDown = buffer.downValue;
		String sUp = buffer.upValue;

		// get header text
		TextView headerTxt = (TextView) rowView.findViewById(R.id.data_header);
		headerTxt.setText(data.getNameResource());

		// get total data value
		TextView totalDataTxt = (TextView) rowView
				.findViewById(R.id.data_value_total);
		data.getUnitResource();
		totalDataTxt.setText(sTotal);

		// get down data value
		TextView downDataTxt = (TextView) rowView
				.findViewById(R.id.data_value_down);
		// An incoming or outgoing string longer than 10 characters is blanked; an 11-character
		// value shows as empty. The total is shown at any length.
		if (sDown.length() > 10)
			sDown = "";
		downDataTxt.setText(sDown);

		// get up data value
		TextView upDataTxt = (TextView) rowView.findViewById(R.id.data_value_up);
		if (sUp.length() > 10)
			sUp = "";
		upDataTxt.setText(sUp);

		// Captured by the click listener below to print the reset date as two-digit day, two-digit
		// month and four-digit year, joined by dots.
		final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

		// get info button
		QuickInfo infoBtn = (QuickInfo) rowView.findViewById(R.id.data_info);
		// Starts as the description and the raw incoming value. The click listener clears this
		// same list object, which was handed to setView, and refills it with the description and a
		// reset-date line.
		final List<String> infoData = new ArrayList<String>();
		infoData.add(mContext.getResources().getString(
				data.getDescriptionResource()));
		infoData.add(data.getIncomingValue() + "");

		infoBtn.setView(R.layout.quick_action_datastats, infoData,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						infoData.clear();
						infoData.add(mContext.getResources().getString(
								data.getDescriptionResource()));

						Date d = data.getLastReset();

						if (d != null) {
							infoData.add(mContext
									.getString(R.string.resetdate_since)
									+ " "
									+ df.format(d));
						} else {
							infoData.add(mContext
									.getString(R.string.resetdate_not_available));
						}
					}
				});
		// Both the fresh and the buffered paths store their buffer here, so a later getView during
		// an animation can reuse it.
		setBuffer(position, buffer);
		return rowView;
	}

	private DataBuffer getBuffer(int pos) {
		return buffers.get(pos);
	}

	private void setBuffer(int pos, DataBuffer buffer) {
		buffers.put(pos, buffer);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mData.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Adding and removing observers lock on the list itself.
		synchronized (mObservers) {
			mObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	/**
	 * The three display strings of one row, filled by the worker thread in getView.
	 */
	class DataBuffer {
		String totalValue = "";
		String upValue = "";
		String downValue = "";
	}
}
