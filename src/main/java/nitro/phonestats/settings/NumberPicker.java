/*
 * Holds an int within an inclusive range and keeps a text field in step with it, changing the
 * value through button clicks, held buttons and typed text. All user changes go through
 * changeCurrent, which wraps at the ends, updates the field, and notifies the listener only on a
 * real change. setRange and setCurrent clamp instead and stay silent. Holding a button starts
 * mRepeater on the Handler, which reposts itself while mIncrementing or mDecrementing is set. A
 * touch release, a cancel, or detaching from the window clears both flags and removes the pending
 * run.
 */
package nitro.phonestats.settings;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nitro.phonestats.R;

/**
 * A number picker: an increment button, an input field and a decrement button (R.layout.
 * number_picker). Clicking a button steps the value by one, holding it repeats the step every
 * speed milliseconds; stepping past an end wraps around to the other end. A typed value is taken
 * when the input field loses focus and is clamped to the range.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	/**
	 * Created with the constructing thread's looper, so repeated steps run on the thread that owns
	 * the views.
	 */
	private final Handler mHandler = new Handler();
	private final TextView mInput;
	private final View mIncrementButton;
	private final View mDecrementButton;

	private OnChangedListener mListener;
	private int mStart = 0;
	/**
	 * The range defaults to 0..100 until setRange is called.
	 */
	private int mEnd = 100;
	private int mCurrent = 0;
	/**
	 * Held buttons step every 300 ms unless setSpeed changes it.
	 */
	private long mSpeed = 300;
	private boolean mIncrementing;
	private boolean mDecrementing;

	/**
	 * Each run steps once and schedules the next. When both flags are false it does not repost,
	 * which ends the chain.
	 */
	private final Runnable mRepeater = new Runnable() {
		public void run() {
			if (mIncrementing) {
				changeCurrent(mCurrent + 1);
				mHandler.postDelayed(this, mSpeed);
			} else if (mDecrementing) {
				changeCurrent(mCurrent - 1);
				mHandler.postDelayed(this, mSpeed);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		mIncrementButton = findViewById(R.id.number_picker_button_increment);
		mDecrementButton = findViewById(R.id.number_picker_button_decrement);
		mInput = (TextView) findViewById(R.id.number_picker_input);

		OnClickListener stepper = new OnClickListener() {
			public void onClick(View v) {
				// Typed text is taken first, so the step starts from what the user sees.
				validateInput();
				// Stepping wraps: at the range end an increment goes to the start.
				changeCurrent(v == mIncrementButton ? mCurrent + 1 : mCurrent - 1);
			}
		};
		OnLongClickListener repeater = new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Takes any typed text and drops focus from the field before repeating, so the
				// repeated steps start from the typed value and the field is not being edited
				// while it counts.
				validateInput();
				mInput.clearFocus();
				mIncrementing = v == mIncrementButton;
				mDecrementing = !mIncrementing;
				// post runs the first step on the next loop pass; later steps follow every mSpeed
				// milliseconds.
				mHandler.post(mRepeater);
				// Returning true consumes the long press, so no extra single-click step is added
				// when the finger lifts.
				return true;
			}
		};
		OnTouchListener releaser = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					stopRepeating();
				}
				// Returning false lets the button keep handling the touch, so its press state and
				// click still work.
				return false;
			}
		};
		mIncrementButton.setOnClickListener(stepper);
		mIncrementButton.setOnLongClickListener(repeater);
		mIncrementButton.setOnTouchListener(releaser);
		mDecrementButton.setOnClickListener(stepper);
		mDecrementButton.setOnLongClickListener(repeater);
		mDecrementButton.setOnTouchListener(releaser);

		mInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		mInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateInput();
				}
			}
		});

		// Shows the initial value 0 in the field.
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the range, both ends included, and clamps the current value into it. Does not notify.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Narrowing the range pulls the current value in without a listener call. For example,
		// current 150 with setRange(0, 99) leaves 99.
		mCurrent = clamp(mCurrent);
		updateView();
	}

	/**
	 * Sets the value, clamped to the range, without notifying the listener.
	 */
	public void setCurrent(int current) {
		mCurrent = clamp(current);
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * The delay in milliseconds between two steps while a button is held.
	 */
	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-posting runnable so it does not keep stepping a view that is no longer
		// shown.
		stopRepeating();
		super.onDetachedFromWindow();
	}

	private void stopRepeating() {
		mIncrementing = false;
		mDecrementing = false;
		mHandler.removeCallbacks(mRepeater);
	}

	/**
	 * Steps wrap around: one above the end is the start, one below the start is the end.
	 */
	private void changeCurrent(int current) {
		// Only one step past an end reaches this method. In 0..99, a step from 99 gives 100 and
		// wraps to 0, and a step from 0 gives -1 and wraps to 99.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int old = mCurrent;
		mCurrent = current;
		updateView();
		// With a one-value range a step wraps back to the same value, so the listener is not
		// called.
		if (old != current && mListener != null) {
			mListener.onChanged(this, old, current);
		}
	}

	/**
	 * Takes the typed number, clamped to the range; text that is no number shows the current value
	 * again.
	 */
	private void validateInput() {
		String text = mInput.getText().toString().trim();
		int typed;
		try {
			// Empty text and numbers too large for an int both throw, and the shown value is
			// restored.
			typed = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			updateView();
			return;
		}
		// Clamping first means a typed value beyond the range sticks to the nearest end instead of
		// wrapping; 150 typed into 0..99 becomes 99.
		changeCurrent(clamp(typed));
	}

	private int clamp(int value) {
		if (value < mStart)
			return mStart;
		if (value > mEnd)
			return mEnd;
		return value;
	}

	private void updateView() {
		String text = Integer.toString(mCurrent);
		// Rewriting an unchanged text would move the cursor while the user types.
		if (!text.equals(mInput.getText().toString())) {
			mInput.setText(text);
		}
	}
}
