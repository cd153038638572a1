/*
 * Stands in for the phone's MMS provider (authority "mms", content://mms/ and content://mms/<id>),
 * which the Robolectric host lacks. Keeps the columns the app's debug sync (DatabaseSyncer) reads:
 * _id, date (in seconds, as the phone keeps MMS dates), msg_box and m_type. The phone-data file
 * has no MMS, so it starts empty; a test can insert rows through the content resolver.
 */
package nitro.phonestats.host;

public class MmsProvider extends TableProvider {

	public static final String AUTHORITY = "mms";

	@Override
	protected String authority() {
		return AUTHORITY;
	}

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " date INTEGER, msg_box INTEGER, m_type INTEGER)" };
	}

	@Override
	protected void routes() {
		route(null, new Route("pdu", "pdu"));
		route("#", new Route("pdu", "pdu").segment("_id", 0));
	}
}
