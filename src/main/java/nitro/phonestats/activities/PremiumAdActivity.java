/*
 * Shows the premium promotion layout and wires its two buttons, each of which hands a fixed URI to
 * whichever app handles ACTION_VIEW for it; the screen keeps no state of its own.
 */
package nitro.phonestats.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import nitro.phonestats.R;

/**
 * The upgrade screen: shows what the premium key adds and links to where it can be bought. It
 * only links; premium is unlocked by installing the key package, never from here.
 */
public class PremiumAdActivity extends Activity {
	/**
	 * The market page of the key package, as the widget settings link it.
	 */
	private static final String MARKET_URI = "market://search?q=pname:nitro.phonestats.key";
	/**
	 * The homepage, where buying the key by PayPal is offered.
	 */
	private static final String PAYPAL_URI = "http://homepage.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no buttons to
		// attach listeners to.
		setContentView(R.layout.premium_promotion);

		findViewById(R.id.button_market).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market scheme's pname search opens the store app on the key package's
				// listing.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(MARKET_URI));
				startActivity(goToMarket);
			}
		});

		findViewById(R.id.button_paypal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two-argument constructor sets the data URI directly, with the same effect as
				// setData on the market button.
				Intent goToPaypal = new Intent(Intent.ACTION_VIEW, Uri.parse(PAYPAL_URI));
				startActivity(goToPaypal);
			}
		});
	}
}
