/*
 * Stands in for the phone's SMS provider (authority "sms": content://sms/ for every message,
 * content://sms/inbox, /sent, /draft, /outbox, /failed, /queued for one box, content://sms/<id>),
 * which the Robolectric host lacks. Keeps the columns the app reads (DatabaseSyncer, the debug
 * dump in Prefs): _id, address, date (ms), type (the box) and body. An insert through a box URI
 * puts the message into that box.
 */
package nitro.phonestats.host;

import android.provider.Telephony.TextBasedSmsColumns;

public class SmsProvider extends TableProvider {

	public static final String AUTHORITY = "sms";

	@Override
	protected String authority() {
		return AUTHORITY;
	}

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " address TEXT, date INTEGER, type INTEGER, body TEXT)" };
	}

	@Override
	protected void routes() {
		route(null, new Route("sms", "sms"));
		route("#", new Route("sms", "sms").segment("_id", 0));
		box("inbox", TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
		box("sent", TextBasedSmsColumns.MESSAGE_TYPE_SENT);
		box("draft", TextBasedSmsColumns.MESSAGE_TYPE_DRAFT);
		box("outbox", TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
		box("failed", TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
		box("queued", TextBasedSmsColumns.MESSAGE_TYPE_QUEUED);
	}

	private void box(String path, int type) {
		route(path, new Route("sms", "sms").fixed("type", type));
	}
}
