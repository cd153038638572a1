/*
 * Shows the entries of an exclude list, one row per string, with a name, the cleaned-up number, a
 * contact picture and a delete button. An entry that contains the wildcard is treated as a pattern
 * and labelled with how many numbers match it. Any other entry is looked up as a contact. Number
 * cleanup uses the country-code settings read from the application context on each bind.
 */
package nitro.phonestats.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.core.wrapper.ContactsWrapper;
import nitro.phonestats.settings.core.Settings;

public class ExcludeListAdapter extends ArrayAdapter<String> {

	/**
	 * Shares the list given to the constructor with ArrayAdapter until setItems replaces it.
	 */
	private ArrayList<String> items;
	private String wildcard;

	public ExcludeListAdapter(Context context, int textViewResourceId,
			ArrayList<String> objects, String wildcard_in) {
		super(context, textViewResourceId, objects);
		setItems(objects);
		wildcard = wildcard_in;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.excludetime_row, null);
		}
		String o = getItems().get(position);
		if (o != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			ImageButton btn = (ImageButton) v.findViewById(R.id.deletbutton);
			ImageView ic = (ImageView) v.findViewById(R.id.icon);

			if (tt != null) {
				String name;
				// A pattern gets a count label instead of a contact name. If searchMatchingNumbers
				// returns three numbers, the label is "<Pattern (3)>".
				if (o.contains(wildcard)) {
					name = "<Pattern ("
							+ StatsUtils.searchMatchingNumbers(StatsUtils
									.cleanupNumber(
											o,
											Settings.useCountryCodeCorrection(getContext()
															.getApplicationContext()),
											Settings.getCountryCode(getContext()
															.getApplicationContext())),
									getContext()).size() + ")>";
				} else {
					name = StatsUtils.findContactByNumber(getContext()
							.getApplicationContext(), o);
				}
				// A lookup result equal to the raw entry is shown as the unknown label.
				if (name.equals(o)) {
					name = getContext().getString(
							R.string.pref_excludelist_unknown);
				}
				tt.setText(getContext().getString(
						R.string.pref_excludelist_name)
						+ name);
			}

			if (bt != null) {
				// Cleanup uses the same settings as the pattern search, so the shown number
				// matches what was searched.
				bt.setText(getContext().getString(
						R.string.pref_excludelist_number)
						+ StatsUtils.cleanupNumber(
								o,
								Settings.useCountryCodeCorrection(getContext()
										.getApplicationContext()),
								Settings.getCountryCode(getContext()
										.getApplicationContext())));
			}

			// remove button deletes this entry
			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The position is the one captured when this row was bound. Refreshing the
						// list rebinds every row, so later clicks use the updated positions.
						getItems().remove(position);
						notifyDataSetChanged();
					}
				});
			}

			// set contact picture
			if (ic != null) {
				float density = NitroUtils
						.getScreenDensity(getContext());
				// The picture is scaled to a 50 dip square, converted to pixels with the screen
				// density.
				Bitmap bitmap = Bitmap.createScaledBitmap(
						ContactsWrapper.getContactBitmap(o, getContext()),
						NitroUtils.scaleDIPtoPixel(density, 50),
						NitroUtils.scaleDIPtoPixel(density, 50), false);
				if (bitmap != null) {
					ic.setImageBitmap(bitmap);
				}
			}
		}
		return v;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public ArrayList<String> getItems() {
		return items;
	}

}
