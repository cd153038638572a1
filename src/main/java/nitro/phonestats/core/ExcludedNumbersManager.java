package nitro.phonestats.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.ExcludeList;
import nitro.phonestats.settings.core.Settings;

/**
 * Keeps excluded numbers for calls in the excludednumbers table and for SMS in the
 * excludednumbersSMS table, each with _id and number columns. Imports and exports them as text in
 * the EXPORT_FILE_VERSION format.
 */
public class ExcludedNumbersManager extends SimpleRowManager

{
	/**
	 * Written as the first line of every export. On import, a file whose first line differs is
	 * ignored, so changing this value makes existing exports unreadable.
	 */
	public static final String EXPORT_FILE_VERSION = "v1";

	/**
	 * Constructor - takes the context used for database and settings access
	 * 
	 */
	public ExcludedNumbersManager(Context ctx) {
		super(ctx);

	}

	/**
	 * Create a new excluded numbers using the number provided. If the number is
	 * successfully created return the new rowId for that entry, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param number
	 *            the number to be used in the excluded numbers list
	 * @return rowId or -1 if failed
	 */
	public long createEntryCalls(String number) {

		return createEntry(number, "excludednumbers");
	}

	public long createEntrySMS(String number) {

		return createEntry(number, "excludednumbersSMS");
	}

	/**
	 * helper method to make tablename flexible
	 * 
	 * @param number
	 * @param tableName
	 * @return
	 */
	private long createEntry(String number, String tableName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("number", number);

		// Returns -1 if the insert fails. The number is stored as given, without cleanup, and
		// duplicates are not checked.
		return StatManager.getInstance(ctx).getDatabase().insert(tableName,
				null, initialValues);
	}

	@Override
	public void clearEntriesCalls() {
		clearEntries("excludednumbers");

	}

	/**
	 * Delete all excluded SMS numbers
	 */
	public void clearEntriesSMS() {
		clearEntries("excludednumbersSMS");

	}

	/**
	 * Delete the excluded numbers with the given rowId
	 * 
	 * @param rowId
	 *            id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntrySMS(long rowId) {
		return deleteEntry(rowId, "excludednumbersSMS");

	}

	/**
	 * Delete the excluded numbers with the given rowId
	 * 
	 * @param rowId
	 *            id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	@Override
	public boolean deleteEntryCalls(long rowId) {
		return deleteEntry(rowId, "excludednumbers");
	}

	/**
	 * Return a Cursor over the list of all excluded numbers in the database
	 * 
	 * @return Cursor over all excluded numbers
	 */
	@Override
	public Cursor fetchAllEntriesCalls() {

		return fetchAllEntries("excludednumbers");
	}

	/**
	 * Return a Cursor over the list of all excluded SMS numbers in the database
	 * 
	 * @return Cursor over all SMS numbers
	 */
	public Cursor fetchAllEntriesSMS() {

		return fetchAllEntries("excludednumbersSMS");
	}

