/*
 * Implements the ContactsContract side of the contact lookups that ContactsWrapper forwards to. It
 * also resolves contact URIs and opens two contact screens. Whether the API exists is probed once
 * by class name when the class initialises, and checkAvailable turns a negative result into a
 * VerifyError for the caller's fallback. Every lookup goes through the PhoneLookup filter URI with
 * a projection chosen per method, reads only the first row, and closes its cursor in a finally
 * block.
 */
package nitro.phonestats.core.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.QuickContact;
import android.view.View;

import nitro.phonestats.R;

/**
 * Contact access through the ContactsContract API (Android 2.0, API level 5, and later). Callers
 * call {@link #checkAvailable()} first and fall back to the legacy contacts provider when it
 * throws a VerifyError; {@link ContactsWrapper} makes the same choice for its lookups.
 */
public class EclairContactsWrapper {

	/**
	 * Computed once during class initialisation, so checkAvailable is cheap to call repeatedly.
	 */
	private static final boolean AVAILABLE = isContactsContractPresent();

	private static boolean isContactsContractPresent() {
		try {
			// Looking the class up by name only tests whether it exists; no contact data is
			// touched.
			Class.forName("android.provider.ContactsContract");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Throws a VerifyError if the ContactsContract API is missing on this platform.
	 */
	public static void checkAvailable() {
		if (!AVAILABLE) {
			// VerifyError is the error that ContactsWrapper's static block catches to choose the
			// legacy provider.
			throw new VerifyError("android.provider.ContactsContract is not available");
		}
	}

	/**
	 * Queries the phone lookup table for the contact owning the number, or returns null for an
	 * empty number.
	 */
	private static Cursor lookup(String number, Context ctx, String[] projection) {
		// Null and empty numbers return null instead of querying, so every caller treats them like
		// an unknown number.
		if (number == null || number.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return ctx.getContentResolver().query(uri, projection, null, null, null);
	}

	/**
	 * Name ("name") and phone type label ("type") of the contact owning the number, or null if
	 * no contact has it.
	 */
	static HashMap<String, String> getContactDetails(String number, Context ctx) {
		// The indices read below follow this projection: 0 is the name, 1 the type code, 2 the
		// custom label.
		Cursor c = lookup(number, ctx, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
				PhoneLookup.LABEL });
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// Phone.getTypeLabel builds the readable label from the type code and custom label.
			// The shared details() fills in the number when the name is missing.
			return ContactsWrapper.details(c.getString(0),
					Phone.getTypeLabel(ctx.getResources(), c.getInt(1), c.getString(2)), number);
		} finally {
			c.close();
		}
	}

	/**
	 * Photo of the contact owning the number, or the unknown contact picture.
	 */
	static Bitmap getContactBitmap(String number, Context ctx) {
		Bitmap bitmap = null;
		Cursor c = lookup(number, ctx, new String[] { PhoneLookup._ID });
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// The lookup row's _ID is the contact id, so it addresses the contact whose
					// photo is opened.
					Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
					InputStream in = Contacts.openContactPhotoInputStream(ctx.getContentResolver(),
							contactUri);
					// A contact without a photo gives no stream and leaves bitmap null.
					if (in != null) {
						// decodeStream yields null for data it cannot decode, which also ends in
						// the unknown picture below.
						bitmap = BitmapFactory.decodeStream(in);
						try {
							in.close();
						} catch (IOException e) {
							// the bitmap is already decoded
						}
					}
				}
			} finally {
				c.close();
			}
		}
		// Every path without a decoded photo reaches this fallback: an empty number, no contact,
		// no photo, or undecodable data.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.ic_contact_picture_unknown);
		}
		return bitmap;
	}

	/**
	 * Every phone number stored in the contacts.
	 */
	static List<String> getAllNumbers(Context ctx) {
		// Uses the same row reader as the legacy path, pointed at the ContactsContract phone
		// table.
		return ContactsWrapper.readNumbers(ctx, Phone.CONTENT_URI, Phone.NUMBER);
	}

	/**
	 * Lookup URI of the contact owning the number, or null if no contact has it.
	 */
	public static Uri getContactUri(String number, Context ctx) {
		// The indices read below follow this projection: 0 is the contact id, 1 the lookup key.
		Cursor c = lookup(number, ctx, new String[] { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY });
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			long id = c.getLong(0);
			String lookupKey = c.getString(1);
			// With a lookup key the URI combines key and id; without one, only the id addresses
			// the contact.
			return (lookupKey != null) ? Contacts.getLookupUri(id, lookupKey) : ContentUris
					.withAppendedId(Contacts.CONTENT_URI, id);
		} finally {
			c.close();
		}
	}

	/**
	 * Shows the quick contact window of the contact next to the clicked view.
	 */
	public static void showQuickContact(View target, Uri contactUri, Context ctx) {
		// MODE_MEDIUM picks the medium window size, and the null last argument excludes no MIME
		// types, so all of the contact's actions can appear.
		QuickContact.showQuickContact(ctx, target, contactUri, QuickContact.MODE_MEDIUM, null);
	}

	/**
	 * Opens the contact of a tel: URI, or offers to create one with its number.
	 */
	public static void showOrCreateContact(Context ctx, Uri createUri) {
		// If no activity handles this action, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, createUri);
		ctx.startActivity(intent);
	}
}
