/*
 * Looks up a contact's name, phone type label and photo for a phone number, and lists every stored
 * number. It chooses once per process between the ContactsContract code in EclairContactsWrapper
 * and the legacy Contacts provider. The choice is made in a static block and held in ECLAIR. Each
 * public method forwards to EclairContactsWrapper when ECLAIR is set and otherwise queries the
 * legacy Phones table. Both paths share details() to build the result map and readNumbers() to
 * collect numbers, so results have the same shape either way.
 */
package nitro.phonestats.core.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import nitro.phonestats.R;

/**
 * Contact lookups by phone number. Uses {@link EclairContactsWrapper} where the ContactsContract
 * API exists, otherwise the legacy contacts provider.
 */
@SuppressWarnings("deprecation")
public class ContactsWrapper {

	/**
	 * Set by the static block below before any method can run; true sends every public call to
	 * EclairContactsWrapper.
	 */
	private static boolean ECLAIR = true;

	// check whether the Eclair contacts API is available
	static {
		try {
			// A VerifyError thrown by checkAvailable selects the legacy provider for the rest of
			// the process.
			EclairContactsWrapper.checkAvailable();
			ECLAIR = true;
		} catch (VerifyError e) {
			ECLAIR = false;
		}
	}

	/**
	 * Column order matters: the code below reads index 0 as the person id, 1 as the name, 2 as the
	 * type and 3 as the custom label.
	 */
	private static final String[] PHONES_PROJECTION = { Contacts.Phones.PERSON_ID,
			Contacts.Phones.NAME, Contacts.Phones.TYPE, Contacts.Phones.LABEL };

	/**
	 * Legacy phones of the contact owning the number, or null for an empty number.
	 */
	private static Cursor lookup(String number, Context ctx) {
		if (number == null || number.length() == 0) {
			return null;
		}
		// Uri.encode keeps characters of the number such as '/' or '#' from changing the path of
		// the filter URI.
		Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
		return ctx.getContentResolver().query(uri, PHONES_PROJECTION, null, null, null);
	}

	/**
	 * Name ("name") and phone type label ("type") of the contact owning the number, or null if
	 * no contact has it.
	 */
	public static HashMap<String, String> getContactDetails(String number, Context ctx) {
		if (ECLAIR) {
			return EclairContactsWrapper.getContactDetails(number, ctx);
		}
		// An empty number gives no cursor and so a null result, the same as an unknown number.
		Cursor c = lookup(number, ctx);
		if (c == null) {
			return null;
		}
		try {
			// Only the first matching phone row is used when several contacts share the number.
			if (!c.moveToFirst()) {
				return null;
			}
			// getDisplayLabel turns the type code and the custom label into the text stored as
			// "type".
			return details(c.getString(1),
					Contacts.Phones.getDisplayLabel(ctx, c.getInt(2), c.getString(3)), number);
		} finally {
			c.close();
		}
	}

	/**
	 * The details map of getContactDetails; a contact without a name goes by its number.
	 */
	static HashMap<String, String> details(String name, CharSequence type, String number) {
		HashMap<String, String> details = new HashMap<String, String>();
		// An unnamed contact keeps its number as its name, so both keys are always present. A null
		// type becomes an empty string rather than a missing entry.
		details.put("name", (name != null) ? name : number);
		details.put("type", (type != null) ? type.toString() : "");
		return details;
	}

	/**
	 * Photo of the contact owning the number; never null, a number without a photo gets the
	 * unknown contact picture.
	 */
	public static Bitmap getContactBitmap(String number, Context ctx) {
		if (ECLAIR) {
			return EclairContactsWrapper.getContactBitmap(number, ctx);
		}
		Uri person = null;
		// No cursor or no row leaves person null, which leads to the unknown picture below.
		Cursor c = lookup(number, ctx);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Column 0 is the person id, which addresses the contact in the People table
					// that holds the photo.
					person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, c.getLong(0));
				}
			} finally {
				c.close();
			}
		}
		if (person == null) {
			return BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.ic_contact_picture_unknown);
		}
		// falls back to the given resource if the person has no photo
		return Contacts.People.loadContactPhoto(ctx, person, R.drawable.ic_contact_picture_unknown,
				null);
	}

	/**
	 * Every phone number stored in the contacts.
	 */
	public static List<String> getAllNumbers(Context ctx) {
		if (ECLAIR) {
			return EclairContactsWrapper.getAllNumbers(ctx);
		}
		return readNumbers(ctx, Contacts.Phones.CONTENT_URI, Contacts.Phones.NUMBER);
	}

	/**
	 * The non-null values of one column of a phone-number table.
	 */
	static List<String> readNumbers(Context ctx, Uri uri, String column) {
		List<String> numbers = new ArrayList<String>();
		// A null cursor gives an empty list rather than null.
		Cursor c = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String number = c.getString(0);
					// Rows without a number are skipped, so the list never holds null. Duplicates
					// across contacts are kept.
					if (number != null) {
						numbers.add(number);
					}
				}
			} finally {
				c.close();
			}
		}
		return numbers;
	}
}
