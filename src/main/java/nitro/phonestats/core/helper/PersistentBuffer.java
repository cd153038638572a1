/*
 * A lazily created, process-wide singleton bound to the application context. Every setter goes
 * through editor and store, which either add the write to the open transaction or commit a fresh
 * editor at once. All public methods synchronize on the instance, so the transaction field can't
 * change while another call uses it. Getters read the SharedPreferences directly, so values
 * written inside an open transaction are not visible until commitTransaction.
 */
package nitro.phonestats.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store for the last stat and widget values. It uses its own
 * preferences file, because changes of the default preferences reset the
 * stats. Between startTransaction and commitTransaction all writes are
 * collected and stored together on commit.
 */
public class PersistentBuffer {

	private static final String BUFFER_FILE = "nitro.phonestats_buffer";

	private static PersistentBuffer instance;

	private final SharedPreferences prefs;

	/**
	 * Open transaction, null if none.
	 */
	private SharedPreferences.Editor transaction;

	private PersistentBuffer(Context ctx) {
		prefs = ctx.getSharedPreferences(BUFFER_FILE, Context.MODE_PRIVATE);
	}

	public static synchronized PersistentBuffer getInstance(Context ctx) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the singleton doesn't
			// hold an activity alive.
			instance = new PersistentBuffer(ctx.getApplicationContext());
		}
		return instance;
	}

	public synchronized void startTransaction() {
		// Starting again while a transaction is open keeps the open editor, so nested starts merge
		// into one transaction that ends at the first commit.
		if (transaction == null) {
			transaction = prefs.edit();
		}
	}

	public synchronized void commitTransaction() {
		if (transaction != null) {
			// commit writes to disk synchronously on the calling thread; clearing the field
			// afterwards makes later setters commit on their own again.
			transaction.commit();
			transaction = null;
		}
	}

	/**
	 * The open transaction, or a new editor which is committed by store.
	 */
	private SharedPreferences.Editor editor() {
		return (transaction != null) ? transaction : prefs.edit();
	}

	private void store(SharedPreferences.Editor editor) {
		// Only a standalone editor is committed here; the open transaction's editor waits for
		// commitTransaction.
		if (editor != transaction) {
			editor.commit();
		}
	}

	public synchronized void setLongValue(String key, long value) {
		SharedPreferences.Editor editor = editor();
		editor.putLong(key, value);
		store(editor);
	}

	public synchronized long getLongValue(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public synchronized void setFloatValue(String key, float value) {
		SharedPreferences.Editor editor = editor();
		editor.putFloat(key, value);
		store(editor);
	}

	public synchronized float getFloatValue(String key, float defValue) {
		return prefs.getFloat(key, defValue);
	}

	public synchronized void setStringValue(String key, String value) {
		SharedPreferences.Editor editor = editor();
		editor.putString(key, value);
		store(editor);
	}

	public synchronized String getStringValue(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public synchronized int getIntValue(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
}
