/*
 * Chooses and builds the contact-picker adapter. A static check at class load decides whether the
 * newer contacts API works, and getAdapter then returns either this adapter over the older
 * Contacts provider or an EclairContactListAdapter. This class reads phone rows by fixed column
 * index, shows the name above the number, and turns a picked row into its number. Filtering runs a
 * case-insensitive GLOB on the name, appending the wildcard to the typed text.
 */
package nitro.phonestats.view.adapters.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.wrapper.EclairContactsWrapper;
import nitro.phonestats.view.adapters.AbstractFilterListAdapter;

public class ContactListAdapter extends AbstractFilterListAdapter {

  /**
   * Decided once by the static block. A VerifyError from the check means the wrapper cannot load
   * on this system, so the older provider is used.
   */
  private static boolean ECLAIR = true;

  // check whether the Eclair contacts API is available
  static {
    try {
      EclairContactsWrapper.checkAvailable();
      ECLAIR = true;
    } catch (VerifyError e) {
      System.out.println("ERROR: PRE ECLAIR SYSTEM DETECTED");
      ECLAIR = false;
    }
  }

  /**
   * The index reads below depend on this order: index 3 is the number and index 5 the name.
   */
  private static final String[] PEOPLE_PROJECTION = { Contacts.Phones._ID, "primary_phone",
      Contacts.Phones.TYPE, Contacts.Phones.NUMBER, Contacts.Phones.LABEL, Contacts.Phones.NAME };

  public static AbstractFilterListAdapter getAdapter(Context ctx, String wildcard) {
    AbstractFilterListAdapter adapter = null;

    if (!ECLAIR) {
      // The unfiltered list comes from the People URI, while filtering queries the Phones URI with
      // the same projection; both are sorted by name.
      final Cursor peopleCursor = ctx.getContentResolver().query(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION,
          null, null, "name ASC");
      adapter = new ContactListAdapter(ctx, peopleCursor, wildcard);
    } else {
      adapter = EclairContactListAdapter.getAdapter(ctx, wildcard);
    }
    return adapter;
  }
  
  public ContactListAdapter(final Context context, final Cursor cursor, String wildcard) {
    super(context, cursor, wildcard);
    // Stored for runQueryOnBackgroundThread, which queries through it.
    mContent = context.getContentResolver();
    NitroUtils.log("Using old adapter");
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View view = inflater.inflate(R.layout.dropdownrow, parent, false);

    TextView topTxt = (TextView) view.findViewById(R.id.toptext_dropwdown);
    TextView bottomTxt = (TextView) view.findViewById(R.id.bottomtext_dropwdown);

    topTxt.setText(cursor.getString(5));
    bottomTxt.setText(cursor.getString(3));

    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView topTxt = (TextView) view.findViewById(R.id.toptext_dropwdown);
    TextView bottomTxt = (TextView) view.findViewById(R.id.bottomtext_dropwdown);

    topTxt.setText(cursor.getString(5));
    bottomTxt.setText(cursor.getString(3));
  }

  @Override
  public String convertToString(Cursor cursor) {
    // A picked entry becomes its phone number text.
    return cursor.getString(3);
  }

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    // A filter query provider set on the adapter replaces the built-in query entirely.
    if (getFilterQueryProvider() != null) {
      return getFilterQueryProvider().runQuery(constraint);
    }

    Cursor cursor = null;
    StringBuilder buffer = null;
    String[] args = null;

    // With a wildcard of "*", typing "an" gives the selection UPPER(name) GLOB ? with argument
    // "AN*", which matches names starting with "an" in any case. A null constraint leaves the
    // selection and args null, so every phone row is returned.
    if (constraint != null) {
      buffer = new StringBuilder();
      buffer.append("UPPER(");
      buffer.append("name");
      buffer.append(") GLOB ?");
      args = new String[] { constraint.toString().toUpperCase() + wildcard };
    }

    cursor = mContent.query(Contacts.Phones.CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(),
        args, "name ASC");
    // The cursor is moved to its first row before it is handed back.
    cursor.moveToFirst();

    NitroUtils.log("Constraint: " + constraint + " -> cursor size: " + cursor.getCount());

    return cursor;
  }
}
