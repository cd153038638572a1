/*
 * Turns a list of call and SMS events into an expandable list: each event is one group row with a
 * single detail child, rows are indexed by month sections for fast scrolling, and a filter narrows
 * them by contact name or number. mDisplayedEvents is what every getter reads; it is replaced, not
 * edited, under mLock, and the month tables are rebuilt after each replacement. Contact names and
 * thumbnails come from the mTmpData cache. On a cache miss the row first shows the number or a
 * default picture. A single background thread then fills the cache and posts the result back only
 * if the row still shows the same number.
 */
package nitro.phonestats.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nitro.phonestats.R;
import nitro.phonestats.core.PhoneEvent;
import nitro.phonestats.core.PhoneEvent.CallEvent;
import nitro.phonestats.core.PhoneEvent.SmsEvent;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.wrapper.ContactsWrapper;
import nitro.phonestats.core.wrapper.EclairContactsWrapper;
import nitro.phonestats.settings.core.Settings;

public class LogViewAdapter extends BaseExpandableListAdapter implements
		Filterable, SectionIndexer {

	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Unfiltered snapshot. Null means no filter has run since the last setData; performFiltering
	 * fills it on its first run and setData clears it.
	 */
	private List<PhoneEvent> mOriginalEvents;
	private List<PhoneEvent> mDisplayedEvents;

	/**
	 * Maps an event timestamp to its section index. Equal timestamps share one entry, which is
	 * harmless because they fall in the same month.
	 */
	private HashMap<Date, Integer> mSectionsByEvenTimes;

	/**
	 * Maps a section index to the list position of the first event in that month, in the current
	 * list order.
	 */
	private HashMap<Integer, Integer> mPositionsBySection;

	/**
	 * Month labels in order of first appearance; this is the array returned by getSections.
	 */
	private String[] mSections;

	/**
	 * Keys are either a phone number, giving the header text (name and type, a label, or the
	 * number itself), or the number plus "img", giving its scaled thumbnail. The code here only
	 * adds entries.
	 */
	private HashMap<String, Object> mTmpData = new HashMap<String, Object>();

	/**
	 * One thread, so contact queries run one at a time, off the UI thread, in the order rows
	 * requested them.
	 */
	private ExecutorService mDBThread = Executors.newSingleThreadExecutor();

	private Object mLock = new Object();

	/**
	 * Screen density, used to turn the 45dip thumbnail size into pixels.
	 */
	private float density;

	private EventFilter mFilter;

	private DateFormat dateFormatter;
	private DateFormat timeFormatter;

	private static final String SECTION_DATE_FORMAT = "MMM yyyy";

	/**
	 * Expandable list adapter for the event log.
	 * 
	 * Each event is shown as one group entry with exactly one child entry:
	 * --------------- 
	 * | getGroupView() | 
	 * | --------------- 
	 * | | getChildView()| |
	 * | --------------- | |
	 * ---------------
	 * 
	 * The group entry holds the header info, the child entry holds all the
	 * details about the event.
	 * 
	 * Contact names and thumbnails are taken from a local cache. If there is
	 * no cached entry yet, a default value is displayed first and replaced
	 * asynchronously once the contact database has been queried.
	 */
	public LogViewAdapter(Context ctx, List<PhoneEvent> eventlist) {
		this.mInflater = LayoutInflater.from(ctx);
		this.dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
		this.timeFormatter = android.text.format.DateFormat.getTimeFormat(ctx);

		this.mContext = ctx;
		// Copied so that later changes to the caller's list do not reach the adapter.
		this.mDisplayedEvents = new ArrayList<PhoneEvent>(eventlist);

		this.density = NitroUtils.getScreenDensity(mContext);

		// The section tables must exist before the list view first asks for sections.
		this.initSectionData();

	}

	/**
	 * Calculate section list
	 */
	private void initSectionData() {

		// Fresh maps are built on every call, so no stale entries from an earlier list survive.
		// For example, positions 0 and 1 in one month and position 2 in another give sections
		// [first month, second month] and positions {0→0, 1→2}.
		this.mSectionsByEvenTimes = new HashMap<Date, Integer>();
		this.mPositionsBySection = new HashMap<Integer, Integer>();
		ArrayList<String> sectionNames = new ArrayList<String>();

		synchronized (mLock) {
			String sectionName;
			for (int i = 0; i < mDisplayedEvents.size(); i++) {

				PhoneEvent event = mDisplayedEvents.get(i);
				sectionName = android.text.format.DateFormat.format(
						SECTION_DATE_FORMAT, event.datetime).toString();
				// Section ids follow the order of first appearance. A month that shows up again
				// later in the list reuses its earlier id instead of opening a new section.
				int sectionId = sectionNames.indexOf(sectionName);
				if (sectionId == -1) {
					sectionId = sectionNames.size();
					sectionNames.add(sectionName);
					mPositionsBySection.put(sectionId, i);
				}

				/* map the event time to its section */
				this.mSectionsByEvenTimes.put(event.datetime, sectionId);
			}
		}
		mSections = sectionNames.toArray(new String[sectionNames.size()]);
	}

	/**
	 * Replaces the data, drops any filter, rebuilds sections and refreshes the list.
	 */
	public void setData(List<PhoneEvent> eventlist) {
		synchronized (mLock) {
			/* reset filter */
			this.mOriginalEvents = null;

			this.mDisplayedEvents = new ArrayList<PhoneEvent>(eventlist);
		}
		this.initSectionData();
		// An empty list invalidates the adapter so the list view can treat the data as gone; a
		// non-empty list only triggers a redraw.
		if (mDisplayedEvents.size() > 0) {
			this.notifyDataSetChanged();
		} else {
			this.notifyDataSetInvalidated();
		}

	}

	/**
	 * more detail info (sub layout)
	 */
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has exactly one child, so the child object is the event itself.
		synchronized (mLock) {
			return mDisplayedEvents.get(groupPosition);
		}
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	/**
	 * 
	 * Shows the details of the event at the given group position, taken from
	 * the event list. The contact's thumbnail is taken from the local cache
	 * or loaded asynchronously.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final ChildViewHolder holder;

		// A new row is inflated once and its views are cached in a holder on the tag; a recycled
		// row reuses that holder.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.log_row_child, null);

			holder = new ChildViewHolder();
			holder.contactImage = (ImageView) convertView
					.findViewById(R.id.contact_photo);
			holder.phone = (TextView) convertView
					.findViewById(R.id.phone_number);
			holder.actualAmount = (TextView) convertView
					.findViewById(R.id.actual_amount);
			holder.actualTitle = (TextView) convertView
					.findViewById(R.id.actual_title);
			holder.billedAmount = (TextView) convertView
					.findViewById(R.id.billed_amount);
			holder.billedTitle = (TextView) convertView
					.findViewById(R.id.billed_title);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		PhoneEvent phoneEvent;
		synchronized (mLock) {
			phoneEvent = mDisplayedEvents.get(groupPosition);
		}

		// Any event that is not a CallEvent is cast to SmsEvent.
		if (phoneEvent instanceof CallEvent) {
			CallEvent event = (CallEvent) phoneEvent;
			holder.actualTitle.setText(R.string.event_log_call_time);
			holder.billedTitle.setText(R.string.event_log_billed_time);

			// formatElapsedTime takes seconds, so a duration of 125 shows as 02:05.
			holder.actualAmount.setText(DateUtils
					.formatElapsedTime(event.duration));

			switch (event.action) {
			case INCOMING_CALL:
				// Incoming minutes show a billed time only when the setting to bill incoming
				// minutes is on.
				if (Settings.billIncomingMinutes(mContext)) {
					holder.billedAmount.setText(DateUtils
							.formatElapsedTime(event.getBilledDuration()));
				} else {
					holder.billedAmount.setText("-");
				}
				break;

			case OUTGOING_CALL:
				holder.billedAmount.setText(DateUtils
						.formatElapsedTime(event.getBilledDuration()));
				break;

			// Failed and missed calls never show a billed time.
			case FAILED_CALL:
			case MISSED_CALL:
				holder.billedAmount.setText("-");
				break;
			default:
				break;

			}
		} else {
			SmsEvent event = (SmsEvent) phoneEvent;
			holder.actualTitle.setText(R.string.event_log_message_length);
			holder.billedTitle.setText(R.string.event_log_billed_messages);
			holder.actualAmount.setText(String.valueOf(event.characters));

			// Outgoing messages always show a billed count; incoming ones only when the setting to
			// bill them is on.
			if (event.action == SmsEvent.SmsAction.OUTGOING_SMS
					|| Settings.bilIncomingMessages(mContext)) {
				holder.billedAmount.setText(String.valueOf(event
						.getBilledMessages()));
			} else {
				holder.billedAmount.setText("-");
			}

		}

		/* get contact's thumbnail */

		holder.phone.setText(phoneEvent.number);
		// A final copy, so the background task and the click listeners can capture it.
		final String phone = phoneEvent.number;

		//
		// if there is a unknown person, use this. otherwise, replace with
		// details image if available..
		//
		final ImageView contactImg = holder.contactImage;

		contactImg.setFocusable(true);
		contactImg.setClickable(true);

		Bitmap image;
		synchronized (mTmpData) {
			image = (Bitmap) mTmpData.get(phone + "img");
		}
		if (image != null) {
			contactImg.setImageBitmap(image);
		} else {

			/* add unknown default picture */

			contactImg
					.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
							.decodeResource(mContext.getResources(),
									R.drawable.ic_contact_picture_unknown,
									null), NitroUtils.scaleDIPtoPixel(density,
							45), NitroUtils.scaleDIPtoPixel(density, 45), false));

			// The default picture stays until this task has fetched the contact picture, scaled it
			// to the same 45dip square, cached it and posted it back.
			mDBThread.submit(new Runnable() {
				public void run() {

					final Bitmap contactBitmap = Bitmap.createScaledBitmap(
							ContactsWrapper.getContactBitmap(phone, mContext),
							NitroUtils.scaleDIPtoPixel(density, 45),
							NitroUtils.scaleDIPtoPixel(density, 45), false);
					synchronized (mTmpData) {
						mTmpData.put(phone + "img", contactBitmap);
					}
					// The view is updated through post because views may only be changed on the UI
					// thread. The check inside compares against the number this row displays at
					// that moment.
					contactImg.post(new Runnable() {
						public void run() {
							// A row recycled for another number meanwhile keeps its own picture.
							if (phone.equals(holder.phone.getText().toString())) {
								contactImg.setImageBitmap(contactBitmap);
							}
						}
					});

				}

			});
		}

		// A tel URI, used when no contact exists so the user can create one for this number.
		final Uri createUri = Uri.fromParts("tel", phone, null);

		/* check for eclair specific actions */
		try {
			// When this call raises VerifyError, the catch below sets a plain intent fallback
			// instead.
			EclairContactsWrapper.checkAvailable();
			// A number that matches a contact opens its quick-contact card; otherwise the
			// show-or-create screen opens with the tel URI.
			contactImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri contactUri = EclairContactsWrapper.getContactUri(
							phone, mContext);
					if (contactUri != null) {
						EclairContactsWrapper.showQuickContact(v, contactUri,
								mContext);
					} else {
						EclairContactsWrapper.showOrCreateContact(mContext,
								createUri);
					}
				}
			});

		} catch (VerifyError e) {

			/* fallback if the eclair contacts API is not available */

			contactImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Asks the contacts app to show the contact for the number or offer to create
					// one.
					Intent intent = new Intent(
							"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
							createUri);
					mContext.startActivity(intent);
				}
			});
		}

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		/*
		 * exist only one entry but we need a sublayout object for loading the
		 * log details into
		 */
		return 1;
	}

	public Object getGroup(int groupPosition) {
		synchronized (mLock) {
			return mDisplayedEvents.get(groupPosition);
		}
	}

	/**
	 * The group count is the length of the displayed list, so it follows the current filter.
	 */
	public int getGroupCount() {
		synchronized (mLock) {
			return mDisplayedEvents.size();
		}
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * 
	 * Adds contact name to view. The name is taken from the local temporary
	 * cache. If this cache has no entry yet, it fetches the name from the
	 * contentprovider asynchronously, adds it to the cache and then shows it
	 * 
	 */

	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {

		final GroupViewHolder holder;

		// Same holder pattern as getChildView.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.log_row, null);
			holder = new GroupViewHolder();
			holder.eventIcon = (ImageView) convertView
					.findViewById(R.id.typeIcon);
			holder.actionIcon = (ImageView) convertView
					.findViewById(R.id.actionIcon);
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.date = (TextView) convertView.findViewById(R.id.datetime);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		PhoneEvent phoneEvent;
		synchronized (mLock) {
			phoneEvent = mDisplayedEvents.get(groupPosition);
		}

		if (phoneEvent instanceof CallEvent) {
			CallEvent event = (CallEvent) phoneEvent;
			holder.eventIcon.setImageResource(R.drawable.ic_call_large);

			/* set correct call icon */
			switch (event.action) {

			case INCOMING_CALL:
				holder.actionIcon.setImageResource(R.drawable.ic_event_incoming);
				break;

			case OUTGOING_CALL:
				holder.actionIcon.setImageResource(R.drawable.ic_event_outgoing);
				break;

			case FAILED_CALL:
				holder.actionIcon.setImageResource(R.drawable.ic_event_failed);
				break;

			case MISSED_CALL:
				holder.actionIcon.setImageResource(R.drawable.ic_event_missed);
				break;
			default:
				break;
			}
		} else {
			SmsEvent event = (SmsEvent) phoneEvent;
			holder.eventIcon.setImageResource(R.drawable.ic_sms_large);
			switch (event.action) {
			case INCOMING_SMS:
				holder.actionIcon.setImageResource(R.drawable.ic_event_incoming);
				break;
			case OUTGOING_SMS:
				holder.actionIcon.setImageResource(R.drawable.ic_event_outgoing);
				break;
			default:
				break;
			}
		}

		// Date and time use the user's locale formats, read once in the constructor.
		Date date = phoneEvent.datetime;
		holder.date.setText(dateFormatter.format(date) + " "
				+ timeFormatter.format(date));

		final String phone = phoneEvent.number;
		// Records the number bound to this row so the background callback can tell whether the row
		// was recycled.
		holder.number = phone;

		String contactName;
		synchronized (mTmpData) {
			contactName = (String) mTmpData.get(phone);
		}

		if (contactName != null) {
			holder.header.setText(contactName);
		} else {
			// try asynchronous
			holder.header.setText(phone);
			mDBThread.submit(new Runnable() {
				public void run() {
					// Runs on the background thread. A null result leaves the header as the
					// number; the cache still gets an entry either way.
					final String nameAndPhoneType = addContactToTmpData(phone);
					if (nameAndPhoneType != null) {
						holder.header.post(new Runnable() {
							public void run() {
								// A row recycled for another number meanwhile keeps its own header.
								if (phone.equals(holder.number)) {
									holder.header.setText(nameAndPhoneType);
								}
							}
						});
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Returns the contact's name and the phone type, if available
	 * 
	 * @param phone
	 * @return
	 */
	private String addContactToTmpData(String phone) {

		// An empty number fails the first test and is not "-1", so it gets the same label as "-2".
		String nameAndPhoneType = null;

		if (phone.length() != 0 && !phone.equals("-1") && !phone.equals("-2")) {

			// normal number ...

			HashMap<String, String> contactData = ContactsWrapper
					.getContactDetails(phone, mContext);

			if (contactData != null) {

				nameAndPhoneType = contactData.get("name") + " "
						+ contactData.get("type");

			}
		} else {

			// -1 and -2 numbers
			if (phone.equals("-1")) {
				nameAndPhoneType = mContext
						.getString(R.string.pref_excludelist_unknown);
			} else {
				nameAndPhoneType = mContext
						.getString(R.string.pref_manual_corr_numlabel);

			}

		}

		// When no name is found, the number itself is cached, so later lookups hit the cache and
		// do not query contacts again. The method still returns null, so callers keep the plain
		// number.
		synchronized (mTmpData) {
			mTmpData.put(phone, (nameAndPhoneType != null) ? nameAndPhoneType
					: phone);
		}

		return nameAndPhoneType;
	}

	/**
	 * Ids are positions, and positions shift after filtering or setData.
	 */
	public boolean hasStableIds() {
		// No we dont
		return false;
	}

	/**
	 * The detail row is not selectable as a list item; its picture has its own click listener.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public int getPositionForSection(int section) {
		// A section with no entry maps to position 0.
		Integer position = mPositionsBySection.get(section);
		return (position != null) ? position : 0;
	}

	public int getSectionForPosition(int position) {
		synchronized (mLock) {
			// Finds the section through the event's timestamp in the table built by
			// initSectionData.
			return this.mSectionsByEvenTimes.get(this.mDisplayedEvents
					.get(position).datetime);
		}
	}

	public Object[] getSections() {
		return mSections;
	}

	public Filter getFilter() {
		// Created lazily, and the same filter instance is returned every time.
		if (mFilter == null) {
			mFilter = new EventFilter();
		}
		return mFilter;
	}

	private class EventFilter extends Filter {

		/**
		 * Filter runs this on a worker thread, so a contact lookup for an uncached number happens
		 * here, synchronously.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Initiate our results object
			FilterResults results = new FilterResults();

			// The unfiltered list is captured on the first filter run and reused until setData
			// clears it. This run keeps the list it started with, even if setData clears it.
			final List<PhoneEvent> originals;
			synchronized (mLock) {
				if (mOriginalEvents == null) {
					mOriginalEvents = new ArrayList<PhoneEvent>(
							mDisplayedEvents);
				}
				originals = mOriginalEvents;
			}

			// An empty or null prefix yields a copy of the full unfiltered list.
			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					ArrayList<PhoneEvent> list = new ArrayList<PhoneEvent>(
							originals);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Only the prefix is lowercased for the number check; the number is compared as
				// stored.
				String prefixString = prefix.toString().toLowerCase();

				final List<PhoneEvent> values = originals;
				final int count = values.size();

				final ArrayList<PhoneEvent> newValues = new ArrayList<PhoneEvent>(
						count);

				for (int i = 0; i < count; i++) {
					final PhoneEvent value = values.get(i);
					String nameAndPhoneType;
					synchronized (mTmpData) {
						nameAndPhoneType = (String) mTmpData.get(value.number);
					}
					if (nameAndPhoneType == null) {
						nameAndPhoneType = addContactToTmpData(value.number);
					}
					// && binds tighter than ||, so an event matches when its name-and-type starts
					// with the prefix or its number does. For example, "jo" matches "John Mobile".
					if (nameAndPhoneType != null
							&& nameAndPhoneType.toLowerCase().startsWith(
									prefixString)
							|| value.number.startsWith(prefixString)) {
						newValues.add(value);
					} else if (nameAndPhoneType != null) {
						// check each word of the name

						final String[] words = nameAndPhoneType.toLowerCase()
								.split(" ");
						final int wordCount = words.length;

						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();

			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Filter calls this on the UI thread.
			synchronized (mLock) {
				// setData during this run reset the filter, so results from the old list are
				// dropped.
				if (mOriginalEvents == null) {
					return;
				}
				// The result list becomes the displayed list; mOriginalEvents still holds the full
				// list for later prefixes.
				mDisplayedEvents = (List<PhoneEvent>) results.values;
			}

			// recalculate sections
			initSectionData();

			// Positions have changed, so sections must be rebuilt before the redraw that follows.
			notifyDataSetChanged();
		}

	}

	/**
	 * Views of a group row, looked up once when the row is inflated.
	 */
	static class GroupViewHolder {
		ImageView eventIcon;
		ImageView actionIcon;
		TextView header;
		TextView date;
		/**
		 * Number last bound to this row, checked by the name callback in getGroupView.
		 */
		String number;
	}

	/**
	 * Views of a detail row, looked up once when the row is inflated.
	 */
	static class ChildViewHolder {
		ImageView contactImage;
		TextView phone;
		TextView actualTitle;
		TextView actualAmount;
		TextView billedTitle;
		TextView billedAmount;
	}
}
