/*
 * Wraps a DataPicker in an AlertDialog with a single close button and a text view under the
 * picker. The caller's listener is handed straight to the picker, so values arrive while the user
 * edits rather than when the dialog closes. The dialog keeps no value of its own.
 */
package nitro.phonestats.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nitro.phonestats.R;

/**
 * A dialog around a DataPicker with an info text below it. Every change in the picker goes to the
 * callback at once; the close button only commits a number still being typed.
 */
public class DataPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private final DataPicker mPicker;

	/**
	 * The callback may be null; the info text may be null to leave the text view empty.
	 */
	public DataPickerDialog(Context context, long bytes,
			DataPicker.OnBytesChangedListener callback, String infoText) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.data_picker_dialog, null);
		setButton(context.getText(R.string.button_close), this);
		setView(view);

		mPicker = (DataPicker) view.findViewById(R.id.data_picker_dialog_picker);
		// setBytes runs before the listener is attached and does not notify, so the start value
		// never reaches the callback.
		mPicker.setBytes(bytes);
		mPicker.setOnBytesChangedListener(callback);

		TextView info = (TextView) view.findViewById(R.id.data_picker_dialog_info_text);
		info.setText(infoText);
	}

	/**
	 * AlertDialog dismisses itself after this button handler returns, so the focus change here
	 * happens while the picker still exists.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Losing focus makes the amount field take its typed text, which reaches the callback
		// before the dialog closes.
		mPicker.clearFocus();
	}
}
