/*
 * Builds the app's About dialog from the about layout: a linkified light gray message plus four
 * buttons that each start an activity through the given context. Every listener captures ctx, so
 * that context must be able to start activities. The dialog is returned unshown, with a close
 * button and cancel on an outside tap.
 */
package nitro.phonestats.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.activities.PremiumAdActivity;

public class AboutDialogFactory {

	public static Dialog createAboutDialog(final Context ctx) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(ctx.getString(R.string.about_title));
		// A null listener still closes the dialog, because an alert dialog dismisses itself after
		// any of its buttons is pressed.
		dialog.setNeutralButton(R.string.button_close, null);

		View view = LayoutInflater.from(ctx).inflate(R.layout.about, null);
		TextView messageText = (TextView)view.findViewById(R.id.about_text);
		messageText.setText(R.string.about);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());


		// Setting a movement method makes the TextView hold its text as a Spannable, so this cast
		// works only after that call. Linkify then adds its spans in place, and the text is set
		// again so they show.
		Spannable spanText = (Spannable)messageText.getText();
		messageText.setTextColor(Color.LTGRAY);
		Linkify.addLinks(spanText, Linkify.ALL);
		messageText.setText(spanText);

		Button upgradeBtn = (Button)view.findViewById(R.id.about_upgrade);
		upgradeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, PremiumAdActivity.class);
				ctx.startActivity(intent);
			}
		});

		Button facebookBtn = (Button)view.findViewById(R.id.about_facebook);
		facebookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://community.example/group"));
		         ctx.startActivity(intent);
			}
		});
		
		Button homepageBtn = (Button) view.findViewById(R.id.about_homepage);
		homepageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example"));
		         ctx.startActivity(intent);
			}
		});

		Button shareAppBtn = (Button) view.findViewById(R.id.about_share_app);
		shareAppBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends a plain-text subject and body through a system chooser, so the user picks
				// the target app each time. The flag drops the chosen activity from this task when
				// the task is reset.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.setType("text/plain");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_share_subject));
				shareIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.app_share_text));
				ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.app_share_chooser)));
			}
		});
		
		// These padding values are raw pixels, not density-independent units.
		view.setPadding(14, 2, 10, 12);
		dialog.setView(view);

		AlertDialog adialog = dialog.create();
		adialog.setCanceledOnTouchOutside(true);
		return adialog;
	}

}
