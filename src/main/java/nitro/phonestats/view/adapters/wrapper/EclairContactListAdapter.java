/*
 * Contact adapter for the newer ContactsContract phone data, returned by
 * ContactListAdapter.getAdapter when that API is usable. It lists phone rows with the display name
 * above the number (data1), and a picked row turns into its number. Filtering mirrors the older
 * adapter: a case-insensitive GLOB on display_name with the wildcard appended to the typed text.
 */
package nitro.phonestats.view.adapters.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.view.adapters.AbstractFilterListAdapter;

@SuppressWarnings("deprecation")
public class EclairContactListAdapter extends AbstractFilterListAdapter {

  public EclairContactListAdapter(Context context, Cursor c, String wildcard) {
    super(context, c, wildcard);
    NitroUtils.log("Using new adapter");
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView topTxt = (TextView) view.findViewById(R.id.toptext_dropwdown);
    TextView bottomTxt = (TextView) view.findViewById(R.id.bottomtext_dropwdown);

    // Columns are looked up by name on every bind, so the order of the projection does not matter
    // here.
    topTxt.setText(cursor.getString(cursor.getColumnIndex("display_name")));
    bottomTxt.setText(cursor.getString(cursor.getColumnIndex("data1")));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View view = inflater.inflate(R.layout.dropdownrow, parent, false);

    TextView topTxt = (TextView) view.findViewById(R.id.toptext_dropwdown);
    TextView bottomTxt = (TextView) view.findViewById(R.id.bottomtext_dropwdown);

    topTxt.setText(cursor.getString(cursor.getColumnIndex("display_name")));
    bottomTxt.setText(cursor.getString(cursor.getColumnIndex("data1")));

    return view;
  }

  @Override
  public String convertToString(Cursor cursor) {
    // The picked entry becomes the phone number.
    return cursor.getString(cursor.getColumnIndex("data1"));
  }

  /**
   * The three columns every query in this class requests; the first and third are read by name
   * above.
   */
  private static final String[] PEOPLE_PROJECTION_ECLAIR = { "_id", "display_name", "data1" };

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    // A filter query provider set on the adapter takes over and the query below is skipped.
    if (getFilterQueryProvider() != null) {
      return getFilterQueryProvider().runQuery(constraint);
    }

    Cursor cursor = null;
    StringBuilder buffer = null;
    String[] args = null;

    // With a wildcard of "*", the constraint "jo" becomes the argument "JO*" against
    // UPPER(display_name). A null constraint selects all phone rows.
    if (constraint != null) {
      buffer = new StringBuilder();
      buffer.append("UPPER(");
      buffer.append("display_name");
      buffer.append(") GLOB ?");
      args = new String[] { constraint.toString().toUpperCase() + wildcard };
    }

    cursor = mContent.query(CommonDataKinds.Phone.CONTENT_URI, PEOPLE_PROJECTION_ECLAIR, buffer == null ? null
        : buffer.toString(), args, "display_name");
    // The cursor is moved to its first row before it is returned.
    cursor.moveToFirst();

    NitroUtils.log("Constraint new: " + constraint + " -> cursor size: " + cursor.getCount());

    return cursor;
  }

  public static AbstractFilterListAdapter getAdapter(Context ctx, String wildcard) {
    // The initial, unfiltered cursor holds all phone rows sorted by display name.
    final Cursor peopleCursorEclair = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
        PEOPLE_PROJECTION_ECLAIR, null, null, "display_name");
    return new EclairContactListAdapter(ctx, peopleCursorEclair, wildcard);
  }
}
