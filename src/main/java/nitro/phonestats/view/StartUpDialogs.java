/*
 * Decides at startup whether to show a welcome or a what's-new dialog, and builds it. showDialogs
 * checks the install and first-sync state plus a stored flag, sets the flag before showing, and
 * hands the caller's listener to the dialog's only button. The what's-new body is a two-page
 * flipper with free and premium text, switched by radio buttons placed on each page.
 */
package nitro.phonestats.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;

public class StartUpDialogs {

	/**
	 * Shows the Welcome view important for import or whats new notice.
	 */
	public static boolean showDialogs(Context ctx, DialogInterface.OnClickListener onClickListener) {
		// Returns true when a dialog was shown. Both dialogs are not cancelable, so the caller's
		// listener runs once the user presses the button.
		boolean shown = true;
		
		if (Settings.isFreshInstall(ctx) && StatManager.getInstance(ctx).firstSyncNeeded()) {
			NitroUtils.longDebugToast(ctx, "Show Welcome + Whats New integrated");
			// Setting the flag here keeps what's new from following the welcome on a later start.
			Settings.setWhatsNewShown(ctx.getApplicationContext());
			createWelcome(ctx, onClickListener);
		} 
		else if (!Settings.wasWhatsNewShown(ctx)) {
			NitroUtils.longDebugToast(ctx, "Show Whats New");
			// The flag is set before the dialog shows, so the notice appears once even if the app
			// closes while it is open.
			Settings.setWhatsNewShown(ctx.getApplicationContext());
			createWhatsNew(ctx, onClickListener);
		}
		else shown = false;
	
		return shown;
	}


	private static void createWhatsNew(Context ctx, DialogInterface.OnClickListener listener) {
		View view = buildPremiumWhatsNew(ctx);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(R.string.dialog_title_whats_new).setView(view)
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.button_close, listener);

	    AlertDialog alert = builder.create();
	    alert.show();
		
	}
	

	private static ViewFlipper buildPremiumWhatsNew(Context ctx) {
	    final LayoutInflater factory = LayoutInflater.from(ctx);
		// Both pages inflate the same layout, so every id lookup below is done on its own page to
		// reach that page's content frame and buttons.
		final View viewFree = factory.inflate(R.layout.whatsnew, null);
		final View whatsNewContent = buildScrollableSizedTextView(ctx, R.string.update_text);
		final View whatsNewPremiumContent = buildScrollableSizedTextView(ctx, R.string.update_text_premium);
		
		final ViewFlipper flipper = new ViewFlipper(ctx);
		flipper.addView(viewFree);
		final View flipperFree = flipper.getChildAt(0);
		final FrameLayout container = (FrameLayout) flipperFree.findViewById(R.id.whatsNewContent);
		container.addView(whatsNewContent);
		
		final View viewPremium = factory.inflate(R.layout.whatsnew, null);
		flipper.addView(viewPremium);
		final View flipperPremium = flipper.getChildAt(1);
		final FrameLayout containerP = (FrameLayout) flipperPremium.findViewById(R.id.whatsNewContent);
		containerP.addView(whatsNewPremiumContent);
		
		flipper.setDisplayedChild(0);
		
        final RadioGroup radioBtnsFree = (RadioGroup) flipperFree.findViewById(R.id.whatsNewBtns);
		// Each page's group starts with the button naming that page checked, so the selection
		// matches the page on screen.
		radioBtnsFree.check(R.id.freeButton);
        final RadioGroup radioBtnsPremium = (RadioGroup) flipperPremium.findViewById(R.id.whatsNewBtns);
    	radioBtnsPremium.check(R.id.premiumButton);
    	        
        // showFreeButton is on the premium page, and showPremiumButton is on the free page. Each one
        // checks the target page's own button before flipping to it.
        final RadioButton showFreeButton = (RadioButton) flipperPremium.findViewById(R.id.freeButton);
        final RadioButton showPremiumButton = (RadioButton) flipperFree.findViewById(R.id.premiumButton);
    	// Clicking a button moves the check within the page being left. For example, going free,
    	// premium, free leaves the premium page's group on free, so the re-check restores premium
    	// there before flipping back.
    	showPremiumButton.setOnClickListener(new View.OnClickListener() {
    	     public void onClick(View v) {
    	    	 ((RadioGroup) flipperPremium.findViewById(R.id.whatsNewBtns)).check(R.id.premiumButton);
    	    	 flipper.setDisplayedChild(1);
  	     }
    	});
    	showFreeButton.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	 			((RadioGroup) flipperFree.findViewById(R.id.whatsNewBtns)).check(R.id.freeButton);
				 flipper.setDisplayedChild(0);
	     }
		});
		return flipper;
	}

	private static void createWelcome(Context ctx, DialogInterface.OnClickListener listener) {
		ScrollView svMessage = buildScrollableSizedTextView(ctx, R.string.welcome_text);
	
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(R.string.dialog_title_welcome).setView(svMessage)
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.button_continue_import, listener);

	    AlertDialog alert = builder.create();
	    alert.show();
		
	}
	
	private static ScrollView buildScrollableSizedTextView(Context ctx, int resid) {
		final ScrollView svMessage = new ScrollView(ctx);
		final TextView tv = new TextView(ctx);
		// setPadding takes pixels and setTextSize(float) takes scaled pixels, so the padding stays
		// fixed across screen densities while the size 13 text scales.
		svMessage.setPadding(14, 2, 10, 12);
		svMessage.addView(tv);
		tv.setText(resid);
		tv.setTextSize(13);
		return svMessage;
	}
	
	
}