	/**
	 * helper method to make tablenames flexible
	 * 
	 * @param tablename
	 * @return
	 */
	private Cursor fetchAllEntries(String tablename) {

		return StatManager
				.getInstance(ctx)
				.getDatabase()
				.query(tablename,
						new String[] { getKeyName(), "number" },
						null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the excluded number that matches the given
	 * rowId
	 * 
	 * @param rowId
	 *            id of entry to retrieve
	 * @return Cursor positioned to matching entry, if found
	 * @throws SQLException
	 *             if entry could not be found/retrieved
	 */
	public Cursor fetchNumber(long rowId) throws SQLException {
		return fetchNumber(rowId, "excludednumbers");

	}

	/**
	 * Return a Cursor positioned at the given excluded SMS number that matches
	 * the given rowId
	 * 
	 * @param rowId
	 *            id of excluded SMS number to retrieve
	 * @return Cursor positioned to matching SMS number, if found
	 * @throws SQLException
	 *             if excluded SMS number could not be found/retrieved
	 */
	public Cursor fetchNumberSMS(long rowId) throws SQLException {
		return fetchNumber(rowId, "excludednumbersSMS");

	}

	/**
	 * helper method to generalize table name
	 * 
	 * @param rowId
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	private Cursor fetchNumber(long rowId, String tableName) throws SQLException {

		// The selection is built from a long, so it is always a plain number. With no matching row
		// the cursor comes back empty.
		Cursor mCursor =

		StatManager
				.getInstance(ctx)
				.getDatabase()
				.query(true, tableName,
						new String[] { getKeyName(), "number" },
						getKeyName() + "=" + rowId, null, null, null, null,
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Set of all excluded Numbers from the DB
	 * 
	 * @return return a Set containing Strings of all excluded Numbers
	 */
	@Deprecated
	public Set<String> getExcludedNumbersCalls() {
		return getExcludedNumbers("calls");

	}

	/**
	 * Return a Set of all excluded SMS Numbers from the DB
	 * 
	 * @return return a Set containing Strings of all excluded SMS numbers
	 */
	@Deprecated
	public Set<String> getExcludedNumbersSMS(Context ctx) {
		return getExcludedNumbers("sms");

	}

	/**
	 * Return a Set of all excluded Numbers from the DB
	 * 
	 * @return return a Set containing Strings of all excluded Numbers
	 * @throws SQLException
	 */
	public Set<String> getSimpleExcludedNumbersCalls() {
		return getSimpleExcludedNumbers("calls");

	}

	/**
	 * Return a Set of all excluded Numbers from the DB
	 * 
	 * @return return a Set containing Strings of all excluded Numbers without
	 *         any hashes patterns
	 * @throws SQLException
	 */
	public Set<String> getSimpleExcludedNumbersSMS() {
		return getSimpleExcludedNumbers("sms");

	}

	/**
	 * returns a Set of simple excluded numbers
	 * 
	 * @param tableToSearch
	 *            "calls" for the calls list, anything else for the SMS list
	 * @return returns a Set of Strings containing the entries for a specific
	 *         type or an empty Set, if nothing was found.
	 */

	private Set<String> getSimpleExcludedNumbers(String tableToSearch) {

		Cursor c = null;

		// Any value other than "calls" selects the SMS list.
		if (tableToSearch.equals("calls")) {

			c = fetchAllEntriesCalls();

		} else {

			c = fetchAllEntriesSMS();
		}

		Set<String> resultNumbers = new HashSet<String>();

		// get preference about country code correction
		boolean countryCodeCorrection = Settings
				.useCountryCodeCorrection(ctx);
		// get the country code
		int countryCode = Settings.getCountryCode(ctx);

		// The cursor is closed in the finally block even if cleanup throws.
		int colID = c.getColumnIndex("number");
		String number;
		try {
			if (c.moveToFirst()) {
				do {

					number = StatsUtils.cleanupNumber(c.getString(colID),
							countryCodeCorrection, countryCode);
					// Entries containing the pattern symbol are left to getExcludePatterns, so
					// this set holds only plain numbers. They are stored in cleaned-up form, so
					// entries that clean up to the same number collapse into one.
					if (!number.contains(ExcludeList
							.getPatternSymbol(ctx))) {

						// add cleaned-up number
						resultNumbers.add(number);

					}

				} while (c.moveToNext());
			}

		} finally {

			// close cursor
			c.close();
		}

		return resultNumbers;
	}

	/**
	 * returns a Set of <code>Patterns</code> for SMS Regular expressions
	 * 
	 * @return
	 */
	public Set<Pattern> getExcludePatternsSMSRegXp() {
		Set<Pattern> overallResult = new HashSet<Pattern>();

		for (String numberPattern : getExcludePatterns("sms")) {
			overallResult.add(StatsUtils.numberPatternToRegExpPattern(numberPattern, ctx));
		}
		return overallResult;
	}

	/**
	 * returns a Set of <code>Patterns</code> for Calls Regular expressions
	 * 
	 * @return
	 */
	public Set<Pattern> getExcludePatternsCallsRegXp() {
		Set<Pattern> overallResult = new HashSet<Pattern>();

		for (String numberPattern : getExcludePatterns("calls")) {
			overallResult.add(StatsUtils.numberPatternToRegExpPattern(numberPattern, ctx));
		}
		return overallResult;
	}

	/**
	 * returns a Set of number patterns
	 * 
	 * @param filter
	 * @return
	 */
	public Set<String> getExcludePatterns(String filter) {
		Cursor c = null;

		// Any value other than "calls" selects the SMS list.
		if (filter.equals("calls")) {

			c = fetchAllEntriesCalls();

		} else {

			c = fetchAllEntriesSMS();
		}

		Set<String> resultNumbers = new HashSet<String>();

		// get preference about country code correction
		boolean countryCodeCorrection = Settings
				.useCountryCodeCorrection(ctx);
		// get the country code
		int countryCode = Settings.getCountryCode(ctx);

		int colID = c.getColumnIndex("number");
		String number;
		try {
			if (c.moveToFirst()) {
				do {

					number = StatsUtils.cleanupNumber(c.getString(colID),
							countryCodeCorrection, countryCode);
					// The opposite of getSimpleExcludedNumbers: only entries containing the
					// pattern symbol. Between them the two methods split each list.
					if (number.contains(ExcludeList
							.getPatternSymbol(ctx))) {

						// add the pattern
						resultNumbers.add(number);

					}
				} while (c.moveToNext());
			}

		} finally {

			// close cursor
			c.close();
		}
		return resultNumbers;

	}

	/**
	 * Return a Set of all excluded Numbers from the DB
	 * 
	 * @return return a Set containing Strings of all excluded Numbers
	 */

	@Deprecated
	private Set<String> getExcludedNumbers(String tableToSearch) {

		Cursor c = null;

		if (tableToSearch.equals("calls")) {

			c = fetchAllEntriesCalls();

		} else {

			c = fetchAllEntriesSMS();
		}

		Set<String> resultNumbers = new HashSet<String>();

		// get preference about country code correction
		boolean countryCodeCorrection = Settings
				.useCountryCodeCorrection(ctx);
		// get the country code
		int countryCode = Settings.getCountryCode(ctx);

		int colID = c.getColumnIndex("number");
		String number;
		try {
			if (c.moveToFirst()) {
				do {

					number = StatsUtils.cleanupNumber(c.getString(colID),
							countryCodeCorrection, countryCode);
					// Each pattern is replaced by the concrete numbers searchMatchingNumbers
					// returns, one call per pattern entry.
					if (number.contains(ExcludeList
							.getPatternSymbol(ctx))) {
						// navigate thru database to find all Entries that the
						// hash matches
						List<String> foundEntries = StatsUtils.searchMatchingNumbers(
								number, ctx);
						NitroUtils.log("found numbern pattern " + number
								+ " matches.size()" + foundEntries.size()
								+ " results");
						// add these numbers to result-set
						resultNumbers.addAll(foundEntries);
					} else {

						// add cleaned-up number
						resultNumbers.add(number);

					}

				} while (c.moveToNext());
			}

		} finally {

			// close cursor
			c.close();
		}

		return resultNumbers;
	}

	@Override
	protected String getKeyName() {

		return "_id";
	}

	/**
	 * saves the content of the exclude list to a file
	 * 
	 * @param filename
	 */
	public void saveToFileCalls(String filename, boolean privateFile,
			String directory) {

		Cursor c = fetchAllEntriesCalls();
		// createContentString closes this cursor.
		StringBuffer contents = createContentString(c);

		// A private file ignores directory. An external file is written under directory.
		if (privateFile) {
			NitroUtils.writeFilePrivate(ctx, filename, contents.toString());

		} else {
			// write file to SDcard
			NitroUtils.writeFileExternal(ctx, filename, contents.toString(), directory);
		}

	}

	/**
	 * generate string-representation of the numbers in a cursor which are
	 * stored in the database
	 * 
	 * @param c
	 *            A Cursor with active content, which will be iterated thru
	 *            after
	 *            <code>moveToFirst</code> is callen on it. It will be closed at
	 *            the end. the datapackage will be represented as followed:
	 *            	Header String
	 *            each row separated by \n number
	 * @return contents as <code>String</code>
	 */

	public StringBuffer createContentString(Cursor c) {

		// e.g. numbers "123" and "456" give "v1\n123\n456\n". An empty list gives "v1\n", and a
		// null cursor gives only the header.
		StringBuffer contents = new StringBuffer();

		// store header
		contents.append(EXPORT_FILE_VERSION);
		contents.append("\n");

		if (c != null) {

			try {
				if (c.moveToFirst()) {
					// get column-indexes

					int colNumber = c.getColumnIndex("number");

					String number;

					do {

						// A null number is appended as the text "null".
						number = c.getString(colNumber);
						contents.append(number);
						contents.append("\n");

					} while (c.moveToNext());
				}

			}

			finally {

				// close cursor
				c.close();
			}

		}

		contents.trimToSize();
		return contents;
	}

	/**
	 * saves the content of the exclude list to a file
	 * 
	 * @param filename
	 */
	public void saveToFileSms(String filename, boolean privateFile,
			String directory) {

		Cursor c = fetchAllEntriesSMS();
		StringBuffer contents = createContentString(c);

		if (privateFile) {
			NitroUtils.writeFilePrivate(ctx, filename, contents.toString());

		} else {
			// write file to SDcard
			NitroUtils.writeFileExternal(ctx, filename, contents.toString(), directory);
		}

	}

	/**
	 * reads the content of the exclude list from a file
	 * 
	 * @param filename
	 */
	public void readFromFileCalls(String filename, boolean privateFile,
			String directory) {

		String contents;

		if (privateFile) {
			contents = NitroUtils.readFilePrivate(ctx, filename);

		} else {
			// read file from SDcard
			contents = NitroUtils.readFileExternal(ctx, filename, directory);

		}
		// contents must not be null, or the split throws.
		readContentStringCalls(contents);

	}

	/**
	 * reads the content of the exclude list from a file
	 * 
	 * @param filename
	 */
	public void readFromFileSms(String filename, boolean privateFile,
			String directory) {

		String contents;

		if (privateFile) {
			contents = NitroUtils.readFilePrivate(ctx, filename);

		} else {
			// read file from SDcard
			contents = NitroUtils.readFileExternal(ctx, filename, directory);

		}
		// contents must not be null, or the split throws.
		readContentStringSMS(contents);

	}

	/**
	 * creates numbers from from a <code>String</code> containing ex-/imported
	 * exclude-numbers
	 * each row in this String is separated by \n
	 * 
	 * @param s
	 *            data containing exluded Numbers to readIn
	 */
	public void readContentStringCalls(String s) {

		// split drops trailing empty strings, e.g. "v1\n123\n456\n" gives "v1", "123", "456". An
		// empty string gives one empty row, which fails the version check.
		String rows[] = s.split("\n");
		// read version
		String version = rows[0];
		// Existing entries are not cleared first, so an import adds to the list and can repeat
		// numbers already present.
		if (version.equals(EXPORT_FILE_VERSION)) {
			String numberRowContent;

			for (int i = 1; i < rows.length; i++) {
				numberRowContent = rows[i];

				// empty lines are skipped
				if ((numberRowContent != null)
						&& (numberRowContent.length() >= 1)) {
					this.createEntryCalls(numberRowContent);

				}

			}

		}

	}

	/**
	 * creates numbers from from a <code>String</code> containing ex-/imported
	 * exclude-numbers
	 * each row in this String is separated by \n
	 * 
	 * @param s
	 *            data containing exluded Numbers to readIn
	 */
	public void readContentStringSMS(String s) {

		// split drops trailing empty strings. An empty string gives one empty row, which fails the
		// version check.
		String rows[] = s.split("\n");
		// read version
		String version = rows[0];
		// Existing entries are not cleared first, so an import adds to the list and can repeat
		// numbers already present.
		if (version.equals(EXPORT_FILE_VERSION)) {
			String numberRowContent;

			for (int i = 1; i < rows.length; i++) {
				numberRowContent = rows[i];

				// empty lines are skipped
				if ((numberRowContent != null)
						&& (numberRowContent.length() >= 1)) {
					this.createEntrySMS(numberRowContent);

				}

			}

		}

	}

}
