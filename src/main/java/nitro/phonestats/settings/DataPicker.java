/*
 * Combines a NumberPicker for the amount with a text view acting as a unit toggle, giving one
 * input for a size in bytes. The value in bytes is always the amount times the current unit's
 * size. mUnitIndex is the state both listeners read: amount changes report old and new bytes in
 * the current unit, and unit clicks report the change from rescaling the same amount. setBytes
 * goes the other way, splitting a byte count into a unit and an amount.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nitro.phonestats.R;

/**
 * Picks an amount of bytes as a number (a NumberPicker, R.id.data_picker_amount) and a unit (a
 * button, R.id.data_picker_unit, that switches between MB and GB). The listener hears every change
 * of either part as bytes.
 */
public class DataPicker extends LinearLayout {

	public interface OnBytesChangedListener {
		void onChanged(DataPicker view, long oldBytes, long newBytes);
	}

	/**
	 * Binary units: one MB is 1048576 bytes and one GB is 1073741824 bytes.
	 */
	private static final long MB = 1024L * 1024L;
	private static final long GB = 1024L * MB;
	private static final String[] UNIT_NAMES = { "MB", "GB" };
	/**
	 * Parallel to UNIT_NAMES; mUnitIndex picks both the label and the factor.
	 */
	private static final long[] UNIT_BYTES = { MB, GB };
	/**
	 * Upper bound of the amount. 99999 GB is about 1.07e14 bytes, which fits a long, so byte
	 * products never overflow.
	 */
	private static final int MAX_AMOUNT = 99999;

	private final NumberPicker mAmount;
	private final TextView mUnit;
	private int mUnitIndex = 0;
	private OnBytesChangedListener mListener;

	public DataPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.data_picker, this, true);

		mAmount = (NumberPicker) findViewById(R.id.data_picker_amount);
		mAmount.setRange(0, MAX_AMOUNT);
		mAmount.setOnChangeListener(new NumberPicker.OnChangedListener() {
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				// oldVal is an int, but multiplying by the long factor computes in long, so large
				// GB amounts do not overflow.
				notifyChange(oldVal * UNIT_BYTES[mUnitIndex], getBytes());
			}
		});

		mUnit = (TextView) findViewById(R.id.data_picker_unit);
		mUnit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The number stays, so 5 MB becomes 5 GB.
				long oldBytes = getBytes();
				// Cycles through the units; with two units, each click flips between MB and GB.
				mUnitIndex = (mUnitIndex + 1) % UNIT_NAMES.length;
				mUnit.setText(UNIT_NAMES[mUnitIndex]);
				notifyChange(oldBytes, getBytes());
			}
		});
		mUnit.setText(UNIT_NAMES[mUnitIndex]);
	}

	public void setOnBytesChangedListener(OnBytesChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the amount in the largest unit that divides it evenly; a rest below one MB is dropped.
	 * Does not notify.
	 */
	public void setBytes(long bytes) {
		if (bytes < 0)
			bytes = 0;
		// Starts from MB and moves to a larger unit only if that unit divides the bytes exactly.
		// For example, 3221225472 bytes shows 3 GB, 1610612736 bytes (1.5 GB) shows 1536 MB, and
		// 500000 bytes shows 0 MB.
		mUnitIndex = 0;
		for (int i = UNIT_BYTES.length - 1; i > 0; i--) {
			if (bytes >= UNIT_BYTES[i] && bytes % UNIT_BYTES[i] == 0) {
				mUnitIndex = i;
				break;
			}
		}
		mUnit.setText(UNIT_NAMES[mUnitIndex]);
		long amount = bytes / UNIT_BYTES[mUnitIndex];
		// Amounts above MAX_AMOUNT are cut to 99999. NumberPicker.setCurrent clamps too and does
		// not notify, so setBytes never reaches the listener.
		mAmount.setCurrent((int) Math.min(amount, MAX_AMOUNT));
	}

	private long getBytes() {
		return mAmount.getCurrent() * UNIT_BYTES[mUnitIndex];
	}

	private void notifyChange(long oldBytes, long newBytes) {
		// Equal values are dropped, so switching units while the amount is 0 reports nothing.
		if (oldBytes != newBytes && mListener != null) {
			mListener.onChanged(this, oldBytes, newBytes);
		}
	}
}
