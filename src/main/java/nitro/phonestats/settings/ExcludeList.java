/*
 * Edits the list of excluded numbers or wildcard patterns for calls or for SMS, chosen by the
 * intent extra "type". onCreate loads the stored entries into items, which the list adapter shows.
 * The add button appends input to the adapter's list after checking for duplicates. save() clears
 * the stored entries of the current type and rewrites them from items; it runs from the save
 * button and from every onPause, and then notifies preference listeners. The wildcard symbol comes
 * from Settings and is read again on resume.
 */
package nitro.phonestats.settings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import nitro.phonestats.R;
import nitro.phonestats.core.ExcludedNumbersManager;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.settings.core.Settings;
import nitro.phonestats.view.adapters.ExcludeListAdapter;
import nitro.phonestats.view.adapters.wrapper.ContactListAdapter;
import nitro.phonestats.view.quickaction.QuickInfo;

public class ExcludeList extends Activity{
	ArrayList<String> items = new ArrayList<String>();
	private final static int CALLS=2, SMS=1;
	private int type;
	private ExcludedNumbersManager mDbHelper;
	ExcludeListAdapter adapter;
	AutoCompleteTextView input;
	private Cursor mDbCursor;
	String standarttext=null;
	/**
	 * Static, so it is shared by every instance; onCreate and onResume both reassign it.
	 */
	private static String wildcard;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		StatsUtils.checkEnglishForce(getBaseContext());
		
		setContentView(R.layout.excludelist);

		// Must run before the quick info text and startDBConnection, since both depend on type.
		checkType();
		
		wildcard=getPatternSymbol(this);
				
		QuickInfo quickinfo= (QuickInfo) findViewById(R.id.quickinfo);
		String text= type==CALLS ? getString(R.string.excludedCallnumbers_quickinfo) 
				: getString(R.string.excludedSMSNumbers_quickinfo);
		quickinfo.setText(text);
		
		startDBConnection();
		
		// moveToFirst returns false for an empty result, which leaves items empty.
		if (mDbCursor!= null && mDbCursor.moveToFirst()){
			do {
				items.add(mDbCursor.getString(mDbCursor.getColumnIndex("number")));
			} while (mDbCursor.moveToNext());
		}

		//prepare input and add a list of contact values to autocomplete
		input= (AutoCompleteTextView) findViewById(R.id.contactfield);
		// The layout's initial text serves as a placeholder; the focus and text listeners compare
		// input against it.
		standarttext=input.getText().toString();
		input.setAdapter(ContactListAdapter.getAdapter(this,wildcard));

		//prepare the items list
        adapter= new ExcludeListAdapter(this,android.R.layout.simple_list_item_1, items,wildcard);
        ListView list= (ListView) findViewById(R.id.NumberList);
        list.setAdapter(adapter);
        
        final Button addButton= (Button) findViewById(R.id.addbutton);
        addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String inputText= input.getText().toString();
				if (!inputText.equals("")){
					// Duplicates are found by exact string equality, so "0123" and "0123 " count
					// as different entries.
					if (!adapter.getItems().contains(inputText)){
						//check if number(s)/pattern is valid
						if (inputText.contains(wildcard)){
							//count the numbers matching the pattern
							int nr= StatsUtils.searchMatchingNumbers(StatsUtils.cleanupNumber(inputText,
									Settings.useCountryCodeCorrection(getBaseContext()),
									Settings.getCountryCode(getBaseContext())),
								ExcludeList.this).size();
							NitroUtils.longToast(ExcludeList.this,
									getString(R.string.pref_excludelist_patternmatches,nr));
						}
						adapter.getItems().add(inputText);
						adapter.notifyDataSetChanged();
						input.setText("");
					} else {
						NitroUtils.longToast(ExcludeList.this, getString(R.string.pref_excludelist_alreadyin));
					}
				}
			}
		});
        
        Button saveButton= (Button) findViewById(R.id.savebutton);
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
        
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Clears the placeholder when the field gains focus while showing it. In any other
				// case, an empty field gets the placeholder back.
				if (hasFocus && input.getText().toString().equals(standarttext)){
					input.setText("");
				} else if (input.getText().toString().equals("")){
					input.setText(standarttext);
				}
			}
		});
        
        // Stays disabled until the text is neither empty nor the placeholder.
        addButton.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals("") || s.toString().equals(standarttext)){
					addButton.setEnabled(false);
				} else {
					addButton.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
    
    /**
     * startManagingCursor ties the cursor to the activity lifecycle.
     */
    private void startDBConnection() {
    	mDbHelper = new ExcludedNumbersManager(getApplicationContext());
        if (type == CALLS) {
        	mDbCursor= mDbHelper.fetchAllEntriesCalls();
        } else {
        	mDbCursor=  mDbHelper.fetchAllEntriesSMS();
        }
        startManagingCursor(mDbCursor);
	}

	/**
	 * Any "type" value other than "sms" selects the call list.
	 */
	private void checkType(){
		NitroUtils.log("Nr of extras in intent: "+ getIntent().getExtras().size());
		String type=getIntent().getExtras().getString("type");
		NitroUtils.log("type: " + type);
		if (type.equals("sms")){
			this.type= SMS;
		} else {
			this.type=CALLS;
		}
	}
	
	/**
	 * Replaces the stored list: all entries of the current type are cleared, then items is
	 * written back. Running it twice, as the save button and onPause do, gives the same result.
	 */
	protected void save() {
		NitroUtils.shortDebugToast(this, "Save data");
		if (type==CALLS){
			mDbHelper.clearEntriesCalls();
			for (String item : items){
				mDbHelper.createEntryCalls(item);
			}
		} else { 
			mDbHelper.clearEntriesSMS();
			for (String item : items){
				mDbHelper.createEntrySMS(item);
			}
		}
		StatManager.getInstance(getApplicationContext()).firePreferenceChange("exclude list");
	}	
	
	@Override
	protected void onResume() {
		//re-set symbol in case it was changed
    	super.onResume();
    	// The adapters received the symbol in onCreate. Reassigning this field does not change the
    	// String they were given.
    	wildcard=getPatternSymbol(this);
		NitroUtils.longToast(this, getString(R.string.pref_excludelist_wildcard,wildcard));
    }
	
    public static String getPatternSymbol(Context ctx) {
		// Returns "@" when the alternative pattern setting is on, otherwise "*".
		return Settings.useAlternativePatttern(ctx) ? "@" : "*";
	}

	@Override
	protected void onDestroy() {
		mDbCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Saving on pause also stores the list when the user leaves by the back key or the
		// activity goes to the background.
		save();
		super.onPause();
	}
}
