package nitro.phonestats.view.quickaction;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import nitro.phonestats.R;

/**
 * Quick Info content. Add a description of an elements. Add a description on an
 * element which has own onClick functionality. Add a view element on an element
 * which is in a list view.
 * 
 */
public class QuickInfo extends ImageView {

	public QuickInfo(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickInfo(Context context) {
		this(context, null);
	}

	public QuickInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		setImageResource(R.drawable.btn_info);
		setFocusable(false);
		// setOnClickListener makes the view clickable again, so only an icon that never got a text
		// or a view stays unclickable.
		setClickable(false);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.QuickInfo, 0, 0);
			String text = a.getString(0);
			// An unset attribute yields null, which is still passed on, so a click listener is
			// installed either way.
			setText(text);
			a.recycle();
		}
	}

	/**
	 * This creates a info quick action dialog and assigns it to the info icon
	 * (this)
	 * 
	 * @param string
	 *            the description text
	 */
	public void setText(final String string) {
		final ActionItem infoText = new ActionItem();
		infoText.setTitle(string);

		// Each call replaces the listener set by any earlier setText or setView call. The last
		// call wins.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is created on every click, reusing the same item.
				final QuickAction qa = new QuickAction(QuickInfo.this);
				qa.addActionItem(infoText);
				qa.show();
			}
		});
	}

	/**
	 * This creates a quick action dialog showing the given view and assigns it
	 * to the info icon (this)
	 * 
	 * @param view
	 *            the view resource shown in the dialog
	 * @param data
	 *            the data for the view
	 * @param additionalOnClickListener
	 *            optional listener called before the dialog is shown
	 */
	public void setView(final int view, final List<String> data, final OnClickListener additionalOnClickListener) {
		final AdvancedActionItem item = new AdvancedActionItem();
		item.setView(view);
		item.setData(data);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (additionalOnClickListener != null) {
					// The extra listener gets null instead of this view, so it must not use its
					// View argument. It runs before the dialog is built.
					additionalOnClickListener.onClick(null);
				}

				final QuickAction qa = new QuickAction(QuickInfo.this);
				qa.addActionItem(item);
				qa.show();
			}
		});
	}
}
