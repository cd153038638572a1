/*
 * Shows the event log as an expandable list that can be filtered from a slide-in search box, with
 * a progress overlay while a filter or sync runs. onCreate fills the list from the stat manager's
 * current event list. onResume either rebuilds the list or resets the stats and starts a startup
 * update task, depending on StatsUtils.needsUpdate. While the activity is resumed, data-change
 * messages reach a handler that reloads the adapter; onPause removes that handler and unlocks the
 * notifications checker.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.StartupUpdateTask;
import nitro.phonestats.core.IStatManager;
import nitro.phonestats.core.NotificationsChecker;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.core.helper.StatsUtils;
import nitro.phonestats.view.ProgressTask;
import nitro.phonestats.view.StartUpdateTaskView;
import nitro.phonestats.view.adapters.LogViewAdapter;

public class LogActivity extends Activity implements StartUpdateTaskView {
    
	private LinearLayout mProgressOverlay;
    private ExpandableListView mListView;
    View mSearchOverlay; 
    AutoCompleteTextView mSearchBox;
    IStatManager mStatManager;
    
    private static final int EXPORT_ID = 0;
    
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread's looper. It is added in onResume and removed in onPause, so list reloads happen
     * only in the foreground.
     */
    private Handler mDataChangedHandler = new Handler() {
    	
	    public void handleMessage(Message m) {
	    	// message 0 signals a changed event log
	    	if (m.what == StatManager.MSG_DATA_CHANGE) {
	    		// setData gets the analyzer's whole event list again, queued on the list view's
	    		// thread.
	    		mListView.post(new Runnable() {
		    		public void run() {
		    			((LogViewAdapter) mListView.getExpandableListAdapter()).setData(mStatManager.getAnalyzer().getEventlist());
		    		}
		    	});
	    	}
	    }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);  
      // Window features must be requested before setContentView, which follows.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      StatsUtils.checkEnglishForce(getBaseContext());
      
      setContentView(R.layout.log);
      mStatManager=StatManager.getInstance(this.getApplicationContext());
      
      mProgressOverlay = (LinearLayout)findViewById(R.id.ProgressOverlay_ref);
      
      mListView = (ExpandableListView) findViewById(R.id.loglist);
      // The adapter starts with the event list as it is now; onResume may replace it, and the
      // handler refreshes it.
      LogViewAdapter adapter = new LogViewAdapter(this,mStatManager.getAnalyzer().getEventlist()); 
      mListView.setAdapter(adapter);
      mListView.setTextFilterEnabled(true);
      mListView.setFastScrollEnabled(true);
      mListView.setCacheColorHint(0);
            
      
      mSearchOverlay = findViewById(R.id.searchOverlay);
      mSearchBox = (AutoCompleteTextView) findViewById(R.id.searchfield);
      mSearchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Each edit shows the overlay and starts a new filter pass; the overlay hides when the
			// filter listener reports completion. Clearing the box in dismissSearchOverlay also
			// comes here.
			public void afterTextChanged(Editable s) {
				showProgressOverlay(getText(R.string.event_log_filtering).toString());			
				//s is a string being filtered
				((Filterable) mListView.getExpandableListAdapter()).getFilter().filter(s,new Filter.FilterListener() {
					
					public void onFilterComplete(int count) {
						dismissProgressOverlay();
					}
				});
			}
	});
      
      final ImageButton deletebutton = (ImageButton)findViewById(R.id.deletebutton);
      deletebutton.setOnClickListener( new View.OnClickListener() {
		public void onClick(View v) { dismissSearchOverlay(); }
		});
      
      final Button searchBtn = (Button)findViewById(R.id.searchBtn);
      searchBtn.setOnClickListener( new View.OnClickListener() {
  		public void onClick(View v) {
  			showSearchOverlay();
  		}
  		});       
      
    }    
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// This Handler is bound to the main thread, since onResume runs there, and is given to the
		// backup manager on every resume.
		mStatManager.getBackupManager().setHandler(new Handler());
		mStatManager.addHandler(mDataChangedHandler);
		// If the data is still current, a new adapter over the existing list replaces the old one;
		// otherwise the stats are reset before the startup analysis runs.
		boolean needUpdate=StatsUtils.needsUpdate(mStatManager.getLastUpdated());
		
		if (!needUpdate) {
			NitroUtils.shortDebugToast(this, "No update of data");
			mListView.setAdapter(new LogViewAdapter(this,mStatManager.getAnalyzer().getEventlist()));
			
		}
		else {
			mStatManager.resetStats();		
			doStartupAnalysis();
			
		}
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Releases the lock taken in doStartupAnalysis; it is called even when no sync was
    	// started.
    	NotificationsChecker.getInstance(getApplicationContext()).unlock();
    	mStatManager.removeHandler(mDataChangedHandler);
    }
    
    
    private void doStartupAnalysis()
    {
    	NitroUtils.log("2", "doStartupAnalysis");
    	boolean firstSync=mStatManager.firstSyncNeeded();
    	
    	// The update task only starts when no first sync is needed; otherwise nothing is shown or
    	// locked here.
    	if (!firstSync) {
	    	showProgressOverlay(getString(R.string.starting_sync));
	    	// Stays locked until onPause unlocks it.
	    	NotificationsChecker.getInstance(getApplicationContext()).lock();
	    	new StartupUpdateTask(this,this,firstSync).execute();
    	}    	
    }
    
    /**
     * Both overlays follow one pattern: attach the slide animation, then change visibility.
     */
    private void showProgressOverlay(String displaymessage) {
    	mProgressOverlay.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in));
    	setProgressOverlayText(displaymessage);
    	mProgressOverlay.setVisibility(View.VISIBLE);
    }
    
    public void setProgressOverlayText(String displaymessage)
    {        	
    	((TextView) mProgressOverlay.findViewById(R.id.ProgressText)).setText(displaymessage);
    }
    
    public void dismissProgressOverlay() {
    	mProgressOverlay.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out));
    	mProgressOverlay.setVisibility(View.GONE);
    }
    
    /**
     * onResume passes this stored time to StatsUtils.needsUpdate to decide whether to sync again.
     */
    public void setLastUpdated(long last) {
    	mStatManager.setLastUpdated(last);
    }
    
    public void setKeepScreenOn(boolean keep) {
    	//TODO not yet implemented
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Search always opens the search overlay. Back is consumed only to close a visible
    	// overlay; otherwise it falls through to the default handling, which finishes the
    	// activity.
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_SEARCH:
			showSearchOverlay();
			return true;

    	case KeyEvent.KEYCODE_BACK:
    		if (mSearchOverlay.getVisibility() == View.VISIBLE) {
    			dismissSearchOverlay();
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void showSearchOverlay() {
    	// The visibility check keeps a repeated search key press from replaying the animation.
    	if (mSearchOverlay.getVisibility() != View.VISIBLE) {
	    	mSearchOverlay.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_in));
	    	mSearchOverlay.setVisibility(View.VISIBLE);
	    	mSearchBox.requestFocus();
    	}
    }
    
    private void dismissSearchOverlay() {
    	if (mSearchOverlay.getVisibility() != View.GONE) {
    		// Clearing the text fires the text watcher, so the filter runs again with empty text.
    		mSearchBox.setText("");
	    	mSearchOverlay.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_out));
	    	mSearchOverlay.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The export entry exists only when NitroUtils.isDebug returns true; otherwise EXPORT_ID
        // never reaches onOptionsItemSelected.
        if (NitroUtils.isDebug()) {
	        menu.addSubMenu(0, EXPORT_ID, 0, R.string.menu_csv_export)
	        	.setIcon(android.R.drawable.ic_menu_upload);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The CSV export runs inside the ProgressTask's doInBackground override. Every item
            // returns true, whether handled or not.
            case EXPORT_ID:
                (new ProgressTask(this) {
                	 protected void doInBackground() {
                		 mStatManager.getBackupManager().exportCSV();
                	 }
                }).execute();
                return true;
        }

        return true;
    }
    
    
}
