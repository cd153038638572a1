/*
 * Shows the highest-count entries of a NumberCountMap keyed by phone number, both as list rows and
 * as JSON series for a chart in a WebView. The map is copied into mData sorted by descending
 * count, and getCount caps the rows at NUMBER_ENTRIES: 10 for premium users and 3 otherwise. Each
 * row starts with the raw number and a placeholder picture, then queues a contact name lookup and
 * a picture lookup on a single background thread. The results are cached in mTmpData and posted
 * back to the row's views through mUiHandler. ChartAdapter reads the same sorted list under its
 * lock, and takes its labels from the cached names.
 */
package nitro.phonestats.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.CountMap;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.NumberCountMap;
import nitro.phonestats.core.helper.formatter.CallLengthValue;
import nitro.phonestats.core.wrapper.ContactsWrapper;
import nitro.phonestats.core.wrapper.EclairContactsWrapper;
import nitro.phonestats.settings.core.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopStatsAdapter implements ListAdapter {
	/**
	 * Binds a WebView, with JavaScript enabled, to this adapter's data. getData serializes the
	 * first maxEntries sorted entries as chart series, and the click methods forward to an
	 * optional listener.
	 */
	public class ChartAdapter {
		private WebView mStatChart;
		private OnChartSeriesClickedListener mOnChartSeriesClickedListener;
		/**
		 * Series limit for getData. COLORS holds maxEntries + 1 colors, so the rest series can use
		 * COLORS[maxEntries].
		 */
		private int maxEntries = 5;

		public ChartAdapter(WebView webView) {
			mStatChart = webView;
			mStatChart.getSettings().setJavaScriptEnabled(true);
			mOnChartSeriesClickedListener = null;
		}

		public void setOnChartSeriesClickedListener(
				OnChartSeriesClickedListener onChartSeriesClickedListener) {
			mOnChartSeriesClickedListener = onChartSeriesClickedListener;
		}

		public void chartSeriesClicked(int position, String name, String value, float percentage,
				String color) {
			// A position below maxEntries, which includes the -1 given to the rest series, is
			// forwarded as a click. Any other position is reported as an unfocus. Without a
			// listener nothing happens.
			if (mOnChartSeriesClickedListener != null && position < maxEntries) {
				mOnChartSeriesClickedListener.onChartSeriesClicked(position, name, value,
						percentage, color);
			} else if (mOnChartSeriesClickedListener != null) {
				mOnChartSeriesClickedListener.onChartSeriesUnfocused();
			}
		}

		public void chartSeriesUnfocused() {
			if (mOnChartSeriesClickedListener != null) {
				mOnChartSeriesClickedListener.onChartSeriesUnfocused();
			}
		}

		/**
		 * Walks the sorted list under its lock. For example, counts 50, 40, 30, 20, 10, 5 and 3
		 * give five series at positions 0 to 4 with COLORS[0] to COLORS[4], plus a "Rest" series
		 * at position -1 with data 8 and COLORS[5].
		 */
		public String getData() {
			JSONArray data = new JSONArray();
			long rest = 0;
			synchronized (mData) {
				int index = 0;
				for (Map.Entry<String, Long> tupel : mData) {
					if (index < maxEntries) {
						JSONObject serie = new JSONObject();
						try {
							serie.put("position", index);
							serie.put("data", tupel.getValue());
							// The label is the name cached by a row's lookup, keyed by the phone
							// number.
							serie.put("label", mTmpData.get(tupel.getKey()));
							serie.put("color", COLORS[index]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						data.put(serie);
					} else {
						rest += tupel.getValue();
					}
					index++;
				}
			}
			// The rest series appears only when entries beyond maxEntries add up to more than
			// zero; with exactly 5 entries no extra series is added.
			if (rest > 0) {
				JSONObject restSerie = new JSONObject();
				try {
					restSerie.put("position", -1);
					restSerie.put("data", rest);
					restSerie.put("label", "Rest");
					restSerie.put("color", COLORS[maxEntries]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				data.put(restSerie);
			}
			return data.toString();
		}
	}

	public interface OnChartSeriesClickedListener {
		void onChartSeriesClicked(int position, String name, String value, float percentage,
				String color);

		void onChartSeriesUnfocused();
	}

	public static Integer getNumberEntries(Context context) {
		// Row cap for this adapter and the count shown in the free dialog title.
		return NitroUtils.isPremium(context, null) ? 10 : 3;
	}

	private static final String[] COLORS = new String[] {
			"#cbff48",
			"#a2cc3a",
			"#7b9a2b",
			"#5a7120",
			"#3d4d16",
			"#1c230a"
	};

	Context mContext;

	LayoutInflater mInflater;

	// This structure is possibly used by multiple threads at the same time.
	// Access needs to be synchronized.
	LinkedList<Map.Entry<String, Long>> mData;

	/**
	 * Row cap read by getCount, set from getNumberEntries in the constructor.
	 */
	public int NUMBER_ENTRIES = 3;

	/**
	 * Holds two kinds of entries: the phone number maps to a display name (String), and the phone
	 * number plus "img" maps to a Bitmap. Written by the lookup thread and read by the UI thread.
	 */
	Map<String, Object> mTmpData = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Runs the name and picture lookups that getView queues.
	 */
	ExecutorService mDBThread;

	/**
	 * Hands the lookup thread's results to the UI thread. A view's own post() is not used there:
	 * from another thread it is safe only while the view is attached, and a row is attached just
	 * after getView returns, so a result posted at that moment could be dropped.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	int mUnitResource;

	private List<DataSetObserver> mObservers;

	/**
	 * Screen density used to convert the 45 dip contact pictures to pixels.
	 */
	float density;

	public TopStatsAdapter(Context context, NumberCountMap data, int unitResource) {

		NUMBER_ENTRIES = getNumberEntries(context);

		// Remember current context
		mContext = context;

		// Sort data set
		mData = sortByValue(data);

		mUnitResource = unitResource;

		// One thread, so contact lookups run one at a time in submission order. It ends when idle,
		// since nothing shuts the adapter's executor down.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		mDBThread = executor;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		density = NitroUtils.getScreenDensity(mContext);

		mObservers = new ArrayList<DataSetObserver>();
	}

	public void setData(NumberCountMap data) {
		synchronized (mData) {
			// Refills the same list object instead of replacing it, so every thread keeps locking
			// and reading one instance. Observers are notified after the lock is released.
			mData.clear();
			mData.addAll(sortByValue(data));
		}
		notifyObservers();
	}

	private void notifyObservers() {
		for (DataSetObserver observer : mObservers) {
			observer.onChanged();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		synchronized (mData) {
			// For example, 7 entries with a cap of 3 give 3 rows, while 2 entries give 2 rows.
			return (mData.size() >= NUMBER_ENTRIES ? NUMBER_ENTRIES : mData.size());
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (mData) {
			return mData.get(position);
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate view
		View view = mInflater.inflate(R.layout.topstats_row, parent, false);

		// Fetch phone number at position
		final String phone;
		// The key is read under the lock because setData can change the contents from another
		// thread.
		synchronized (mData) {
			phone = mData.get(position).getKey();
		}

		// Contact information
		final TextView nameText = (TextView) view.findViewById(R.id.data_name);
		// A cached name is shown at once. Otherwise the number is shown and a lookup is queued,
		// and this repeats on every bind that finds no cached entry yet.
		if (mTmpData.get(phone) != null) {
			nameText.setText((String) mTmpData.get(phone));
		} else {
			nameText.setText(phone);
			mDBThread.submit(new Runnable() {
				@Override
				public void run() {
					final String nameAndPhoneType;
					// The keys "-1" and "-2", and an empty key, map to fixed string resources
					// instead of a contact search. A failed search falls back to the number
					// itself.
					if (phone.equals("-1")) {
						nameAndPhoneType = mContext.getResources().getString(
								R.string.pref_excludelist_unknown);
					} else if (phone.length() == 0 || phone.equals("-2")) {
						nameAndPhoneType = mContext.getResources().getString(
								R.string.pref_manual_corr_numlabel);
					} else {
						final HashMap<String, String> contactData = ContactsWrapper
								.getContactDetails(phone, mContext);
						if (contactData != null) {
							nameAndPhoneType = contactData.get("name") + " "
									+ contactData.get("type");
						} else {
							nameAndPhoneType = phone;
						}
					}
					// Cached before posting, so later binds and chart labels read the name without
					// a new lookup.
					mTmpData.put(phone, nameAndPhoneType);
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Updates the TextView captured from this row. getView inflates a new
							// row on each call, so this view always belongs to the row created for
							// this number.
							nameText.setText(nameAndPhoneType);
						}
					});
				}
			});
		}

		// Value
		TextView minText = (TextView) view.findViewById(R.id.data_min);
		synchronized (mData) {
			String text;
			// Minute units are formatted by CallLengthValue, following the hours-display setting.
			// Any other unit prints the raw count followed by the unit's string, for example 12
			// and a space before the unit text.
			switch (mUnitResource) {
			case R.string.unit_minutes:
				text = new CallLengthValue(mData.get(position).getValue(), mContext)
						.getTextRepresentation(true, Settings.useHoursDisplay(mContext), false);
				minText.setText(text);
				break;
			default:
				text = String.valueOf(mData.get(position).getValue());
				minText.setText(text + " " + mContext.getString(mUnitResource));
				break;
			}
		}

		// Set Image
		final ImageView contactImg = (ImageView) view.findViewById(R.id.data_photo);
		contactImg.setFocusable(true);
		contactImg.setClickable(true);
		// Pictures are cached under phone + "img", kept apart from the name stored under the bare
		// number.
		if (mTmpData.get(phone + "img") != null) {
			contactImg.setImageBitmap((Bitmap) mTmpData.get(phone + "img"));
		} else {
			// Set default contact picture and start background thread for data
			// collection if necessary
			contactImg.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.ic_contact_picture_unknown, null),
					NitroUtils.scaleDIPtoPixel(density, 45), NitroUtils.scaleDIPtoPixel(density,
							45), false));
			// The contact picture is scaled on the background thread to 45 dip per side, the same
			// size as the placeholder, then cached and posted to this row's ImageView.
			mDBThread.submit(new Runnable() {
				@Override
				public void run() {
					Bitmap contactBitmap = Bitmap.createScaledBitmap(ContactsWrapper
							.getContactBitmap(phone, mContext), NitroUtils.scaleDIPtoPixel(
							density, 45), NitroUtils.scaleDIPtoPixel(density, 45), false);
					mTmpData.put(phone + "img", contactBitmap);
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							contactImg.setImageBitmap(contactBitmap);
						}
					});
				}
			});
		}

		final Uri createUri = Uri.fromParts("tel", phone, null);
		// If checkAvailable throws VerifyError, the Eclair wrapper is not used and the catch
		// installs a listener that sends a show-or-create-contact intent for the tel URI.
		try {
			// Use the Eclair contacts API if it is available
			EclairContactsWrapper.checkAvailable();

			contactImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Show the quick contact, or offer to create the contact if
					// the number is unknown
					Uri contactUri = EclairContactsWrapper.getContactUri(phone, mContext);
					// A number with a contact URI opens the quick contact view; otherwise the tel
					// URI is passed to show-or-create.
					if (contactUri != null) {
						EclairContactsWrapper.showQuickContact(view, contactUri, mContext);
					} else {
						EclairContactsWrapper.showOrCreateContact(mContext, createUri);
					}
				}
			});
		} catch (VerifyError e) {
			// Fallback: show or create the contact via intent
			contactImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", createUri);
					mContext.startActivity(intent);
				}
			});
		}
		return view;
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
		synchronized (mData) {
			// Reports whether any sorted entry exists at all, regardless of the NUMBER_ENTRIES
			// cap.
			return mData.isEmpty();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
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
	 * Copies the entries and sorts them by descending count; for example, {a=3, b=9, c=5} gives b,
	 * c, a. Collections.sort is stable, so equal counts keep the entry set's iteration order.
	 */
	private static LinkedList<Map.Entry<String, Long>> sortByValue(CountMap numberMap) {
		final LinkedList<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(
				numberMap.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> entry1, Map.Entry<String, Long> entry2) {
				return entry2.getValue().compareTo(entry1.getValue());
			}
		});
		return list;
	}

	/**
	 * Each call returns a new ChartAdapter that enables JavaScript on the given WebView and starts
	 * with no listener.
	 */
	public ChartAdapter getChartAdapter(WebView webView) {
		return new ChartAdapter(webView);
	}
}
