/*
 * Answers a home-screen shortcut request: if NitroUtils.isPremium returns true, it returns an
 * intent that opens LogActivity, with a label and an icon; otherwise it shows a toast. Either way
 * it finishes at once.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;

public class LogActivityShortcut extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NitroUtils.isPremium(this, null)) {
			//PhoneStats open activity
			final Intent shortcutIntent = new Intent(this, LogActivity.class);
			// These flags open LogActivity in a new task and clear any activities above an
			// existing instance.
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
			//Details of the intent to make shortcut created
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
			.fromContext(this, R.drawable.icon);
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.event_log_homescreen_shortcut));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			setResult(RESULT_OK, intent);
		} else {			
			// No result is set on this path, so the caller receives RESULT_CANCELED.
			NitroUtils.longToast(this, "This is only integrated in donation version");
		}
		finish();
	}
}
