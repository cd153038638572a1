/*
 * Feeds a ListView with stat rows chosen by a display mode. Outside SIMPLE mode it adds one extra
 * footer row at index mDisplayData.size() that switches between favorites and all stats.
 * mWholeData holds every stat and mDisplayData is the subset shown. refreshDisplayedData rebuilds
 * that subset and sends onChanged to the registered observers whenever the mode, the data or a
 * favorite flag changes. Row clicks are handled only once the caller attaches
 * getOnStatClickedListener to the list: a stat row opens its top entries, either as
 * TopStatsActivity or as a dialog built on TopStatsAdapter, and the footer toggles the mode.
 */
package nitro.phonestats.view.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nitro.phonestats.R;
import nitro.phonestats.activities.PremiumAdActivity;
import nitro.phonestats.activities.TopStatsActivity;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.stat.Stat;
import nitro.phonestats.view.quickaction.ActionItem;
import nitro.phonestats.view.quickaction.QuickAction;

public class StatListAdapter implements ListAdapter {
	public static enum DisplayMode {
		FAVORITES,
		ALL,
		SIMPLE;
	}

	/**
	 * Dispatches on view type, matching position against the current mDisplayData. Premium users
	 * get TopStatsActivity with the stat key and month shift as extras. Others get a dialog that
	 * lists the stat's top sub-stats through a TopStatsAdapter, with a button that leads to
	 * PremiumAdActivity.
	 */
	public class OnStatClickedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			switch (getItemViewType(position)) {
			case STAT_ITEM:
				if (NitroUtils.isPremium(mContext, null)) {
					final Intent intent = new Intent(mContext.getApplicationContext(),
							TopStatsActivity.class);
					intent.putExtra("statid",
							mDisplayData.get(position).getKey());
					intent.putExtra("monthshift", monthShift);
					mContext.startActivity(intent);
				} else {
					final Dialog dialog = new Dialog(mContext);
					// The count in the title comes from TopStatsAdapter.getNumberEntries, which is
					// 10 for premium users and 3 otherwise, giving for example "Top 3 " followed
					// by the stat name.
					dialog.setTitle("Top "
							+ TopStatsAdapter.getNumberEntries(mContext) + " "
							+ mDisplayData.get(position).getName(mContext));
					dialog.setCanceledOnTouchOutside(true);

					final LinearLayout layout = (LinearLayout) mInflater.inflate(
							R.layout.topstats_free, null);

					TopStatsAdapter mListAdapter = new TopStatsAdapter(mContext, mDisplayData
							.get(position).getTopSubStats(), mDisplayData.get(position)
							.getUnitResource());
					ListView mListView = (ListView) layout.findViewById(R.id.topStatsList);
					mListView.setAdapter(mListAdapter);
					// A zero, that is transparent, cache color hint keeps the dialog background
					// visible behind the list while it scrolls.
					mListView.setCacheColorHint(0);

					Button upgradeBtn = (Button) layout.findViewById(R.id.topStatsUpgrade);
					upgradeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final Intent intent = new Intent(mContext.getApplicationContext(),
									PremiumAdActivity.class);
							mContext.startActivity(intent);
						}
					});
					dialog.setContentView(layout);
					dialog.show();
				}
				break;
			case MODE_SELECT:
				toggleDisplayMode();
				break;
			default:
				break;
			}
		}
	}

	public static final int STAT_ITEM = 0;
	public static final int MODE_SELECT = 1;
	public static final int CATEGORY = 2;

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Full stat list as handed in. In ALL and SIMPLE mode mDisplayData points at this same list
	 * object; in FAVORITES it points at a new filtered copy.
	 */
	private List<Stat<Long>> mWholeData;
	private List<Stat<Long>> mDisplayData;
	private DisplayMode mDisplayMode;
	private List<DataSetObserver> mObservers;
	private OnStatClickedListener mOnStatClickedListener;

	/**
	 * Forwarded as the "monthshift" extra and read only when a stat row is clicked, so
	 * setMonthShift takes effect on the next click.
	 */
	private int monthShift = 0;

	public StatListAdapter(Context context, List<Stat<Long>> data, DisplayMode mode) {
		mContext = context;
		mWholeData = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObservers = new ArrayList<DataSetObserver>();
		// mDisplayMode is still null here, so the inequality check in setDisplayMode passes and
		// the first mDisplayData gets built. This call must come after mWholeData and mObservers
		// are set, because the refresh reads both.
		setDisplayMode(mode);
	}

	public StatListAdapter(Context context, List<Stat<Long>> data) {
		this(context, data, DisplayMode.FAVORITES);
	}

	/**
	 * FAVORITES switches to ALL; any other mode, SIMPLE included, switches to FAVORITES.
	 */
	public void toggleDisplayMode() {
		DisplayMode mode;
		if (mDisplayMode == DisplayMode.FAVORITES) {
			mode = DisplayMode.ALL;
		} else {
			mode = DisplayMode.FAVORITES;
		}
		setDisplayMode(mode);
	}

	public void setDisplayMode(DisplayMode mode) {
		// Skips the rebuild and the observer notification when the mode is unchanged.
		if (mode != mDisplayMode) {
			mDisplayMode = mode;
			refreshDisplayedData();
		}
	}

	public DisplayMode getDisplayMode() {
		return mDisplayMode;
	}

	public void setNewData(List<Stat<Long>> data, DisplayMode mode) {
		mWholeData = data;
		// Sets the field directly instead of going through setDisplayMode, so the shown list is
		// rebuilt and observers are notified even when the mode stays the same.
		mDisplayMode = mode;
		refreshDisplayedData();
	}

	private void refreshDisplayedData() {
		switch (mDisplayMode) {
		case FAVORITES:
			// Builds a fresh list in the original order; for example, whole data [A, B, C] with A
			// and C marked as favorites gives [A, C].
			mDisplayData = new ArrayList<Stat<Long>>();
			for (Stat<Long> stat : mWholeData) {
				if (stat.isInFavories()) {
					mDisplayData.add(stat);
				}
			}
			break;
		case ALL:
			mDisplayData = mWholeData;
			break;
		case SIMPLE:
			mDisplayData = mWholeData;
			break;
		default:
			return;
		}
		notifyObservers();
	}

	private void notifyObservers() {
		for (DataSetObserver observer : mObservers) {
			observer.onChanged();
		}
	}

	public AdapterView.OnItemClickListener getOnStatClickedListener() {
		if (mOnStatClickedListener == null) {
			mOnStatClickedListener = new OnStatClickedListener();
		}
		return mOnStatClickedListener;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// The footer index is always enabled. A stat row is enabled only when it has top
		// sub-stats, and ListView does not deliver item clicks for disabled rows.
		return position == mDisplayData.size() ? true : mDisplayData.get(position)
				.getTopSubStats() != null;
	}

	/**
	 * For example, 4 shown stats give 5 rows in FAVORITES or ALL, with index 4 as the footer, and
	 * 4 rows in SIMPLE.
	 */
	@Override
	public int getCount() {
		// Special case for simple mode -> no favorite switch at the bottom
		return (mDisplayMode == DisplayMode.SIMPLE) ? mDisplayData.size() : mDisplayData
				.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The footer position returns the current DisplayMode instead of a Stat, so the result is
		// either a Stat or a DisplayMode.
		return position == mDisplayData.size() ? mDisplayMode : mDisplayData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the index just past the last shown stat is the mode footer; every other index is a
		// stat row.
		return position == mDisplayData.size() ? MODE_SELECT : STAT_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == STAT_ITEM ? getStatView(position, convertView, parent)
				: getDisplayModeView(position, convertView, parent);
	}

	private View getStatView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// ListView recycles views per view type, so a convertView handed in here comes from an
		// earlier stat row.
		if (view == null) {
			view = mInflater.inflate(R.layout.stat_row, parent, false);
		}

		// Fetch stat at position
		final Stat<Long> data = mDisplayData.get(position);

		// Set name as header of the stat
		TextView header = (TextView) view.findViewById(R.id.data_header);
		header.setText(data.getNameResource());

		// Get short statistics text
		TextView valueView = (TextView) view.findViewById(R.id.data_value);
		valueView.setText(data.toString(parent.getContext(), true));

		// QuickAction window on data_info
		final ImageView infoBtn = (ImageView) view.findViewById(R.id.data_info);
		infoBtn.setClickable(true);
		// The listener is replaced on every bind, so a recycled row's button acts on the stat it
		// now shows, captured as data.
		infoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final QuickAction qa = new QuickAction(infoBtn);
				// Info Item
				final ActionItem showInfo = new ActionItem();
				showInfo.setIcon(mContext.getResources().getDrawable(R.drawable.ic_info));
				showInfo.setTitle(mContext.getString(R.string.quickaction_stat_info));
				// Dismisses the menu, then opens a second popup anchored at the same button that
				// shows the stat's description text.
				showInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						qa.dismiss();
						ActionItem infoText = new ActionItem();
						infoText.setTitle(mContext.getResources().getString(
								data.getDescriptionResource()));
						final QuickAction infoQa = new QuickAction(infoBtn);
						infoQa.addActionItem(infoText);
						infoQa.show();
					}
				});

				// Add to favories
				final ActionItem favoriteToggle = new ActionItem();
				favoriteToggle.setIcon(mContext.getResources().getDrawable(R.drawable.ic_favorite));
				if (data.isInFavories()) {
					favoriteToggle.setTitle(mContext
							.getString(R.string.favorite_toogle_remove));
				} else {
					favoriteToggle.setTitle(mContext
							.getString(R.string.favorite_toggle_add));
				}
				favoriteToggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Flips the flag on the shared Stat object, then rebuilds the list. In
						// FAVORITES mode this adds or removes the row and notifies observers so
						// the list redraws.
						data.setInFavories(!data.isInFavories());
						refreshDisplayedData();
						qa.dismiss();
					}
				});

				qa.addActionItem(showInfo);
				qa.addActionItem(favoriteToggle);
				qa.show();
			}
		});
		return view;
	}

	private View getDisplayModeView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view without mode_text is a stat row, so a fresh mode row is inflated
		// instead.
		if (view == null || view.findViewById(R.id.mode_text) == null) {
			view = mInflater.inflate(R.layout.stat_row_mode, parent, false);
		}

		TextView modeText = (TextView) view.findViewById(R.id.mode_text);
		// The footer names the mode a click would switch to. In FAVORITES it offers all stats with
		// a down arrow below the text; otherwise it offers favorites with an up arrow above the
		// text.
		if (mDisplayMode == DisplayMode.FAVORITES) {
			modeText.setText(R.string.stat_list_mode_all);
			modeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					android.R.drawable.arrow_down_float);
		} else {
			modeText.setText(R.string.stat_list_mode_favorites);
			modeText.setCompoundDrawablesWithIntrinsicBounds(0,
					android.R.drawable.arrow_up_float, 0, 0);
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// SIMPLE has no footer, so only the stat row type exists.
		return (mDisplayMode == DisplayMode.SIMPLE) ? 1 : 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Outside SIMPLE the footer row always exists, so the list is never reported as empty.
		return (mDisplayMode == DisplayMode.SIMPLE) ? mDisplayData.isEmpty() : false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Add and remove run under the observer list's own lock.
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

	public void setMonthShift(int shift) {
		monthShift = shift;
	}
}
