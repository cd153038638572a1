/*
 * Mirrors the phone's call log and SMS inbox and sent folders into local tables, and also adds
 * manual corrections, writes and reads pipe-separated backups, and writes a semicolon-separated
 * export. syncData picks a full import when both tables are empty, or else an incremental pass
 * that first reloads latestCallEvent and latestSMSEvent from the tables and then asks the
 * providers only for newer rows. Every provider row goes through insertCall or insertSMS, where a
 * DuplicateCheckMode chooses a lookup by native ID and time, a lookup by original number and time,
 * or no lookup at all. Batched NO_CHECK inserts share the transactBuffer counter, so a batched run
 * has to end with flushTransactionBufferIfNeeded, which commits the last partial batch.
 */
package nitro.phonestats.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Date;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.Settings;

/**
 * Copies call-log and SMS inbox/sent entries into the app's own "callevents" and "smsevents"
 * tables. After the first import, the newest stored time in each table (manual corrections aside)
 * is the lower bound for the next read.
 */
public class DatabaseSyncer {
	/**
	 * Size of one batch: inserts made with transaction set to true are committed every 250 rows.
	 */
	private static final int TRANSACTION_BUFFER = 250;
	private Context ctx;
	/**
	 * These labels are what the "type" column holds; exportEvents tells calls from SMS by the
	 * "Call" suffix, and restore tests a row's direction against INCOMING_SMS.
	 */
	private static final String INCOMING_CALL = "Incoming Call";
	private static final String OUTGOING_CALL = "Outgoing Call";
	private static final String MISSED_CALL = "Missed Call";
	private static final String FAILED_CALL = "Failed Call";
	private static final String OUTGOING_SMS = "Outgoing SMS";
	private static final String INCOMING_SMS = "Incoming SMS";

	/**
	 * Epoch-millisecond lower bound put into the call-log selection "date>"; 0 makes the query
	 * return every call.
	 */
	private long latestCallEvent = 0;

	/**
	 * A single bound used by both the inbox query and the sent query.
	 */
	private long latestSMSEvent = 0;
	private boolean lock;
	/**
	 * Running count of batched inserts, set back to 0 by flushTransactionBufferIfNeeded. A batch
	 * begins at each multiple of TRANSACTION_BUFFER and commits when the next multiple is reached.
	 */
	private int transactBuffer;

