/*
 * Keeps hour ranges tied to a weekday, to working days or to the weekend in the excludedtimes
 * table. It loads them back as ExcludedTime objects that test a Calendar against their day and
 * hour. It also moves them to and from a text file. Rows store the day as its enum constant name
 * and are read back through dayStringToExcludeDay, so stored strings must stay equal to the
 * constant names. The export format is a version line followed by one day|start|end line per row,
 * and import adds rows without removing existing ones.
 */
package nitro.phonestats.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;

public class ExcludedTimesManager extends SimpleRowManager {


	/**
	 * Written as the first export line; readContentString imports nothing unless the first line
	 * equals it exactly.
	 */
	private static final String EXPORT_FILE_VERSION = "v1";

	public ExcludedTimesManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Order matters: ordinals index the weekdays string array and are what ordinalToEnum accepts,
	 * so reordering or inserting a constant shifts both.
	 */
	public enum ExcludedDay {
		MONDAY, TUESDAY, WEDNSDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY, WORKINGDAY, WEEKEND;
		/**
		 * ordinal must be 0 to 8. Any other value throws ArrayIndexOutOfBoundsException.
		 */
		public static ExcludedDay ordinalToEnum(int ordinal) {
			
			return ExcludedDay.values()[ordinal];
		}

		public static ExcludedDay dayStringToExcludeDay(String dayString) {

			// Maps a stored day name back to its constant; any other string, including one in
			// different case, yields null, and a null argument throws NullPointerException.
			return dayString.equals("MONDAY") ? MONDAY :
				dayString.equals("TUESDAY") ? TUESDAY :	
					dayString.equals("WEDNSDAY") ? WEDNSDAY :	
						dayString.equals("THURSDAY") ? THURSDAY :	
							dayString.equals("FRIDAY") ? FRIDAY :	
								dayString.equals("SATURDAY") ? SATURDAY :	
								dayString.equals("SUNDAY") ? SUNDAY :	
									dayString.equals("WORKINGDAY") ? WORKINGDAY :
										dayString.equals("WEEKEND") ? WEEKEND : null;
		}

		
		/**
		 * Localized label taken from R.array.weekdays at this constant's ordinal, so that array
		 * needs nine entries in enum order; being an overload, plain toString() still returns the
		 * constant name that createEntry stores.
		 */
		public String toString(Context ctx) {
			return ctx.getResources().getStringArray(R.array.weekdays)[ordinal()];
		}

	}



	/**
	 * One exclusion rule: a day selector plus an inclusive hour range on the 24-hour clock.
	 */
	public static class ExcludedTime {
		public ExcludedDay day;
		public int starttime;
		public int endtime;

		public ExcludedTime(String dayString, int startTime, int endTime) {
			// An unknown day string leaves day null, and matches then accepts every day of the
			// week, since no day clause restricts it.
			this.day = ExcludedDay.dayStringToExcludeDay(dayString);
			this.starttime = startTime;
			this.endtime = endTime;
			
			NitroUtils.log("created ExcludeTime: " + day + " " + startTime + " - " + endTime);
		}
	

		public ExcludedTime(int dayOrdinal, int startTime, int endTime) {
			this.day = ExcludedDay.ordinalToEnum(dayOrdinal);
			this.starttime = startTime;
			this.endtime = endTime;
		}

		public boolean matches(Calendar calendar, int duration) {
			boolean result = false;
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// Each clause restricts only when day equals its constant, so exactly one clause
			// applies: WEEKEND passes only Saturday and Sunday, WORKINGDAY only Monday to Friday,
			// and a single weekday only itself.
			if ((day != ExcludedDay.MONDAY || dayOfWeek == Calendar.MONDAY)
					&& (day != ExcludedDay.TUESDAY || dayOfWeek == Calendar.TUESDAY)
					&& (day != ExcludedDay.WEDNSDAY || dayOfWeek == Calendar.WEDNESDAY)
					&& (day != ExcludedDay.THURSDAY || dayOfWeek == Calendar.THURSDAY)
					&& (day != ExcludedDay.FRIDAY || dayOfWeek == Calendar.FRIDAY)
					&& (day != ExcludedDay.SATURDAY || dayOfWeek == Calendar.SATURDAY)
					&& (day != ExcludedDay.SUNDAY || dayOfWeek == Calendar.SUNDAY)
					&& (day != ExcludedDay.WEEKEND || (dayOfWeek != Calendar.MONDAY
							&& dayOfWeek != Calendar.TUESDAY
							&& dayOfWeek != Calendar.WEDNESDAY
							&& dayOfWeek != Calendar.THURSDAY && dayOfWeek != Calendar.FRIDAY))
					&& (day != ExcludedDay.WORKINGDAY
							|| (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY))) {

				// the day matches, now the time
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				// Both bounds are inclusive on the hour: starttime 9 and endtime 17 match 9:00
				// through 17:59, while a range with starttime greater than endtime matches no
				// hour.
				if ((hourOfDay >= starttime && hourOfDay <= endtime) ) {
					result = true;
				}

			}

			return result;
		}

	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long createEntry(ExcludedDay day, int starttime, int endtime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("day", day.toString());
		initialValues.put("starttime", starttime);
		initialValues.put("endtime", endtime);
		return StatManager.getInstance(ctx).getDatabase().insert("excludedtimes", null, initialValues);
	}

