/*
 * Builds a popup window from R.layout.quick_action, fills its item container with rows, and places
 * it next to an anchor view. addActionItem builds each row at once, so items must be added before
 * show. show measures the popup, picks the side with more room, shrinks the scroll area if the
 * list does not fit, and clamps the popup to the screen edges. It then lines the visible arrow up
 * with the anchor's centre and picks an animation for the arrow's position.
 */
package nitro.phonestats.view.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import nitro.phonestats.R;

/**
 * A popup anchored to a view that lists action items. It opens above the anchor when there is more
 * room above it, else below, with an arrow pointing at the anchor's centre.
 */
public class QuickAction {
	private final View mAnchor;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final View mRoot;
	private final View mScroller;
	private final ViewGroup mTracks;
	private final View mArrowUp;
	private final View mArrowDown;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mInflater = LayoutInflater.from(mContext);

		mRoot = mInflater.inflate(R.layout.quick_action, null);
		mScroller = mRoot.findViewById(R.id.scroller);
		mTracks = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mArrowUp = mRoot.findViewById(R.id.arrow_up);
		mArrowDown = mRoot.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(mContext);
		// Without a background a PopupWindow ignores touches outside and the Back key.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Together with outside touches and the background, focus lets a touch outside or the Back
		// key close the popup.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	/**
	 * Appends the item below those added before, with a splitter between two items.
	 */
	public void addActionItem(ActionItem item) {
		// A splitter goes only between rows, never before the first one.
		if (mTracks.getChildCount() > 0) {
			ImageView splitter = new ImageView(mContext);
			splitter.setImageResource(R.drawable.quickaction_splitter);
			splitter.setScaleType(ImageView.ScaleType.FIT_XY);
			mTracks.addView(splitter, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The row is created now, so the item's current settings are what the popup shows.
		mTracks.addView(item.createView(mInflater, mTracks));
	}

	public void show() {
		int[] location = new int[2];
		// Screen coordinates match those that showAtLocation uses for x and y below.
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		int spaceAbove = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;
		// Ties go below. For example, on an 800 px screen an anchor spanning 500..560 has 500 px
		// above and 240 px below, so the popup opens above.
		boolean onTop = spaceAbove > spaceBelow;

		// Above the anchor the arrow points down at it, below it points up.
		View arrow = onTop ? mArrowDown : mArrowUp;
		// Visibility is set before measuring so the hidden arrow, being gone, does not count
		// toward the popup's height.
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);

		// AT_MOST lets the popup size itself to its content, up to the full screen.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		int space = onTop ? spaceAbove : spaceBelow;
		if (rootHeight > space) {
			// Too tall for its side: the item list scrolls within what is left beside the arrow.
			ViewGroup.LayoutParams scrollerParams = mScroller.getLayoutParams();
			// The rest of the popup keeps its height and the scroller gets what remains. For
			// example, space 240, popup 400 and scroller 350 leave 240 - 50 = 190; Math.max keeps
			// it at 0 or more.
			scrollerParams.height = Math.max(0, space - (rootHeight - mScroller.getMeasuredHeight()));
			mScroller.setLayoutParams(scrollerParams);
			rootHeight = space;
		}

		// Centres the popup on the anchor, then pushes it back inside the screen. For example,
		// width 300 and anchor centre 460 on a 480 px screen give 310, which is moved to 180. The
		// left clamp wins when the popup is wider than the screen.
		int x = anchorRect.centerX() - rootWidth / 2;
		if (x + rootWidth > screenWidth)
			x = screenWidth - rootWidth;
		if (x < 0)
			x = 0;
		// Above, the popup's bottom edge meets the anchor's top; below, its top edge meets the
		// anchor's bottom.
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		ViewGroup.LayoutParams params = arrow.getLayoutParams();
		// The arrow is shifted so its centre sits over the anchor's centre, even when the popup
		// was moved away from a screen edge. For example, anchor centre 460, x 180 and arrow width
		// 20 give a left margin of 270. Layouts without margin params leave the arrow where it is.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) params).leftMargin = anchorRect.centerX() - x
					- arrow.getMeasuredWidth() / 2;
			arrow.setLayoutParams(params);
		}

		mWindow.setAnimationStyle(getAnimationStyle(onTop, anchorRect.centerX(), screenWidth));
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * The popup grows out of the arrow: from its bottom when shown above the anchor, from its top
	 * when shown below, and from the side of the screen the anchor sits on.
	 */
	private int getAnimationStyle(boolean onTop, int arrowX, int screenWidth) {
		// The screen is split into quarters. For example, at 480 px wide an arrow at x 120 or less
		// uses the left style, and one at 360 or more uses the right style.
		if (arrowX <= screenWidth / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		} else if (arrowX >= screenWidth * 3 / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		} else {
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}
}
