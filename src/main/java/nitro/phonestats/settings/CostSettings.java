package nitro.phonestats.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.core.StatManager;
import nitro.phonestats.core.helper.NitroUtils;
import nitro.phonestats.settings.core.Settings;

/**
 * Screen for per-feature prices. Values are loaded once in onCreate and written back whenever the
 * activity is paused, not when the save button is pressed.
 */
public class CostSettings extends Activity {
	private EditText minutePrice;
	private EditText messagePrice;
	private EditText dataPrice;
	private EditText basePrice;
	private EditText unitPrice;
	private EditText connectionPrice;
	private Spinner costsCurrency;
	private CheckBox useCallCosts, useSmsCosts, useUnitCosts, useDataCosts;
	private CheckBox useBasicCosts;
	private CheckBox useConnectionCosts;
	private boolean wrongPrice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.costsettings);
		
		costsCurrency= (Spinner) findViewById(R.id.costs_currency);
		Button saveButton= (Button) findViewById(R.id.savebutton_costs);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only closes the screen; the values are stored by save() from onPause.
				finish();
			}
		});

		minutePrice=(EditText) findViewById(R.id.costs_minute);
		messagePrice=(EditText) findViewById(R.id.costs_message);
		dataPrice= (EditText) findViewById(R.id.costs_data);
		unitPrice= (EditText) findViewById(R.id.costs_unit);
		basePrice= (EditText) findViewById(R.id.costs_basic_fee);
		connectionPrice= (EditText) findViewById(R.id.costs_connection_fee);
		
		useCallCosts= (CheckBox) findViewById(R.id.use_call_costs);
		useSmsCosts= (CheckBox) findViewById(R.id.use_sms_costs);
		useUnitCosts= (CheckBox) findViewById(R.id.use_unit_costs);
		useDataCosts= (CheckBox) findViewById(R.id.use_costs_data);
		useBasicCosts= (CheckBox) findViewById(R.id.use_basic_fees);
		useConnectionCosts= (CheckBox) findViewById(R.id.use_connection_fee);
		
		
		// All six currency labels show the same currency from NitroUtils.
		String currency= NitroUtils.getCurrency();

		((TextView) findViewById(R.id.cost_label1)).setText(currency);
		((TextView) findViewById(R.id.cost_label2)).setText(currency);
		((TextView) findViewById(R.id.cost_label4)).setText(currency);
		((TextView) findViewById(R.id.cost_label3)).setText(currency);
		((TextView) findViewById(R.id.cost_label5)).setText(currency);
		((TextView) findViewById(R.id.cost_label6)).setText(currency);
		costsCurrency.setEnabled(true);
		
		// Every price is filled in, also for disabled features, so save() writes it back unchanged.
		if (Settings.useCallCostsFeature(this)){
			useCallCosts.setChecked(true);
		}
		minutePrice.setText(String.valueOf(Settings.getMinutePrice(this)));
		if (Settings.useSMSCostsFeature(this)){
			useSmsCosts.setChecked(true);
		}
		messagePrice.setText(String.valueOf(Settings.getMessagePrice(this)));
		if (Settings.useDataCostFeature(this)){
			useDataCosts.setChecked(true);
		}
		dataPrice.setText(String.valueOf(Settings.getDataPrice(this)));
		if (Settings.useUnitCosts(this)){
			useUnitCosts.setChecked(true);
		}
		unitPrice.setText(String.valueOf(Settings.getUnitsCosts(this)));
		if (Settings.useConnectionFee(this)){
			useConnectionCosts.setChecked(true);
		}
		connectionPrice.setText(String.valueOf(Settings.getConnectionFees(this)));
		if (Settings.useBasicFees(this)){
			useBasicCosts.setChecked(true);
		}
		basePrice.setText(String.valueOf(Settings.getBasicFees(this)));
		
		// The checkboxes were set above before any listener was attached, so no listener ran and
		// the price fields' enabled state has to be synced by hand here. These lines only enable,
		// never disable.
		if (useCallCosts.isChecked()){
			minutePrice.setEnabled(true);
		}
		if (useSmsCosts.isChecked()){
			messagePrice.setEnabled(true);
		}
		if (useDataCosts.isChecked()){
			dataPrice.setEnabled(true);
		}
		if (useUnitCosts.isChecked()){
			unitPrice.setEnabled(true);
		}
		if (useConnectionCosts.isChecked()){
			connectionPrice.setEnabled(true);
		}
		if (useBasicCosts.isChecked()){
			basePrice.setEnabled(true);
		}
		//check which feature should be shown
		checkUnitCostFeature();
		
		// Attached after the initial setChecked calls so loading the stored state does not run
		// these handlers.
		useCallCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					//use call cost feature
					minutePrice.setEnabled(true);
				} else {
					minutePrice.setEnabled(false);
				}
			}
		});
		
		useSmsCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					messagePrice.setEnabled(true);
				} else {
					messagePrice.setEnabled(false);
				}
				
			}
		});
		
		useUnitCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					unitPrice.setEnabled(true);
				} else {
					unitPrice.setEnabled(false);
				}
			}
		});

		useDataCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					dataPrice.setEnabled(true);
				} else {
					dataPrice.setEnabled(false);
				}
			}
		});
		
		useConnectionCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					connectionPrice.setEnabled(true);
				} else {
					connectionPrice.setEnabled(false);
				}
			}
		});

		useBasicCosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					basePrice.setEnabled(true);
				} else {
					basePrice.setEnabled(false);
				}
			}
		});
	}
	
	
	/**
	 * Check if the unit settings should be used
	 * or if separate settings for call and sms should be used
	 */
	private void checkUnitCostFeature(){
		//check if the simple or detailed setting should be shown
		if (Settings.useUnitLimit(this)){
			//use the simple setting
			findViewById(R.id.call_cost_row1).setVisibility(View.GONE);
			// Unit mode: the call and SMS rows and their checkboxes are only hidden, so their
			// checked state and prices are still saved.
			findViewById(R.id.call_cost_row2).setVisibility(View.GONE);
			findViewById(R.id.sms_cost_row1).setVisibility(View.GONE);
			findViewById(R.id.sms_cost_row2).setVisibility(View.GONE);
			findViewById(R.id.unit_cost_row1).setVisibility(View.VISIBLE);
			findViewById(R.id.unit_cost_row2).setVisibility(View.VISIBLE);
			findViewById(R.id.unit_cost_divider).setVisibility(View.VISIBLE);
			useSmsCosts.setVisibility(View.GONE);
			useCallCosts.setVisibility(View.GONE);
			useUnitCosts.setVisibility(View.VISIBLE);		
		} else {
			//use detailed setting
			findViewById(R.id.call_cost_row1).setVisibility(View.VISIBLE);
			// Detailed mode hides the unit rows the same way; the unit checkbox keeps its value.
			findViewById(R.id.call_cost_row2).setVisibility(View.VISIBLE);
			findViewById(R.id.sms_cost_row1).setVisibility(View.VISIBLE);
			findViewById(R.id.sms_cost_row2).setVisibility(View.VISIBLE);
			findViewById(R.id.unit_cost_row1).setVisibility(View.GONE);
			findViewById(R.id.unit_cost_row2).setVisibility(View.GONE);
			findViewById(R.id.unit_cost_divider).setVisibility(View.GONE);
			useSmsCosts.setVisibility(View.VISIBLE);
			useCallCosts.setVisibility(View.VISIBLE);
			useUnitCosts.setVisibility(View.GONE);
		}
	}

	/** The price in this field; text that is no number keeps the stored price and is reported. */
	private float price(EditText field, float stored) {
		try {
			return Float.parseFloat(field.getText().toString());
		} catch (NumberFormatException e) {
			wrongPrice= true;
			return stored;
		}
	}

	/**
	 * Writes the on/off flags first, then all six prices. The flags are stored even if a price
	 * fails to parse.
	 */
	protected void save() {
		NitroUtils.shortDebugToast(this, "Save data");
		
		//check on/off values
		Settings.setUseCallCostFeature(this, useCallCosts.isChecked());
		Settings.setUseSmsCostFeature(this, useSmsCosts.isChecked());
		Settings.setUseDataCostFeature(this, useDataCosts.isChecked());
		Settings.setUseUnitCostFeature(this, useUnitCosts.isChecked());
		Settings.setUseBasicFeeFeature(this, useBasicCosts.isChecked());
		Settings.setUseConnectionFeeFeature(this, useConnectionCosts.isChecked());
		
		// All six fields are parsed, whether their feature is checked or hidden. Empty or
		// non-numeric text, e.g. "" or "1,5", keeps that price as stored and is reported once.
		wrongPrice= false;
		//get default costs
		Settings.setMinutePrice(this, price(minutePrice, Settings.getMinutePrice(this)));
		Settings.setMessagePrice(this, price(messagePrice, Settings.getMessagePrice(this)));
		Settings.setDataPrice(this, price(dataPrice, Settings.getDataPrice(this)));
		Settings.setUnitPrice(this, price(unitPrice, Settings.getUnitsCosts(this)));
		//get basic fees
		Settings.setBasicFees(this, price(basePrice, Settings.getBasicFees(this)));
		Settings.setConnectionFees(this, price(connectionPrice, Settings.getConnectionFees(this)));
		if (wrongPrice)
			StatManager.getInstance(getApplicationContext()).postError("Wrong cost setting format");
		
		// Listeners are notified whether or not a price was wrong.
		StatManager.getInstance(getApplicationContext()).firePreferenceChange("costs settings");
	}
	
	@Override
	protected void onPause() {
		// Saving here rather than in the button handler means leaving by the back key, or going to
		// the background, also stores the values.
		save();
		super.onPause();
	}
}
