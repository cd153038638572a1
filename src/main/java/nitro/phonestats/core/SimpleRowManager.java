package nitro.phonestats.core;

import android.content.Context;
import android.database.Cursor;

/**
 * Base for per-table row managers. Subclasses supply the key column, and each call passes the
 * table name.
 */
public abstract class SimpleRowManager {
	protected Context ctx;
	
	public SimpleRowManager(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * @return the key name to identifiy a row
	 */
	protected abstract String getKeyName();
	
	/**
	 * delete a single record
	 * @param id the identifier of the record to be deleted
	 * @return true if the record was deleted
	 */
	protected boolean deleteEntry(long id, String tableName) {
		// Returns true only if at least one row matched the key.
		return StatManager.getInstance(ctx).getDatabase().delete(tableName, getKeyName() + "=" + id, null) > 0;
	}

	/**
	 * delete all records
	 */
	protected void clearEntries(String tableName) {
		// A null where clause removes every row in the table.
		StatManager.getInstance(ctx).getDatabase().delete(tableName, null, null);
	}
	
	
	public abstract boolean deleteEntryCalls(long row);
	public abstract void clearEntriesCalls();
	
	protected abstract Cursor fetchAllEntriesCalls();
}
