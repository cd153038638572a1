/*
 * Edits a whole-number prefix and an on/off flag for country code correction in a dialog.
 * onSetInitialValue loads the persisted number (or the default) and the flag from Settings, and
 * keeps both as the initial and the last values. The dialog view is built by the inner
 * CountryCodeCorrectionView, whose constructor assigns the outer fields countrycode and
 * useCountrcode. onBindDialogView then fills those fields from the last values, so the view must
 * exist before binding. Pressing OK persists the number, writes the flag to Settings, and marks a
 * correction state when either differs from its initial value.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nitro.phonestats.R;
import nitro.phonestats.settings.core.Settings;

/**
 * Preference that allows to define a country code prefix used in case phonenumbers
 * are missing that prefix.
 */
public class CountryCodeCorrectionPreference extends DialogPreference {
	/**
	 * Package-private and assigned only by the inner view's constructor; both are null until the
	 * dialog view has been created.
	 */
	CheckBox useCountrcode;
	EditText countrycode;
	/**
	 * Initial values are set only in onSetInitialValue, so later OK presses compare against them
	 * rather than against the last saved pair.
	 */
	private boolean initialSelection;
	private int initialValue;
	private boolean lastSelection;
	private int lastValue;

	public CountryCodeCorrectionPreference(Context ctxt) {
    this(ctxt, null);
  }
  
  public CountryCodeCorrectionPreference(Context ctxt, AttributeSet attrs) {
    this(ctxt, attrs, 0);
  }
  
  public CountryCodeCorrectionPreference(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    setPositiveButtonText(R.string.button_ok);
    setNegativeButtonText(R.string.button_cancel);
  }
  
  @Override
  protected View onCreateDialogView() {
    return(new CountryCodeCorrectionView(getContext()));
  }
  
  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
    
    countrycode.setText(String.valueOf(lastValue));
    useCountrcode.setChecked(lastSelection);
    countrycode.setEnabled(lastSelection);
 }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    // The value is stored only on OK, only if the text is a number of 1 to 9 digits (an empty
    // field is not taken) and only if the change listener accepts it.
    if (positiveResult && countrycode.getText().toString().matches("[0-9]{1,9}")
    		&& callChangeListener(Integer.parseInt(countrycode.getText().toString()))) {
    	
    	// The 1 to 9 digit check keeps parseInt within int range: the largest accepted value,
    	// 999999999, is below Integer.MAX_VALUE.
    	lastValue=Integer.parseInt(countrycode.getText().toString());
    	lastSelection=useCountrcode.isChecked();
    	persistInt(lastValue);
      
    	// The flag goes to Settings, while the number is persisted under this preference's own
    	// key.
    	Settings.setUseCountryCorrection(getContext().getApplicationContext(), lastSelection);
    	//if value or selection changed -> recalculate numbers
    	if (lastSelection!=initialSelection || lastValue!=initialValue)
    		Settings.setCorrectionState(getContext().getApplicationContext(), 1);
    }
  }
  
  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Falls back to 49 when the XML attribute holds no integer.
    return(a.getInt(index, 49));
  }
  
  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	    // The fallback passed to getPersistedInt is the current lastValue, which is 0 unless it
	    // was set earlier.
	    lastValue = restoreValue ? getPersistedInt(lastValue)
	        : ((Integer)defaultValue).intValue();
	    initialSelection=Settings.useCountryCodeCorrection(getContext());
	    lastSelection=initialSelection;
	    initialValue=lastValue;
	}
  
  /**
   * A non-static inner class, so it can assign the outer preference's fields directly.
   */
  public class CountryCodeCorrectionView extends LinearLayout {
      public CountryCodeCorrectionView(Context context) {
        super(context);
        
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
        		LayoutParams.WRAP_CONTENT));
        
        inflate(context,R.layout.countrycodecorrection,this);
        
        countrycode = (EditText) findViewById(R.id.pref_ccc_countrycode);
        // Refreshes the example line on every edit, so the preview follows the typed prefix.
        countrycode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkExamples();
			}
		});
        
        useCountrcode = (CheckBox) findViewById(R.id.pref_ccc_useCCC);
        useCountrcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					countrycode.setEnabled(true);
				} else {
					countrycode.setEnabled(false);
				}
				checkExamples();
			}
		});
        
        // Shows an example before any edit. The checkbox has not been set from lastSelection yet,
        // so this first preview reflects the layout's default state.
        checkExamples();
      }

	/**
	 * When unchecked, shows a fixed sample. When checked, puts the typed text after "+"; for
	 * example, typing "12" shows "0176 12 34 56 -> +12176123456".
	 */
	protected void checkExamples() {
		TextView examples = (TextView) findViewById(R.id.pref_ccc_transformation_examples);
		if (!useCountrcode.isChecked()){
			examples.setText("0176 12 34 56 -> 0176123456");
		} else {
			examples.setText("0176 12 34 56 -> +"+countrycode.getText()+"176123456");
		}
	}
    }
}
