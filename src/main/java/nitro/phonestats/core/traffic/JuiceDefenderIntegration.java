/*
 * Asks another installed app, through broadcast intents, to turn mobile data off or back on; both
 * methods send the same action with a fixed tag and a reply request, differing only in the
 * mobile-data extra.
 */
package nitro.phonestats.core.traffic;

import android.content.Context;
import android.content.Intent;

public class JuiceDefenderIntegration {
    
    /**
     * Used as the tag extra in both broadcasts.
     */
    final private static String TAG = "DroidStats";
    
    final public static String ACTION_TOGGLE_MOBILE_DATA = "com.latedroid.juicedefender.action.TOGGLE_MOBILE_DATA";
    final public static String EXTRA_TAG = "tag";
    final public static String EXTRA_REQUEST_REPLY = "reply";
    final public static String EXTRA_MOBILE_DATA = "mobiledata";
    final public static String MOBILE_DATA_ALLOWED = "allowed";
    final public static String MOBILE_DATA_DISABLED = "disabled";
    
    /**
     * sendBroadcast returns at once; nothing in this class receives the requested reply.
     */
    public static void disableMobileData(Context context){
        context.sendBroadcast(new Intent(ACTION_TOGGLE_MOBILE_DATA)
        .putExtra(EXTRA_TAG, TAG)
        .putExtra(EXTRA_REQUEST_REPLY, true)
        .putExtra(EXTRA_MOBILE_DATA, MOBILE_DATA_DISABLED)
        );
    }
    
    /**
     * Same as disableMobileData except the extra is the allowed value.
     */
    public static void allowMobileData(Context context){
        context.sendBroadcast(new Intent(ACTION_TOGGLE_MOBILE_DATA)
        .putExtra(EXTRA_TAG, TAG)
        .putExtra(EXTRA_REQUEST_REPLY, true)
        .putExtra(EXTRA_MOBILE_DATA, MOBILE_DATA_ALLOWED)
        );
    }

}
