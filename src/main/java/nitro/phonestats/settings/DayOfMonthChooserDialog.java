/*
 * Shows a dialog with a number picker limited to 1 through 31. Each change puts the chosen day in
 * the title and is forwarded to an optional callback. The close button only clears the picker's
 * focus, and callers read the result with getDayOfMonth.
 */
package nitro.phonestats.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import nitro.phonestats.R;

/**
 * A dialog that allows the user to choose a day of the month.
 */
public class DayOfMonthChooserDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private NumberPicker mDayOfMonth;

	public DayOfMonthChooserDialog(Context context, int day,
			NumberPicker.OnChangedListener callback) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				R.layout.cron_picker_monthly_day_dialog, null);
		setButton(context.getText(R.string.button_close), this);
		setView(view);

		mDayOfMonth = (NumberPicker) view
				.findViewById(R.id.cron_picker_monthly_day_of_month);
		mDayOfMonth.setSpeed(100L);
		mDayOfMonth.setRange(1, 31);
		mDayOfMonth.setCurrent(day);
		// The title is set only inside this listener, so it shows no day until the first change.
		mDayOfMonth.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				setTitle(getContext().getString(
								R.string.cron_picker_monthly_day_of_month_n,
								Integer.toString(mDayOfMonth.getCurrent())));
				// The callback may be null; changes then only update the title.
				if (callback != null) {
					callback.onChanged(picker, oldVal, newVal);
				}
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mDayOfMonth.clearFocus();
	}

	public int getDayOfMonth() {
		return mDayOfMonth.getCurrent();
	}

	public void setDayOfMonth(int day) {
		mDayOfMonth.setCurrent(day);
	}
}