	public long createEntry(ExcludedTime time){
		return createEntry(time.day, time.starttime, time.endtime);
	}


	@Override
	public void clearEntriesCalls(){
		clearEntries("excludedtimes");
	}

	@Override
	public boolean deleteEntryCalls(long rowId) {
		return deleteEntry(rowId, "excludedtimes");
	}


	/**
	 * Every column of every row, in no set order; the caller must close the returned cursor.
	 */
	@Override
	protected Cursor fetchAllEntriesCalls() {

		return StatManager.getInstance(ctx).getDatabase().query("excludedtimes", null, null, null, null,
				null, null);

	}
	
	/**
	 * Primary key column the base class uses for rows of this table.
	 */
	@Override
	protected String getKeyName(){
		return "_id";
	}

	
	/**
	 * Each row becomes a new ExcludedTime, and since that class does not override equals or
	 * hashCode, the set holds one object per row even when two rows are identical.
	 */
	public Set<ExcludedTime> getExcludedTimes() {
		Cursor cursor = fetchAllEntriesCalls();
		Set<ExcludedTime> entries = new HashSet<ExcludedTime>();
		int dayCol = cursor.getColumnIndex("day");
		int starttimeCol = cursor.getColumnIndex("starttime");
		int endtimeCol = cursor.getColumnIndex("endtime");
	
		try {
			if (cursor.moveToFirst()) {
				do {
					String dayString = cursor.getString(dayCol);
					int starttime = cursor.getInt(starttimeCol);
					int endtime = cursor.getInt(endtimeCol);

					entries.add(new ExcludedTime(dayString, starttime, endtime));
				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even if a row fails to convert, so the cursor is never left open.
			cursor.close();
		}

		return entries;
	}


	
	/**
	 * Closes the cursor it is given, so the caller cannot reuse it; values are read as strings,
	 * e.g. a row MONDAY, 8, 12 becomes the line MONDAY|8|12.
	 */
	public StringBuffer createContentString(Cursor c) {

		StringBuffer content = new StringBuffer();
		content.append(EXPORT_FILE_VERSION);
		content.append("\n");


		try {
			if (c != null && c.moveToFirst()) {
				int dayID = c.getColumnIndex("day");
				int starttimeID = c.getColumnIndex("starttime");
				int endtimeID = c.getColumnIndex("endtime");
				do {
					content.append(c.getString(dayID));
					content.append("|");
					content.append(c.getString(starttimeID));
					content.append("|");
					content.append(c.getString(endtimeID));
					content.append("\n");
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}

		content.trimToSize();
		return content;
	}



	/**
	 * When temp is true the file goes to app-private storage and path is not used; otherwise it is
	 * written under path in external storage.
	 */
	public void saveToFile(String filename, boolean temp, String path) {
		Cursor c = fetchAllEntriesCalls();
		StringBuffer content = createContentString(c);

		if (temp)
			NitroUtils.writeFilePrivate(ctx, filename, content.toString());
		else
			NitroUtils.writeFileExternal(ctx, filename, content.toString(), path);
	}

	
	public void readFromFile(String filename, boolean temp, String path) {
			String content;
			
			if (temp){
				content = NitroUtils.readFilePrivate(ctx, filename);
			}
			else {
				content = NitroUtils.readFileExternal(ctx, filename, path);
			}
			readContentString(content);
	}
	
	private void readContentString(String content) {

		String[] lines = content.split("\n");

		// Empty content splits into a single empty line, which fails this check, so nothing is
		// imported.
		if (lines[0].equals(EXPORT_FILE_VERSION)) {
			// test if correct version is first line
			// create an content line for every line in the inputstream, beside
			// the first (version line)
			for (int i = 1; i < lines.length; i++) {
				// split takes a regular expression, so the pipe must be escaped to act as a plain
				// separator.
				String[] elements = lines[i].split("\\|");

				ExcludedTimesManager.ExcludedDay day = ExcludedTimesManager.ExcludedDay.dayStringToExcludeDay(elements[0]);
				int starttime = Integer.parseInt(elements[1]);
				// trim removes a trailing carriage return left by Windows line endings; a line
				// with fewer than three fields or non-numeric hours throws and stops the import,
				// keeping rows already inserted.
				int endtime = Integer.parseInt(elements[2].trim());
				// Inserts without looking for an equal existing row, so importing the same file
				// twice doubles every entry.
				createEntry(day, starttime, endtime);

			}

		}

	}

}