	public DatabaseSyncer(final Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * In incremental mode it returns the number of rows inserted; after a full import it returns
	 * -1. Debug builds first run syncMMS, which only logs rows and stores nothing.
	 */
	public int syncData() {
		int newEntries = 0;
		if (NitroUtils.isDebug()) {
			syncMMS(true, true, true);
		}
		if (needsFullSync()) {
			// Both bounds are reset so that the provider selections become "date>0" and every row
			// is read.
			latestCallEvent = 0;
			latestSMSEvent = 0;
			// A full import skips duplicate checks and inserts in 250-row transactions, since the
			// tables were just found empty.
			newEntries+=syncCalls(true, true);
			newEntries+=syncIncomingSMS(true, true);
			newEntries+=syncOutgoingSMS(true, true);
			// The summed count is thrown away, so callers get -1 for a full import rather than a
			// row count.
			newEntries = -1;
			// Commits the last partial batch. For example, 600 inserts commit at 250 and 500, and
			// the remaining 100 are committed here.
			flushTransactionBufferIfNeeded();
		}
		else {
			// The incremental path takes its bounds from the stored tables and inserts row by row
			// with native-ID checks, with no batching.
			refreshLatestEventTime();
			newEntries+=syncCalls(false, false);
			newEntries+=syncIncomingSMS(false, false);
			newEntries+=syncOutgoingSMS(false, false);
		}
		return newEntries;
	}

	/**
	 * When transactBuffer is a multiple of 250, the insert that reached that multiple already
	 * ended its batch and no new one was begun, so there is nothing to commit.
	 */
	private void flushTransactionBufferIfNeeded() {
		if (transactBuffer % TRANSACTION_BUFFER != 0)
			// Wenn nicht durch alle entries durch ist, dann wurde die
			// transaction trotzdem nicht gestartet
			if (StatManager.getInstance(ctx).getDatabase()
				.inTransaction()) {
				StatManager.getInstance(ctx).getDatabase()
					.setTransactionSuccessful();
				StatManager.getInstance(ctx).getDatabase()
					.endTransaction();
				NitroUtils.log("transaction (flush) Ended: "
					+ transactBuffer);
			}
		// The next batched inserts begin a new transaction at once.
		transactBuffer = 0;
	}

	/**
	 * Public so that callers can reload the bounds themselves; it logs the values before and
	 * after.
	 */
	public void refreshLatestEventTime() {
		NitroUtils.log("latestCallEvent before: " + latestCallEvent);
		NitroUtils.log("latestSMSEvent before: " + latestSMSEvent);
		latestCallEvent = searchLatestCallEvent();
		latestSMSEvent = searchLatestSMSEvent();
		NitroUtils.log("latestCallEvent: " + latestCallEvent);
		NitroUtils.log("latestSMSEvent: " + latestSMSEvent);
	}

	private long searchLatestSMSEvent() {
		// The result becomes the lower bound for the next inbox and sent queries. Manual
		// corrections (number "-2") carry the time they were made, not a phone event's, so they
		// are left out; otherwise they would hide the events that came in before them.
		String query = "SELECT MAX(time) FROM smsevents WHERE number IS NOT ?";
		Cursor c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery(query, new String[] { "-2" });
		try {
			// An aggregate query returns one row even when nothing matches; the else branch covers
			// a cursor that has no rows.
			if (c.moveToFirst())
				return c.getLong(0);
			else
				return 0;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Same query as searchLatestSMSEvent, run on callevents; manual minute corrections use the
	 * number "-2" and are left out for the same reason.
	 */
	private long searchLatestCallEvent() {
		String query = "SELECT MAX(time) FROM callevents WHERE number IS NOT ?";
		Cursor c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery(query, new String[] { "-2" });
		try {
			if (c.moveToFirst())
				return c.getLong(0);
			else
				return 0;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public int syncIncomingSMS(boolean fullSync, boolean transaction) {
		return syncSMS(true, fullSync, transaction);
	}

	public int syncOutgoingSMS(boolean fullSync, boolean transaction) {
		return syncSMS(false, fullSync, transaction);
	}

	/**
	 * Counts every row in both tables and returns true only when the total is zero. Any stored
	 * row, even a manual correction, therefore sends syncData down the incremental path.
	 */
	public boolean needsFullSync() {
		int count = 0;
		Cursor c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery("SELECT * FROM callevents", null);
		if (c != null) {
			count = c.getCount();
		}
		c.close();
		c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery("SELECT * FROM smsevents", null);
		if (c != null) {
			count += c.getCount();
		}
		c.close();
		return (count == 0);
	}

	private int syncSMS(boolean incoming, boolean fullSync, boolean transaction) {
		int newEntries = 0;
		// incoming selects the inbox and otherwise the sent folder; the draft, outbox, failed and
		// queued URIs are never queried.
		Uri allSMS = Uri.parse(incoming ? SMS_URI_INBOX : SMS_URI_SENT);
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = null;

		// fullSync should set this to 0
		c = resolver.query(allSMS, null, "date>" + latestSMSEvent, null, null);
		if (c != null) {
			int adressColumn = c.getColumnIndex(SMSATTRIBUTES_SENDERNO);
			int dateColumn = c.getColumnIndex(SMSATTRIBUTES_DATE);
			int idCol = c.getColumnIndex(SMSATTRIBUTES_ID);
			int bodyColumn = c.getColumnIndex(SMSATTRIBUTES_BODY);
			NitroUtils.log("rowcount SMS native incoming=" + incoming + ": "
					+ c.getCount());
			if (c.moveToFirst()) {

				do {
					String number = c.getString(adressColumn);
					Date date = new Date(c.getLong(dateColumn));
					String id = c.getString(idCol);
					// Only the character count of the body is kept, stored in the "length" column.
					int length = c.getString(bodyColumn).length();
					// A full sync inserts in batches with no lookup, while an incremental sync
					// checks for an existing "m"+id row with the same time.
					if (insertSMS(number, null, date.getTime(), id, length, incoming, 
							fullSync, transaction,
							fullSync? DuplicateCheckMode.NO_CHECK:DuplicateCheckMode.ID_CHECK))
						newEntries++;
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		}
		return newEntries;
	}

	/**
	 * Returns true only when a row was written. A passed numberOriginal, as in a restore, is what
	 * the date/number lookup compares and what the checked insert stores in that column.
	 */
	private boolean insertSMS(String number, String numberOriginal, long time,
			String id, int length, boolean incoming, boolean noIDCheck, 
			boolean transaction, DuplicateCheckMode checkMode) {
		// With a null id no lookup runs and the row is inserted unchecked.
		if (checkMode == DuplicateCheckMode.ID_CHECK) {
			Cursor c = null;
			if (id != null)
				try {
					c = StatManager
							.getInstance(ctx)
							.getDatabase()
							.query("smsevents",
									null,
									"nativeID=? AND time=?",
									new String[] { "m" + id,
											String.valueOf(time) }, null, null,
									null);
				}

				finally {
					// Returning from the finally block, after closing the cursor, rejects the
					// insert whenever a matching row exists.
					if (c != null && c.getCount() > 0) {
						c.close();
						return false;
					}
					if (c != null)
						c.close();
				}
		}
		else if (checkMode == DuplicateCheckMode.DATE_NUMBER_CHECK) {
			// Used by restore: restored rows carry no native ID, so a match on the original number
			// plus the time stands for "already stored".
			Cursor c = null;
			try {
				c = StatManager
						.getInstance(ctx)
						.getDatabase()
						.query("smsevents",
								null,
								"numberOriginal=? AND time=?",
								new String[] { numberOriginal,
										String.valueOf(time) }, null, null,
								null);
			}

			finally {
				if (c != null && c.getCount() > 0) {
					NitroUtils.log("ALREADYIN  id: " + id + " " + number);
					c.close();
					return false;
				}
				if (c != null)
					c.close();
			}
		}

		ContentValues values = null;
		// Checked inserts store a cleaned-up number plus the raw one. The NO_CHECK path below
		// stores the raw number in both columns.
		if (checkMode == DuplicateCheckMode.ID_CHECK || checkMode == DuplicateCheckMode.DATE_NUMBER_CHECK) {
			values = new ContentValues();
			values.put("type",
					incoming ? INCOMING_SMS : OUTGOING_SMS);
			values.put("time", time);
			values.put("length", length);
			// The number is normalized through cleanupNumber using the country-code settings,
			// while numberOriginal keeps the raw value for later date/number checks.
			values.put("number", StatsUtils.cleanupNumber(number, Settings.useCountryCodeCorrection(ctx), Settings.getCountryCode(ctx)));
			values.put("numberOriginal", (numberOriginal != null) ? numberOriginal : number);
			// The "m" prefix keeps SMS native IDs apart from call IDs, which use "c".
			if (id != null)
				values.put("nativeID", "m" + id);
			StatManager.getInstance(ctx).getDatabase()
					.insert("smsevents", null, values);
			NitroUtils.log("insert SMS event: " + incoming + " :" + number
					+ " " + (id == null ? "null" : id));
			return true;
		} else if (checkMode == DuplicateCheckMode.NO_CHECK) {
			values = new ContentValues();
			values.put("type",
					incoming ? INCOMING_SMS : OUTGOING_SMS);
			values.put("time", time);
			values.put("length", length);
			values.put("number", number);
			values.put("numberOriginal", number);
			values.put("nativeID", "m" + id);
			// Without a transaction the row is written at once, as an insert on its own.
			if (!transaction)
				StatManager.getInstance(ctx).getDatabase()
						.insert("smsevents", null, values);
			else {
				// A batch is opened whenever the counter sits on a multiple of 250, e.g. at 0, 250
				// and 500.
				if (transactBuffer % TRANSACTION_BUFFER == 0)
					StatManager.getInstance(ctx).getDatabase()
							.beginTransaction();
				StatManager.getInstance(ctx).getDatabase()
						.insert("smsevents", null, values);
				transactBuffer++;
				// The 250th insert of a batch brings the counter to 250 and commits; the next
				// insert opens a new batch.
				if (transactBuffer % TRANSACTION_BUFFER == 0) {
					StatManager.getInstance(ctx).getDatabase()
							.setTransactionSuccessful();
					StatManager.getInstance(ctx).getDatabase().endTransaction();
					NitroUtils.log("transaction Ended: " + transactBuffer);
				}
			}
			NitroUtils.log("insert SMS event: " + incoming + " :" + number + " "
					+ id);
			return true;
		}
		
		// Reached only when checkMode is none of the three modes, e.g. null; nothing is written.
		return false;
	}
	
	/**
	 * Works like insertSMS on the callevents table, using the "c" prefix for native IDs and the
	 * call duration in seconds as length.
	 */
	private boolean insertCall(String callType, String id, long time, String number, String numberOriginal, int duration, boolean noIDCheck, boolean transaction, DuplicateCheckMode checkMode) {
		if (checkMode == DuplicateCheckMode.ID_CHECK) {
			Cursor c = null;
			if (id != null)
				try {
					c = StatManager
							.getInstance(ctx)
							.getDatabase()
							.query("callevents",
									null,
									"nativeID=? AND time=?",
									new String[] { "c" + id,
											String.valueOf(time) }, null, null,
									null);
				}

				finally {
					if (c != null && c.getCount() > 0) {
						c.close();
						return false;
					}
					if (c != null)
						c.close();
				}
		}
		else if (checkMode == DuplicateCheckMode.DATE_NUMBER_CHECK) {
			Cursor c = null;
			try {
				c = StatManager
						.getInstance(ctx)
						.getDatabase()
						.query("callevents",
								null,
								"numberOriginal=? AND time=?",
								new String[] { numberOriginal,
										String.valueOf(time) }, null, null,
								null);
			}

			finally {
				if (c != null && c.getCount() > 0) {
					c.close();
					return false;
				}
				if (c != null)
					c.close();
			}
		}

		ContentValues values = null;
		if (checkMode == DuplicateCheckMode.ID_CHECK || checkMode == DuplicateCheckMode.DATE_NUMBER_CHECK) {
			values = new ContentValues();
			values.put("type", callType);
			values.put("time", time);
			values.put("length", duration);
			values.put("number", StatsUtils.cleanupNumber(number, Settings.useCountryCodeCorrection(ctx), Settings.getCountryCode(ctx)));
			// The raw number goes in first and is replaced by numberOriginal when one is passed,
			// as during a restore.
			values.put("numberOriginal", number);
			if (numberOriginal != null)
				values.put("numberOriginal", numberOriginal);
			if (id != null)
				values.put("nativeID", "c" + id);
			StatManager.getInstance(ctx).getDatabase()
					.insert("callevents", null, values);
			NitroUtils.log("insert call event -> id: "
					+ (id == null ? "null" : id) + " " + callType + ", time: "
					+ time);
			return true;
		}
		else if (checkMode == DuplicateCheckMode.NO_CHECK) {
			values = new ContentValues();
			values.put("type", callType);
			values.put("time", time);
			values.put("length", duration);
			values.put("number", number);
			values.put("numberOriginal", number);
			values.put("nativeID", "c" + id);
			if (!transaction)
				StatManager.getInstance(ctx).getDatabase()
						.insert("callevents", null, values);
			else {
				if (transactBuffer % TRANSACTION_BUFFER == 0)
					StatManager.getInstance(ctx).getDatabase()
							.beginTransaction();

				StatManager.getInstance(ctx).getDatabase()
						.insert("callevents", null, values);
				transactBuffer++;
				if (transactBuffer % TRANSACTION_BUFFER == 0) {
					// The commit runs only while a transaction is open, so a counter that lands on
					// a multiple with no open batch commits nothing.
					if (StatManager.getInstance(ctx).getDatabase()
							.inTransaction()) {
						StatManager.getInstance(ctx).getDatabase()
								.setTransactionSuccessful();
						StatManager.getInstance(ctx).getDatabase()
								.endTransaction();
						NitroUtils.log("transaction Ended: " + transactBuffer);
					}
				}
			}
			NitroUtils.log("insert call event -> id: " + id + " " + callType);
			return true;
		}
		return false;
	}

	/**
	 * Reads call-log rows newer than latestCallEvent and returns how many were inserted; fullSync
	 * picks both NO_CHECK and batching.
	 */
	public int syncCalls(boolean fullSync, boolean transaction) {
		int newEntries = 0;
		Uri allCalls = Uri.parse("content://call_log/calls");
		String[] projection = new String[] { android.provider.BaseColumns._ID,
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.DATE,
				android.provider.CallLog.Calls.DURATION,
				android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.TYPE, };
		String selection = android.provider.CallLog.Calls.DATE + ">"
				+ latestCallEvent;
		Cursor cCalls = ctx.getContentResolver().query(allCalls, projection,
				selection, null, null);

		if (cCalls != null) {
			int durationCol = cCalls
					.getColumnIndex(CallLog.Calls.DURATION);
			int idCol = cCalls.getColumnIndex(android.provider.BaseColumns._ID);
			int numberCol = cCalls.getColumnIndex(CallLog.Calls.NUMBER);
			int dateCol = cCalls.getColumnIndex(CallLog.Calls.DATE);
			int typeCol = cCalls.getColumnIndex(CallLog.Calls.TYPE);
			NitroUtils.log("rowcount calls native " + cCalls.getCount());
			if (cCalls.moveToFirst()) {
				do {
					// The duration is read as a long and narrowed to int seconds.
					Integer duration = (int) cCalls.getLong(durationCol);
					String id = cCalls.getString(idCol);
					String number = cCalls.getString(numberCol);
					Date date = new Date(cCalls.getLong(dateCol));
					// The type column is read as text and parsed; the resulting int picks the
					// stored label.
					int callTypeInt = Integer.parseInt(cCalls
							.getString(typeCol));
					String callType = getCallType(duration, callTypeInt);
					if (insertCall(callType, id, date.getTime(), number, null, duration, fullSync, transaction, 
									fullSync? DuplicateCheckMode.NO_CHECK:DuplicateCheckMode.ID_CHECK))
						newEntries++;
				} while (cCalls.moveToNext());
			}
			if (cCalls != null)
				cCalls.close();
		}
		return newEntries;
	}

	/**
	 * Outgoing calls of zero duration become "Failed Call": duration 0 gives FAILED_CALL, 45 gives
	 * OUTGOING_CALL. Any type other than incoming, outgoing or missed yields an empty label, and
	 * the call is still inserted with it.
	 */
	private String getCallType(int duration, int callTypeInt) {
		String callType = "";
		switch (callTypeInt) {
		case CallLog.Calls.INCOMING_TYPE:
			callType = INCOMING_CALL;
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			if (duration == 0)
				callType = FAILED_CALL;
			else
				callType = OUTGOING_CALL;
			break;
		case CallLog.Calls.MISSED_TYPE:
			callType = MISSED_CALL;
			break;
		}
		return callType;
	}

	/**
	 * Logs every column name and each MMS row's id, date and m_type, counting rows without storing
	 * any; the parameters are not read.
	 */
	private int syncMMS(boolean incoming, boolean fullSync, boolean transaction) {
		int newEntries = 0;
		Uri allMMS = Uri.parse("content://mms/");

		Cursor c = ctx.getContentResolver()
			.query(allMMS, null, null, null, null);
		if (c != null) {
			int dateColumn = c.getColumnIndex("date");
			int idCol = c.getColumnIndex("_id");
			int typeCol = c.getColumnIndex("m_type");
			c.getColumnCount();
			for (String name : c.getColumnNames())
				NitroUtils.log(name);
			NitroUtils.log("rowcount MMS: " + c.getCount());
			if (c.moveToFirst()) {

				do {
					Date date = new Date(c.getLong(dateColumn));
					String id = c.getString(idCol);
					int direction = c.getInt(typeCol);
					NitroUtils.log("mms: " + id + " " + date + " direction: "
							+ direction);
					newEntries++;
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		}
		return newEntries;
	}

	/**
	 * Adds one outgoing call at the current time with number "-2" and length addMinutes*60
	 * seconds, e.g. 5 gives 300. It is inserted directly, with no transaction.
	 */
	public void correctMinutes(int addMinutes) {
		insertCall(OUTGOING_CALL, null, new Date().getTime(), "-2", "-2", addMinutes*60, false, false, DuplicateCheckMode.NO_CHECK);
	}

	/**
	 * Adds addSMS outgoing rows of length 1 that share one timestamp. They go in 250-row batches,
	 * and the flush commits the remainder, e.g. 3 rows are committed by the flush alone.
	 */
	public void correctSMS(int addSMS) {
		long time = new Date().getTime();
		for (int i = 0; i < addSMS; i++) {
			insertSMS("-2", "-2", time, null, 1, false, false, true, DuplicateCheckMode.NO_CHECK);
		}
		flushTransactionBufferIfNeeded();
	}

	public static final String SMS_URI_ALL = "content://sms/";
	public static final String SMS_URI_INBOX = "content://sms/inbox";
	public static final String SMS_URI_SENT = "content://sms/sent";
	public static final String SMS_URI_DRAFT = "content://sms/draft";
	public static final String SMS_URI_OUTBOX = "content://sms/outbox";
	public static final String SMS_URI_FAILED = "content://sms/failed";
	public static final String SMS_URI_QUEUED = "content://sms/queued";
	static final String SMSATTRIBUTES_ID = "_id";
	static final String SMSATTRIBUTES_THREADID = "thread_id";
	static final String SMSATTRIBUTES_SENDERNO = "address";
	static final String SMSATTRIBUTES_PERSON = "person";
	static final String SMSATTRIBUTES_DATE = "date";
	static final String SMSATTRIBUTES_PROTOCOL = "protocol"; // not used at the moment
	static final String SMSATTRIBUTES_READ = "read"; // 0 if unread, 1 if read
	static final String SMSATTRIBUTES_STATUS = "status"; // -1 if received, other if sent
	static final String SMSATTRIBUTES_TYPE = "type"; // 1 incoming, 2 sent etc
	static final String SMSATTRIBUTES_REPLY = "reply_path_present";
	static final String SMSATTRIBUTES_SUBJECT = "subject";
	static final String SMSATTRIBUTES_BODY = "body";
	static final String SMSATTRIBUTES_SERVICECENTER = "service_center";
	static final String SMSATTRIBUTES_LOCKED = "locked";

	static final int SMSATTRIBUTES_INDEX_ID = 0;
	static final int SMSATTRIBUTES_INDEX_THREADID = 1;
	static final int SMSATTRIBUTES_INDEX_ADDRESS = 2;
	static final int SMSATTRIBUTES_INDEX_PERSON = 3;
	static final int SMSATTRIBUTES_INDEX_DATE = 4;
	static final int SMSATTRIBUTES_INDEX_PROTOCOL = 5;
	static final int SMSATTRIBUTES_INDEX_READ = 6;
	static final int SMSATTRIBUTES_INDEX_STATUS = 7;
	static final int SMSATTRIBUTES_INDEX_TYPE = 8;
	static final int SMSATTRIBUTES_INDEX_REPLY = 9;
	static final int SMSATTRIBUTES_INDEX_SUBJECT = 10;
	static final int SMSATTRIBUTES_INDEX_BODY = 11;
	static final int SMSATTRIBUTES_INDEX_SERVICECENTER = 12;
	static final int SMSATTRIBUTES_INDEX_LOCKED = 13;

	/**
	 * NO_CHECK is used for full syncs and corrections, ID_CHECK for incremental syncs, and
	 * DATE_NUMBER_CHECK for restores.
	 */
	public enum DuplicateCheckMode {NO_CHECK, ID_CHECK, DATE_NUMBER_CHECK};


	/**
	 * Written as the first line of every backup; a restore stops at once if the first line
	 * differs.
	 */
	private static final String EXPORT_FILE_VERSION = "v1";

	/**
	 * Dumps every callevents row, including manual corrections, through createContentString.
	 */
	public void backupCallEvents(String filename, String path) {
		Cursor c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery("SELECT * FROM callevents", null);
		StringBuffer content = createContentString(c);
		
		NitroUtils.writeFileExternal(ctx, filename, content.toString(), path);
	}
	
	public void backupSMSEvents(String filename, String path) {
		Cursor c = StatManager.getInstance(ctx).getDatabase()
				.rawQuery("SELECT * FROM smsevents", null);
		StringBuffer content = createContentString(c);
		
		NitroUtils.writeFileExternal(ctx, filename, content.toString(), path);
	}

	/**
	 * After the version line, each row becomes number|numberOriginal|time|type|length, e.g.
	 * "5|5|1000|Missed Call|0". The native ID is not written, which is why a restore matches on
	 * number and time.
	 */
	public StringBuffer createContentString(Cursor c) {
		StringBuffer content = new StringBuffer();
		content.append(EXPORT_FILE_VERSION);
		content.append("\n");
		if (c != null)
			try {
				if (c.moveToFirst()) {
					int numberID = c.getColumnIndex("number");
					int typeID = c.getColumnIndex("type");
					int numberOriginalID = c.getColumnIndex("numberOriginal");
					int timeID = c.getColumnIndex("time");
					int lengthID = c.getColumnIndex("length");
					do {
						content.append(c.getString(numberID));
						content.append("|");
						content.append(c.getString(numberOriginalID));
						content.append("|");
						content.append(c.getString(timeID));
						content.append("|");
						content.append(c.getString(typeID));
						content.append("|");
						content.append(c.getString(lengthID));
						content.append("\n");
					} while (c.moveToNext());
				}
			}
			finally {
				c.close();
			}
		c.close();
		content.trimToSize();
		return content;
	}
	
	public void restoreSMSEvents(String filename, String path) {
		String content = NitroUtils.readFileExternal(ctx, filename, path);
		readContentStringSMS(content);
	}

	public void restoreCallEvents(String filename, String path) {
		String content = NitroUtils.readFileExternal(ctx, filename, path);
		readContentStringCalls(content);
	}

	/**
	 * The split on "\\|" escapes the pipe because String.split takes a regular expression.
	 */
	private void readContentStringSMS(String content) {
		String[] lines = content.split("\n");
		if (!lines[0].equals(EXPORT_FILE_VERSION))
			return;
		for (int i=1; i<lines.length; i++) {
			String[] elements = lines[i].split("\\|");
			String number = elements[0];
			String numberOriginal = elements[1];
			Long time = Long.parseLong(elements[2]);
			String type = elements[3];
			int length = Integer.parseInt(elements[4]);
			// Every row passes the date/number check, so restoring the same file twice adds
			// nothing the second time. A type other than INCOMING_SMS is stored as outgoing.
			insertSMS(number, numberOriginal, time, null, length, type.equals(INCOMING_SMS), true, false, DuplicateCheckMode.DATE_NUMBER_CHECK);
		}
		
	}
	private void readContentStringCalls(String content) {
		String[] lines = content.split("\n");
		if (!lines[0].equals(EXPORT_FILE_VERSION))
			return;
		for (int i=1; i<lines.length; i++) {
			String[] elements = lines[i].split("\\|");
			String number = elements[0];
			String numberOriginal = elements[1];
			Long time = Long.parseLong(elements[2]);
			String type = elements[3];
			int length = Integer.parseInt(elements[4]);
			// The stored type label is passed through unchanged, so a restored call keeps the
			// label it was backed up with.
			insertCall(type, null, time, number, numberOriginal, length, true, false, DuplicateCheckMode.DATE_NUMBER_CHECK);
		}
		
	}
	
	@Deprecated
	public void exportEvents(String filename, String path) {
		// Both tables are merged newest first, and each row becomes number;time;type;length with
		// the time written as a locale date string.
		Cursor c = StatManager
				.getInstance(ctx)
				.getDatabase()
				.rawQuery(
						"SELECT * FROM callevents UNION Select * FROM smsevents ORDER BY time DESC",
						null);
		StringBuffer content = new StringBuffer();
		content.append("number;time;type;length");
		content.append("\n");
		if (c != null)
			try {
				if (c.moveToFirst()) {
					int numberID = c.getColumnIndex("number");
					int typeID = c.getColumnIndex("type");
					int timeID = c.getColumnIndex("time");
					int lengthID = c.getColumnIndex("length");
					do {
						content.append(c.getString(numberID));
						content.append(";");
						content.append(new Date(Long.parseLong(c
								.getString(timeID))).toLocaleString());
						content.append(";");
						String type = c.getString(typeID);
						content.append(type);
						content.append(";");

						// Types ending in "Call" label their length as seconds; all other rows
						// label it as chars.
						content.append((type.endsWith("Call") ? c
								.getString(lengthID) + " seconds" : c
								.getString(lengthID) + " chars"));
						content.append("\n");
					} while (c.moveToNext());
				}
			}

			finally {
				c.close();
			}
		c.close();
		content.trimToSize();
		NitroUtils.writeFileExternal(ctx, filename, content.toString(), path);
	}

}
