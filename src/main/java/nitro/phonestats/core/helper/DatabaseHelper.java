/*
 * Defines the SQLite schema for call, SMS and traffic event tables plus the excluded numbers and
 * excluded times tables, and exposes table and column names as constants for other code.
 * SQLiteOpenHelper calls onCreate to build all six tables in a new database named data. It calls
 * onUpgrade when the stored database has a version below 7. The upgrade steps add the
 * numberOriginal column to the call and SMS tables and create the tables that older versions lack.
 */
package nitro.phonestats.core.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to create/open all the database tables and facilitate upgrades
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	
	/** Table names */
	
	public static final String TABLE_CALL_EVENTS = "callevents";
	public static final String TABLE_TRAFFIC_EVENTS = "trafficevents";
	public static final String TABLE_SMS_EVENTS = "smsevents";
	/**
	 * Excluded numbers are kept in two tables, one for calls and one for SMS, and both use the
	 * EXCLUDEDNUMBERS column constants.
	 */
	public static final String TABLE_EXCLUDEDNUMBERS = "excludednumbers";
	public static final String TABLE_EXCLUDEDNUMBERSSMS = "excludednumbersSMS";
	public static final String TABLE_EXCLUDEDTIMES = "excludedtimes";
	
	/** Primary key field ID */
	public static final String EVENTS_KEY_ROWID = "_id";
	/** Event type field */
	public static final String EVENTS_KEY_TYPE = "type";
	/** Event time field */
	public static final String EVENTS_KEY_TIME = "time";
	/** Event length field */
	public static final String EVENTS_KEY_LENGTH = "length";
	/** Number Value field */
	public static final String EVENTS_KEY_NUMBER = "number";
	
	/**
	 * Present in both event tables; older databases get it through the ALTER statements below.
	 */
	public static final String EVENTS_KEY_NUMBER_ORIGINAL = "numberOriginal";
	/** Native ID field */
	public static final String EVENTS_KEY_NATIVEID = "nativeID";
	
	/** Primary key field ID */
	public static final String EXCLUDEDNUMBERS_KEY_ROWID = "_id";
	
	/** Number Value field */
	public static final String EXCLUDEDNUMBERS_KEY_NUMBER = "number";
	
	
	/** Primary key field ID */
	public static final String EXCLUDEDTIMES_KEY_ROWID = "_id";
	
	/**
	 * An excluded time window is a day column plus start and end columns, which the create string
	 * stores as integers.
	 */
	public static final String EXCLUDEDTIMES_KEY_DAY = "day";
	public static final String EXCLUDEDTIMES_KEY_STARTTIME = "starttime";
	public static final String EXCLUDEDTIMES_KEY_ENDTIME = "endtime";
	/** Traffic period field */
	public static final String TRAFFIC_EVENTS_KEY_PERIOD = "period";
	
	/**
	 * Byte counts in each direction and the begin and end of the period they cover; the begin and
	 * end columns are declared with no type.
	 */
	public static final String TRAFFIC_EVENTS_KEY_BYTESIN = "bytesIn";
	public static final String TRAFFIC_EVENTS_KEY_BYTESOUT = "bytesOut";
	public static final String TRAFFIC_EVENTS_KEY_TIMEBEGIN = "timeBegin";
	public static final String TRAFFIC_EVENTS_KEY_TIMEEND = "timeEnd";
	
	/** Database name */
	private static final String DATABASE_NAME = "data";
	/** Database version */
	private static final int DATABASE_VERSION = 7;
	/** Table creation string for the call event table*/
	private static final String TABLE_CALL_EVENTS_CREATE = "create table " + TABLE_CALL_EVENTS
			+ " ("
			+ EVENTS_KEY_ROWID
			+ " integer primary key autoincrement, "
			+ EVENTS_KEY_TYPE + " varchar(20) not null,  "
			+ EVENTS_KEY_TIME + " long not null,"
			+EVENTS_KEY_LENGTH + " integer ,"
			+ EVENTS_KEY_NUMBER + " varchar(200),"
			+ EVENTS_KEY_NUMBER_ORIGINAL + " varchar(200),"
			+ EVENTS_KEY_NATIVEID + " varchar(20)"
			+ ")";
	
	
	/** Table creation string for the SMS event table*/
	private static final String TABLE_SMS_EVENTS_CREATE = "create table " + TABLE_SMS_EVENTS
			+ " ("
			+ EVENTS_KEY_ROWID
			+ " integer primary key autoincrement, "
			+ EVENTS_KEY_TYPE + " varchar(20) not null,  "
			+ EVENTS_KEY_TIME + " long not null,"
			+EVENTS_KEY_LENGTH + " integer ,"
			+ EVENTS_KEY_NUMBER + " varchar(200),"
			+ EVENTS_KEY_NUMBER_ORIGINAL + " varchar(200),"
			+ EVENTS_KEY_NATIVEID + " varchar(20)"
			+ ")";
	
	
	/** Table creation string for the traffic event table*/
	private static final String TABLE_TRAFFIC_EVENTS_CREATE= "create table " + TABLE_TRAFFIC_EVENTS
			+ " ("
			+ EVENTS_KEY_ROWID
			+ " integer primary key autoincrement, "
			+ EVENTS_KEY_TYPE + " varchar(10) not null, "
			+ TRAFFIC_EVENTS_KEY_BYTESIN + " long  ,"
			+ TRAFFIC_EVENTS_KEY_BYTESOUT + " long ,"
			+ TRAFFIC_EVENTS_KEY_PERIOD + " varchar(15) not null ,"
			+ TRAFFIC_EVENTS_KEY_TIMEBEGIN + " not null,"
			+ TRAFFIC_EVENTS_KEY_TIMEEND + " not null"
			+")";
	
	/** Table creation string for the excluded numbers table*/
	private static final String TABLE_EXCLUDEDNUMBERS_CREATE = "create table " + TABLE_EXCLUDEDNUMBERS
							+ " ("
							+ EXCLUDEDNUMBERS_KEY_ROWID
							+ " integer primary key autoincrement, "
							+ EXCLUDEDNUMBERS_KEY_NUMBER
				            + " text not null"
				            + ");";
	
	
	
	/** Table creation string for the excluded SMS numbers table*/
	private static final String TABLE_EXCLUDEDNUMBERSSMS_CREATE = "create table " + TABLE_EXCLUDEDNUMBERSSMS
							+ " ("
							+ EXCLUDEDNUMBERS_KEY_ROWID
							+ " integer primary key autoincrement, "
							+ EXCLUDEDNUMBERS_KEY_NUMBER
				            + " text not null"
				            + ");";
	
	/** Table creation string for the excluded times table*/
	private static final String TABLE_EXCLUDEDTIMES_CREATE = "create table " + TABLE_EXCLUDEDTIMES
							+ " ("
							+ EXCLUDEDTIMES_KEY_ROWID
							+ " integer primary key autoincrement, "
							+ EXCLUDEDTIMES_KEY_DAY
							+ " string not null, "
							+ EXCLUDEDTIMES_KEY_STARTTIME
							+ " int not null, "
							+ EXCLUDEDTIMES_KEY_ENDTIME
				            + " int  not null"
				            + ");";
	
	/**
	 * Only upgrades use these; a new database already has numberOriginal from the create strings.
	 */
	private static final String ALTER1_CALL_EVENTS = "ALTER TABLE "+TABLE_CALL_EVENTS+" ADD COLUMN "+EVENTS_KEY_NUMBER_ORIGINAL+" varchar(200)";
	private static final String ALTER1_SMS_EVENTS = "ALTER TABLE "+TABLE_SMS_EVENTS+" ADD COLUMN "+EVENTS_KEY_NUMBER_ORIGINAL+" varchar(200)";
	
	/**
	 * Passes a null cursor factory so the default cursor is used; the name and version decide
	 * whether onCreate or onUpgrade runs when the database is first opened.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	/**
	 * Runs only when no database exists yet and builds every table at the current schema, so no
	 * upgrade steps are needed afterward.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		
		
		// Each statement creates one table and fails if that table already exists; no table
		// references another, so their order does not matter.
		database.execSQL(TABLE_CALL_EVENTS_CREATE);
		database.execSQL(TABLE_SMS_EVENTS_CREATE);
		database.execSQL(TABLE_TRAFFIC_EVENTS_CREATE);
		database.execSQL(TABLE_EXCLUDEDNUMBERS_CREATE);
		database.execSQL(TABLE_EXCLUDEDNUMBERSSMS_CREATE);
		database.execSQL(TABLE_EXCLUDEDTIMES_CREATE);
		

		
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Only an upgrade to version 7 is handled; the checks below are separate ifs, so one
			// upgrade can run more than one of them.
			if(newVersion==7){
				
				if(oldVersion==5){
					database.execSQL(ALTER1_CALL_EVENTS);		
					database.execSQL(ALTER1_SMS_EVENTS);
				}
			// Version 4 lacks both the excluded times table and the numberOriginal columns, so it
			// gets the table and both columns here.
			if(oldVersion==4){
				NitroUtils.log("DB Update from 4 to 5");
				database.execSQL(TABLE_EXCLUDEDTIMES_CREATE);
					database.execSQL(ALTER1_CALL_EVENTS);		
					database.execSQL(ALTER1_SMS_EVENTS);
				}				
			// Every version up to 6 lacks the traffic table, so it is created last; for example,
			// oldVersion 5 runs the two ALTERs above and then this create.
			if(oldVersion<=6){
				NitroUtils.log("DB Update to 7");
				database.execSQL(TABLE_TRAFFIC_EVENTS_CREATE);
			}
				
				
		}
	}
}
