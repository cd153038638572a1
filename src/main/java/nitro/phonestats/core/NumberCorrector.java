/*
 * correct first loads every row's number from callevents and smsevents into maps keyed by row id,
 * then writes each cleaned number back in one transaction per table. The country code correction
 * switch and the code from Settings are read at the start of every correct call, so changes
 * between calls take effect. With backupOriginal set, the current number column is the source and
 * is also copied into numberOriginal; without it, numbers are rebuilt from numberOriginal.
 */
package nitro.phonestats.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.Settings;

/**
 * Rewrites the "number" column of callevents and smsevents through StatsUtils.cleanupNumber, with
 * country code correction taken from Settings; a country code given to the constructor replaces
 * the one in Settings.
 */
public class NumberCorrector {


	private boolean useCCC;
	private int ccc;

	/**
	 * Row id to raw number; never cleared, so a later correct call keeps old ids, and reloaded
	 * rows overwrite them by id.
	 */
	private Map<Integer, String> numberCallMap = new HashMap<Integer, String>();
	private Map<Integer, String> numberSMSMap = new HashMap<Integer, String>();
	private boolean backupOriginal = false;
	/**
	 * Stays null unless the country-code constructor was used, which makes correct fall back to
	 * Settings.
	 */
	Integer mCountryCode = null;

	private Context ctx;


	public NumberCorrector(Context ctx, int countryCode, boolean backupOriginal) {
		this.ctx = ctx;
		this.mCountryCode = countryCode;
		this.backupOriginal = backupOriginal;
	}
	public NumberCorrector(Context ctx, boolean backupOriginal) {
		this.ctx = ctx;
		this.backupOriginal = backupOriginal;
	}


	/**
	 * Both loads must finish before the saves, because the save methods only iterate the maps.
	 */
	public void correct() {

		useCCC = Settings.useCountryCodeCorrection(ctx);
		ccc = (mCountryCode != null) ? mCountryCode : Settings.getCountryCode(ctx);
		loadCallEntries();
		loadSMSEntries();
		if(backupOriginal){
			swappedSaveCallNumbers();
			swappedSaveSMSNumbers();
		}
		else{
			saveCallNumbers();
			saveSMSNumbers();
		}
	}

	private void saveSMSNumbers() {
		// All updates share one transaction, committed by endTransaction after
		// setTransactionSuccessful.
		StatManager.getInstance(ctx).getDatabase().beginTransaction();
		Iterator<Map.Entry<Integer, String>> it = numberSMSMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pairs = it.next();
			ContentValues values = new ContentValues();
			values.put("number", StatsUtils.cleanupNumber( pairs.getValue(), useCCC, ccc));
			// Logs how many rows the update changed, normally one per id.
			NitroUtils.log(""+StatManager.getInstance(ctx).getDatabase().update("smsevents", values, "_id = " +pairs.getKey(), null));
		}
		StatManager.getInstance(ctx).getDatabase().setTransactionSuccessful();
		StatManager.getInstance(ctx).getDatabase().endTransaction();		
	}

	private void saveCallNumbers() {
		StatManager.getInstance(ctx).getDatabase().beginTransaction();
		Iterator<Map.Entry<Integer, String>> it = numberCallMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pairs = it.next();
			ContentValues values = new ContentValues();
			values.put("number", StatsUtils.cleanupNumber( pairs.getValue(), useCCC, ccc));
			StatManager.getInstance(ctx).getDatabase().update("callevents", values, "_id = " +pairs.getKey(), null);
		}
		StatManager.getInstance(ctx).getDatabase().setTransactionSuccessful();
		StatManager.getInstance(ctx).getDatabase().endTransaction();
	}


	private void swappedSaveSMSNumbers() {
		StatManager.getInstance(ctx).getDatabase().beginTransaction();
		Iterator<Map.Entry<Integer, String>> it = numberSMSMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pairs = it.next();
			ContentValues values = new ContentValues();
			values.put("number", StatsUtils.cleanupNumber( pairs.getValue(), useCCC, ccc));
			// Keeps the value from before cleanup, so a later run without backupOriginal can start
			// again from it.
			values.put("numberOriginal", pairs.getValue());
			StatManager.getInstance(ctx).getDatabase().update("smsevents", values, "_id = " +pairs.getKey(), null);
		}
		StatManager.getInstance(ctx).getDatabase().setTransactionSuccessful();
		StatManager.getInstance(ctx).getDatabase().endTransaction();		
	}

	private void swappedSaveCallNumbers() {
		StatManager.getInstance(ctx).getDatabase().beginTransaction();
		Iterator<Map.Entry<Integer, String>> it = numberCallMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pairs = it.next();
			ContentValues values = new ContentValues();
			values.put("number", StatsUtils.cleanupNumber( pairs.getValue(), useCCC, ccc));
			values.put("numberOriginal", pairs.getValue());

			NitroUtils.log(""+StatManager.getInstance(ctx).getDatabase().update("callevents", values, "_id = " +pairs.getKey(), null));
		}
		StatManager.getInstance(ctx).getDatabase().setTransactionSuccessful();
		StatManager.getInstance(ctx).getDatabase().endTransaction();
	}


	private void loadSMSEntries() {

		Cursor c = null;
		try {
			c = StatManager.getInstance(ctx).getDatabase().rawQuery("SELECT * FROM smsevents", null);
			int numberCol = 0;
			// backupOriginal picks the source column: number when backing up, numberOriginal when
			// rebuilding from a previous backup.
			if(backupOriginal)
				numberCol = c.getColumnIndex("number");
			else
				numberCol = c.getColumnIndex("numberOriginal");

			int idCol = c.getColumnIndex("_id");

			if (c.moveToFirst()) {
				do {
					String number = c.getString(numberCol);
					int rowID = c.getInt(idCol);
					numberSMSMap.put(rowID, number);
				} while (c.moveToNext());
			}
		}
		finally {
			if (c != null)
				c.close();		
		}

	}


	private void loadCallEntries() {

		Cursor c = null;
		try {
			c = StatManager.getInstance(ctx).getDatabase().rawQuery("SELECT * FROM callevents", null);
			int numberCol = 0;
			// Same column choice as for SMS rows.
			if(backupOriginal)
				numberCol = c.getColumnIndex("number");
			else
				numberCol = c.getColumnIndex("numberOriginal");

			int idCol = c.getColumnIndex("_id");

			if (c.moveToFirst()) {
				do {
					String number = c.getString(numberCol);

					int rowID = c.getInt(idCol);
					numberCallMap.put(rowID, number);
				} while (c.moveToNext());
			}
		}
		finally {
			if (c != null)
				c.close();		
		}
	}

	
}
