/*
 * Holds what one popup row shows and does, and turns that into a view when QuickAction adds the
 * item. The fields are read only at that moment, so setters called after addActionItem do not
 * change a row already built.
 */
package nitro.phonestats.view.quickaction;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nitro.phonestats.R;

/**
 * One entry of a QuickAction popup: an optional icon, a title and an optional click listener. An
 * item without a listener is plain text, as the info popups use it.
 */
public class ActionItem {
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The listener gets the item's row view. The popup stays open; the listener dismisses it when
	 * it wants to.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the item's row from R.layout.quick_action_item for the popup's container.
	 */
	View createView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.quick_action_item, parent, false);

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		// Without an icon the image view is removed from the layout rather than left as empty
		// space.
		if (icon != null) {
			iconView.setImageDrawable(icon);
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}

		TextView titleView = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		// Rows with a listener take focus so they can be chosen with keys or a trackball. Rows
		// without one take neither clicks nor focus, so they act as plain text.
		if (listener != null) {
			view.setOnClickListener(listener);
			view.setFocusable(true);
		} else {
			view.setClickable(false);
			view.setFocusable(false);
		}
		return view;
	}
}
