/*
 * Base for cursor-backed list adapters that support filtering. It keeps the context's content
 * resolver and a wildcard string for subclasses to use when building or filtering queries.
 */
package nitro.phonestats.view.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.Filterable;

public abstract class AbstractFilterListAdapter extends CursorAdapter implements
		Filterable {

	protected ContentResolver mContent;

	protected String wildcard;

	public AbstractFilterListAdapter(Context context, Cursor c,
			String wildcard_in) {
		super(context, c);
		// Taken once here so subclasses can query without holding on to the context.
		mContent = context.getContentResolver();
		wildcard = wildcard_in;
	}

}
