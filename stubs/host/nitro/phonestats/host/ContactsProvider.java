/*
 * Stands in for the phone's contacts provider (authority "com.android.contacts"), which the
 * Robolectric host lacks. Answers the URIs the app queries: phone_lookup/<number> (contact of a
 * number, matched loosely as a phone does), contacts/<id>/photo (the photo blob, data15),
 * data/phones (every phone number with its contact's display name, filtered and sorted by the
 * autocomplete adapters) and contacts, contacts/<id> (where the rows and photos are stored).
 * The lookup key of a contact is "c" followed by its id.
 */
package nitro.phonestats.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class ContactsProvider extends TableProvider {

	public static final String AUTHORITY = ContactsContract.AUTHORITY;

	@Override
	protected String authority() {
		return AUTHORITY;
	}

	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " display_name TEXT, photo BLOB)",
				// data1: number, data2: Phone.TYPE_*, data3: label of a custom type
				"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id INTEGER NOT NULL, data1 TEXT, data2 INTEGER, data3 TEXT)",
				"CREATE VIEW phone_data AS SELECT p._id AS _id, p.contact_id AS contact_id,"
						+ " c.display_name AS display_name, 'c' || c._id AS lookup,"
						+ " p.data1 AS data1, p.data2 AS data2, p.data3 AS data3"
						+ " FROM phones p JOIN contacts c ON c._id = p.contact_id",
				"CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
						+ " 'c' || c._id AS lookup, p.data1 AS number, p.data2 AS type,"
						+ " p.data3 AS label, p._id AS data_id"
						+ " FROM phones p JOIN contacts c ON c._id = p.contact_id",
				"CREATE VIEW photos AS SELECT _id, _id AS contact_id, photo AS data15 FROM contacts" };
	}

	@Override
	protected void routes() {
		// Host.addContact inserts through contacts and data/phones; the platform provider refuses
		// inserts into Contacts.CONTENT_URI, whose contacts are made from raw contacts.
		route("contacts", new Route("contacts", "contacts"));
		route("contacts/#", new Route("contacts", "contacts").segment("_id", 1));
		route("contacts/#/photo", new Route("photos", null).segment("contact_id", 1));
		route("data/phones", new Route("phone_data", "phones"));
		route("data/phones/#", new Route("phone_data", "phones").segment("_id", 2));
		route("phone_lookup/*", new Route("phone_lookup", null) {
			@Override
			protected String where(SQLiteDatabase db, Uri uri, List<String> args) {
				List<String> ids = matchingPhones(db, uri.getLastPathSegment());
				args.addAll(ids);
				return "data_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?"))
						+ ")";
			}
		});
	}

	/** Ids of the phone rows whose number is the given one, compared as a phone compares. */
	private static List<String> matchingPhones(SQLiteDatabase db, String number) {
		List<String> ids = new ArrayList<String>();
		Cursor c = db.query("phones", new String[] { "_id", "data1" }, null, null, null, null,
				null);
		try {
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(number, c.getString(1))) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}
}
