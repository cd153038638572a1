package nitro.phonestats.core.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import nitro.phonestats.IActionService;

/**
 * Simple activity for building APNDroid status and change requests and handling their results.
 */
public class APNDroidStarter extends Activity{
	// Action of the APNDroid service
	public static final String ACTION_SERVICE = "com.google.code.apndroid.intent.action.SERVICE";
	
	/**
	 * Not read or assigned anywhere in this class.
	 */
	private IActionService actionService = null;
	
	/**
	 * Sent as TARGET_STATE values and compared against the APN_STATE reply.
	 */
	public static final int STATE_OFF = 0, STATE_ON = 1;
	
	
	/**
	 * Request codes that handleResult switches on. Any other code matches no case, so the activity
	 * is neither handled nor finished.
	 */
	public static final int STATE_REQUEST = 0;
	public static final int CHANGE_REQUEST = 1;
	
	// Builds the request intent and sends it to APNDroid for a result under the given code
	private void sendRequest(String action, Bundle data, int code) {
		Intent launchIntent = new Intent(action);
		launchIntent.putExtras(data);
		startActivityForResult(launchIntent, code);
	}

	@Override
    protected void onStart() {
        
        setTitle("DroidStats APNDroid Starter");
        sendRequest("com.google.code.apndroid.intent.action.STATUS_REQUEST", new Bundle(), STATE_REQUEST);
        
        super.onStart();
      
    }


	/**
	 * Create a Bundle that tells APNDroid we want to switch off our mobile data connection
	 */
	private void switchOffMobile() {
		Bundle extras = new Bundle();
		// Only the data connection goes off. The MMS target stays on.
		extras.putInt("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", STATE_ON);
		extras.putInt("com.google.code.apndroid.intent.extra.TARGET_STATE", STATE_OFF);
		extras.putBoolean("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", true);
		sendRequest("com.google.code.apndroid.intent.action.CHANGE_REQUEST", extras, CHANGE_REQUEST);
	}


	private void handleResult(int requestedCode, Bundle data) {
		switch (requestedCode) {
		case STATE_REQUEST:
			/* Request for APNDroid's current state */

			// Single toast to display the results
			String result;

			// A missing APN_STATE reads as -1, which shows as "unknown" and leaves out the MMS
			// line.
			int stateResult = data.getInt("APN_STATE", -1);

			result = "Current state is "
					+ (stateResult == STATE_ON ? "on" : stateResult == STATE_OFF ? "off" : "unknown");

			if (stateResult != -1) {
				result += "\nMms state is "
						+ (data.getInt("MMS_STATE", STATE_ON) == STATE_ON ? "on" : "off");
				
			}
			NitroUtils.longDebugToast(this, result);

			// Only a reported "on" leads to a change request. Off or unknown closes the activity
			// straight away.
			if (stateResult == STATE_ON) {
				// Mobile on... switch it off if possible
				switchOffMobile();
			} else {
				finish();
			}
			break;
		case CHANGE_REQUEST:
			/* Request to change APNDroid's state */

			// Single toast to display the result
			String switchSuccess;
			// The key check matters because getBoolean defaults to true here, so an absent key
			// would otherwise read as success.
			if (data.containsKey("SWITCH_SUCCESS")) {
				switchSuccess = "Switch was "
						+ (data.getBoolean("SWITCH_SUCCESS", true) ? "successful" : "unsuccessful");
			} else {
				switchSuccess = "Switch success is unknown";
			}
			NitroUtils.longDebugToast(this, switchSuccess);

			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results or results without an intent are ignored, and the activity stays open.
		if (resultCode == RESULT_OK && data != null) {
			if ("com.google.code.apndroid.intent.REQUEST_RESULT".equals(data.getAction())) {
				// Action is good - handle the result
				handleResult(requestCode, data.getExtras());
			}
		}
	}

}
