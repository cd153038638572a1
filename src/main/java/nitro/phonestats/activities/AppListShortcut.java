/*
 * Acts as a launcher shortcut picker. For premium users it returns a result intent describing a
 * shortcut that opens AppList, and for anyone else it shows a toast. The activity finishes in both
 * cases.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;

public class AppListShortcut extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes no error handler to the premium check.
        if (NitroUtils.isPremium(this,null)){
	        Intent shortcutIntent = new Intent(this,AppList.class);
	        // Opening the shortcut starts AppList in a new task and clears any activities stacked
	        // above an existing AppList.
	        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);    
	        
	    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);

	    Intent intent = new Intent();
	    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.data_per_app_shortcuttitle));
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	    // On the non-premium path no result is set, so the caller receives Activity's default
	    // RESULT_CANCELED.
	    setResult(RESULT_OK, intent);
        }else
        	NitroUtils.longToast(this, "This is only integrated in donation version");
	    finish();

    }

	
}
