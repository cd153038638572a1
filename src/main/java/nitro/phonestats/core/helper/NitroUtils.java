/*
 * Stateless static helpers shared across the app. Debug-only variants of logging and toasts check
 * BuildConfig.DEBUG, and toast routes calls from other threads through a main-looper Handler.
 * isPremium reads the PremiumState of the application's PremiumActivator, so the application
 * context must be a DroidStatsApplication. The file helpers share readStream, writeStream and
 * copy, which close the streams they are given. Read and write failures are logged and turned into
 * an empty String or a silent return, except in copyFile, which passes IOException on.
 */
package nitro.phonestats.core.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Currency;
import java.util.Locale;

import nitro.phonestats.BuildConfig;
import nitro.phonestats.DroidStatsApplication;
import nitro.phonestats.R;
import nitro.phonestats.core.helper.PremiumActivator.PremiumState;

/**
 * General helpers: logging, toasts, dialogs, premium state, files and screen metrics.
 */
public class NitroUtils {

	/**
	 * Every log line carries this tag, or this tag plus "-" and a sub-tag.
	 */
	private static final String TAG = "PhoneStats";

	private static final String ENCODING = "UTF-8";

	/**
	 * Message sent to the handler given to isPremium when the key is invalid.
	 */
	private static final int MSG_PREMIUM_INVALID = 3;

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	public static void log(String msg) {
		// String.valueOf turns a null message into the text "null" instead of passing null to Log.
		Log.i(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.i(TAG + "-" + tag, String.valueOf(msg));
	}

	/**
	 * Logs only in debug builds.
	 */
	public static void debug(String msg) {
		if (isDebug())
			Log.d(TAG, String.valueOf(msg));
	}

	public static void shortToast(Context ctx, String msg) {
		toast(ctx, msg, Toast.LENGTH_SHORT);
	}

	public static void longToast(Context ctx, String msg) {
		toast(ctx, msg, Toast.LENGTH_LONG);
	}

	/**
	 * Shown only in debug builds.
	 */
	public static void shortDebugToast(Context ctx, String msg) {
		if (isDebug())
			toast(ctx, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Shown only in debug builds.
	 */
	public static void longDebugToast(Context ctx, String msg) {
		if (isDebug())
			toast(ctx, msg, Toast.LENGTH_LONG);
	}

	/**
	 * A toast needs a looper, so calls from worker threads are posted to the main thread.
	 */
	private static void toast(final Context ctx, final String msg, final int duration) {
		// Loopers are compared, not threads: a worker thread that has its own looper still posts
		// to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, msg, duration).show();
				}
			});
		}
	}

	/**
	 * Shows a message dialog with an OK button.
	 * 
	 * @param cancelable
	 *            whether Back may close the dialog
	 * @param finishActivity
	 *            whether OK also finishes the activity the dialog belongs to
	 */
	public static void alert(final Context ctx, String title, String msg,
			boolean cancelable, final boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(msg).setCancelable(cancelable)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// finish applies only when the context is an Activity; with any
								// other context OK just dismisses the dialog.
								if (finishActivity && ctx instanceof Activity)
									((Activity) ctx).finish();
							}
						});
		builder.create().show();
	}

	/**
	 * PREMIUM and PREMIUM_VERIFIED count as premium. An INVALID key sends a
	 * message with what=3 to the handler, if one is given.
	 */
	public static boolean isPremium(Context ctx, Handler handler) {
		// The cast requires the application context to be a DroidStatsApplication; any other type
		// throws ClassCastException.
		PremiumActivator activator = ((DroidStatsApplication) ctx
				.getApplicationContext()).getActivator();
		PremiumState state = activator.getState();
		// Only INVALID notifies the handler, and the message is queued rather than handled inline,
		// so it runs later on the handler's thread.
		if (state == PremiumState.INVALID && handler != null) {
			Message msg = Message.obtain(handler, MSG_PREMIUM_INVALID);
			handler.sendMessage(msg);
		}
		return state == PremiumState.PREMIUM
				|| state == PremiumState.PREMIUM_VERIFIED;
	}

	public static boolean isPackagePresent(String packageName, Context ctx) {
		try {
			// Flags 0 requests no extra package details, since only whether the lookup throws
			// matters.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Symbol of the currency of the default locale's country.
	 */
	public static String getCurrency() {
		Currency currency = getLocaleCurrency();
		// U+00A4 is the generic currency sign, used when the locale yields no currency.
		return (currency != null) ? currency.getSymbol() : "\u00a4";
	}

	/**
	 * Fraction digits of the currency of the default locale's country.
	 */
	public static int getCurrencyDigits() {
		Currency currency = getLocaleCurrency();
		// For example a US locale gives 2 digits and Japan gives 0, while a pseudo currency's -1
		// becomes 2.
		int digits = (currency != null) ? currency.getDefaultFractionDigits() : -1;
		// pseudo currencies have no fraction digits (-1); show cents then
		return (digits < 0) ? 2 : digits;
	}

	private static Currency getLocaleCurrency() {
		try {
			// Currency.getInstance throws IllegalArgumentException when the locale's country has
			// no supported currency; that case becomes null here.
			return Currency.getInstance(Locale.getDefault());
		} catch (IllegalArgumentException e) {
			// locale without country
			log("No currency for locale " + Locale.getDefault());
			return null;
		}
	}

	/**
	 * Reads a file of the app's private storage.
	 * 
	 * @return the content, or an empty String if it can't be read
	 */
	public static String readFilePrivate(Context ctx, String filename) {
		try {
			// openFileInput throws FileNotFoundException, an IOException, for a missing file, so a
			// file that was never written also yields the empty String.
			return readStream(ctx.openFileInput(filename));
		} catch (IOException e) {
			log("readFilePrivate " + filename + ": " + e);
			return "";
		}
	}

	public static void writeFilePrivate(Context ctx, String filename,
			String content) {
		try {
			// MODE_PRIVATE without MODE_APPEND replaces any existing content.
			writeStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE),
					content);
		} catch (IOException e) {
			log("writeFilePrivate " + filename + ": " + e);
		}
	}

	/**
	 * Reads <external storage>/path/filename.
	 * 
	 * @return the content, or an empty String if it can't be read
	 */
	public static String readFileExternal(Context ctx, String filename,
			String path) {
		File file = new File(getExternalDir(path), filename);
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			log("readFileExternal " + file + ": " + e);
			return "";
		}
	}

	/**
	 * Writes <external storage>/path/filename, creating the directories.
	 */
	public static void writeFileExternal(Context ctx, String filename,
			String content, String path) {
		File dir = getExternalDir(path);
		// If the directories can't be made, opening the FileOutputStream below throws and the
		// failure is logged like any other write error.
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, filename);
		try {
			writeStream(new FileOutputStream(file), content);
		} catch (IOException e) {
			log("writeFileExternal " + file + ": " + e);
		}
	}

	private static File getExternalDir(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			// The whole stream is buffered before decoding, so a multi-byte UTF-8 character split
			// across two reads is still decoded correctly.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString(ENCODING);
		} finally {
			// The stream passed in is always closed here, even on failure, so the caller must not
			// use it afterwards.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// The loop ends at end of stream, when read returns -1.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	private static void writeStream(OutputStream out, String content)
			throws IOException {
		try {
			// The whole String is encoded to UTF-8 and written in one call; the finally block
			// closes the stream even if the write fails.
			out.write(content.getBytes(ENCODING));
		} finally {
			out.close();
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		// The nested try blocks close the output before the input, and they close the input even
		// if opening the output fails.
		InputStream in = new FileInputStream(src);
		try {
			// An existing dst is truncated and overwritten.
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Directories in <external storage>/path; empty if there are none.
	 */
	public static File[] getSubdirs(String path) {
		File[] dirs = getExternalDir(path).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		// listFiles returns null when the path is missing, is not a directory or can't be read;
		// the empty array lets callers iterate without a null check.
		return (dirs != null) ? dirs : new File[0];
	}

	/**
	 * versionCode of the app from its manifest.
	 */
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					0).versionCode;
		} catch (NameNotFoundException e) {
			// own package is always installed
			throw new IllegalStateException(e);
		}
	}

	public static float getScreenDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	public static int scaleDIPtoPixel(float density, int dip) {
		// Adding 0.5 before truncating rounds non-negative values to the nearest pixel: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5, where plain truncation would give 4.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Shows all rows and columns of the cursor in a dialog and closes the
	 * cursor.
	 */
	public static void cursorToInfoDialog(Context ctx, Cursor c, String title) {
		StringBuilder text = new StringBuilder();
		// A null cursor still produces a dialog, which then says so.
		if (c == null) {
			text.append("no cursor");
		} else {
			try {
				String[] columns = c.getColumnNames();
				text.append(c.getCount()).append(" rows\n");
				if (c.moveToFirst()) {
					do {
						// Rows are labelled with their zero-based cursor position.
						text.append("\n#").append(c.getPosition()).append('\n');
						for (int i = 0; i < columns.length; i++) {
							text.append(columns[i]).append(": ");
							try {
								// getString can throw for some column types; the exception's class
								// name takes the value's place, so one column can't abort the
								// whole dump.
								text.append(c.getString(i));
							} catch (RuntimeException e) {
								// blob columns
								text.append("<").append(e.getClass().getSimpleName()).append(">");
							}
							text.append('\n');
						}
					} while (c.moveToNext());
				}
			} finally {
				// The cursor is closed here in every case, so the caller hands it over and must
				// not use it afterwards.
				c.close();
			}
		}
		new AlertDialog.Builder(ctx).setTitle(title)
				.setMessage(text.toString()).setCancelable(true)
				.setPositiveButton(R.string.button_ok, null).create().show();
	}
}
