/*
 * Lets the user edit a list of excluded time windows, each with a day, a start hour and an end
 * hour. The activity copies the stored entries from ExcludedTimesManager into an in-memory list
 * and shows it through ListAdapter. The add dialog appends to that list, and each row's delete
 * button removes from it. Nothing is stored until the save button runs save, which rewrites the
 * stored entries from the list and then finishes the activity.
 */
package nitro.phonestats.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import nitro.phonestats.R;
import nitro.phonestats.core.ExcludedTimesManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;

public class ExcludeTimesList extends Activity {

   private final static int DIALOG_ADD_TIME = 0;

   private ListAdapter adapter;
   /**
    * The same list object is handed to the adapter, so an add or remove made in either place shows
    * up after notifyDataSetChanged. onCreate replaces the initial empty list before the adapter is
    * built.
    */
   private ArrayList<ExcludedTimesManager.ExcludedTime> items = new ArrayList<ExcludedTimesManager.ExcludedTime>();
   private ExcludedTimesManager timesManager;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      StatsUtils.checkEnglishForce(this.getBaseContext());
      setContentView(R.layout.excludetimes);

      timesManager = new ExcludedTimesManager(getApplicationContext());
      // The result is copied into a new list so that edits change only this activity's copy until
      // save.
      items = new ArrayList<ExcludedTimesManager.ExcludedTime>(timesManager.getExcludedTimes());

      this.adapter = new ListAdapter(this, android.R.layout.simple_list_item_1, this.items);
      ListView list = (ListView) findViewById(R.id.TimesList);
      list.setAdapter(this.adapter);

      Button saveButton = (Button) findViewById(R.id.saveTimesButton);
      saveButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            save();
            finish();
         }
      });

      Button addButton = (Button) findViewById(R.id.addTimeButton);
      addButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showDialog(DIALOG_ADD_TIME);
         }
      });
   }

   /**
    * Stored entries are cleared first and then rewritten from the list, so rows deleted in the UI
    * disappear from storage. The final call passes "excludedtimes list" to StatManager's
    * preference-change handling.
    */
   protected void save() {
      timesManager.clearEntriesCalls();
      for (ExcludedTimesManager.ExcludedTime item : items)
         timesManager.createEntry(item);
      StatManager.getInstance(getApplicationContext()).firePreferenceChange("excludedtimes list");
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_ADD_TIME:
            dialog = new Dialog(this);
            dialog.setTitle(R.string.pref_excludetimes_dialog_title);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(inflater.inflate(R.layout.addtimesdialog, null));
            final Spinner daySpinner = (Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_days);
            final Spinner starttimeSpinner = (Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_starttime);
            final Spinner endtimeSpinner = (Spinner) dialog.findViewById(R.id.pref_excludetimes_dialog_spinner_endtime);

            final Button button = (Button) dialog.findViewById(R.id.pref_excludelist_dialog_addtime);
            // The add button stays disabled until a spinner selection makes the start hour earlier
            // than the end hour.
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  dialog.dismiss();
                  // The selected item ids of the three spinners are cast to int and stored as the
                  // day, start hour and end hour.
                  items.add(new ExcludedTimesManager.ExcludedTime((int) daySpinner.getSelectedItemId(),
                          (int) starttimeSpinner.getSelectedItemId(), (int) endtimeSpinner.getSelectedItemId()));
                  adapter.notifyDataSetChanged(); // from ExcludeTimesList.ListAdapter
               }
            });

            starttimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                  // Each listener compares its own new id with the other spinner's current id. The
                  // comparison is strict, so a start of 9 with an end of 9 keeps the button
                  // disabled.
                  if (itemId < endtimeSpinner.getSelectedItemId())
                     button.setEnabled(true);
                  else
                     button.setEnabled(false);
               }

               public void onNothingSelected(AdapterView<?> parent) {
               }
            });

            endtimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                  if (itemId > starttimeSpinner.getSelectedItemId())
                     button.setEnabled(true);
                  else
                     button.setEnabled(false);
                  NitroUtils.log("getSelectedItemId i: " + starttimeSpinner.getSelectedItemId() + " " + itemId);
               }

               public void onNothingSelected(AdapterView<?> parent) {
               }
            });

            break;
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   private class ListAdapter extends ArrayAdapter<ExcludedTimesManager.ExcludedTime> {

      /**
       * This holds the same list the activity edits, so get and remove here act on the activity's
       * data.
       */
      private ArrayList<ExcludedTimesManager.ExcludedTime> items;

      public ListAdapter(Context context, int textViewResourceId, ArrayList<ExcludedTimesManager.ExcludedTime> items) {
         super(context, textViewResourceId, items);
         this.items = items;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // A recycled row view is reused as is, and only a null convertView causes a new row to be
         // inflated.
         if (v == null) {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.excludetime_row, null);
         }
         ExcludedTimesManager.ExcludedTime o = items.get(position);
         if (o != null) {
            TextView tt = (TextView) v.findViewById(R.id.toptext);
            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
            ImageButton btn = (ImageButton) v.findViewById(R.id.deletbutton);
            if (tt != null) {
               String name = o.day.toString(getApplicationContext());
               tt.setText(name);
            }
            if (bt != null) {
               // Hours are shown as whole hours, so a start of 8 and an end of 17 display as "8:00
               // - 17:00".
               bt.setText(o.starttime + ":00 - " + o.endtime + ":00");
            }
            if (btn != null) {
               btn.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                     // The position is captured when the row is bound. notifyDataSetChanged
                     // rebinds the rows, so rows after a removed one get listeners with their
                     // shifted positions.
                     items.remove(position);
                     notifyDataSetChanged();
                  }
               });
            }
         }
         return v;
      }
   }
}
