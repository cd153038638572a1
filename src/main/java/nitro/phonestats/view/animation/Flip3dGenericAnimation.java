/*
 * Animates a 3D turn about a vertical axis through a given centre, over 500 ms with ease-in and
 * ease-out. applyTransformation computes an angle and a depth for each frame and feeds them to a
 * Camera to get a perspective matrix. That matrix is then shifted so the turn happens about the
 * given centre. On the first frame past the midpoint, swapViews runs once, guarded by mSwapped.
 * initialize resets that flag and the camera for each run.
 */
package nitro.phonestats.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view it runs on around its vertical axis, like a card. The first half turns it by 90
 * degrees until it stands edge-on; there the first view is swapped for the second (when they
 * differ) and the listener is told, so the caller can change the content unseen. The second half
 * turns it from the other edge back to face the user.
 */
public class Flip3dGenericAnimation extends Animation {
	private static final long DURATION = 500;
	/**
	 * How far the view moves away from the camera at the midpoint, which makes the turn look
	 * deep.
	 */
	private static final float DEPTH = 310.0f;

	private final View mFirstView;
	private final View mSecondView;
	private final float mCenterX;
	private final float mCenterY;
	private final boolean mForward;
	private final OnViewsSwappedListener mListener;

	private Camera mCamera;
	/**
	 * True once the midpoint has been passed in the current run; it limits the swap and the
	 * listener call to one per run.
	 */
	private boolean mSwapped;

	/**
	 * @param firstView
	 *            the view shown before the midpoint
	 * @param secondView
	 *            the view shown after it; may be the same view
	 * @param centerX
	 *            x of the rotation axis, relative to the animated view
	 * @param centerY
	 *            y of the rotation centre, relative to the animated view
	 * @param forward
	 *            the turning direction; false turns the other way, so a flip back undoes a
	 *            flip forward
	 * @param listener
	 *            told at the midpoint; may be null
	 */
	public Flip3dGenericAnimation(View firstView, View secondView, float centerX, float centerY,
			boolean forward, OnViewsSwappedListener listener) {
		mFirstView = firstView;
		mSecondView = secondView;
		mCenterX = centerX;
		mCenterY = centerY;
		mForward = forward;
		mListener = listener;
		setDuration(DURATION);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// A fresh Camera for each run starts from a clean transform.
		mCamera = new Camera();
		mSwapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees;
		float depth;
		if (interpolatedTime < 0.5f) {
			// First half: the angle goes from 0 to just under 90 degrees and the depth from 0 up
			// to DEPTH. For example, t 0.25 gives 45 degrees at depth 155.
			degrees = 180.0f * interpolatedTime;
			depth = DEPTH * interpolatedTime * 2.0f;
		} else {
			// The swap happens on the first frame at or after 0.5, even if frames skip past the
			// exact midpoint.
			if (!mSwapped) {
				swapViews();
			}
			// The second half starts edge-on from the opposite side and turns back to 0.
			degrees = 180.0f * interpolatedTime - 180.0f;
			// For example, t 0.5 gives -90 degrees at full depth 310, t 0.75 gives -45 at 155, and
			// t 1 ends at 0 degrees and depth 0. The turn keeps its direction through the
			// midpoint.
			depth = DEPTH * (1.0f - interpolatedTime) * 2.0f;
		}
		if (!mForward) {
			// Only the angle changes sign; the depth is the same in both directions.
			degrees = -degrees;
		}

		final Matrix matrix = t.getMatrix();
		mCamera.save();
		// A positive z moves the view away from the camera, so it shrinks towards the midpoint.
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		// save and restore keep this frame's translation and rotation from carrying into the next
		// frame.
		mCamera.restore();

		// Moving the centre to the origin before the rotation and back after it makes the view
		// turn about (mCenterX, mCenterY) instead of its top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	private void swapViews() {
		mSwapped = true;
		// When one view serves both sides nothing is hidden; only the listener learns of the
		// midpoint.
		if (mFirstView != mSecondView) {
			mFirstView.setVisibility(View.GONE);
			mSecondView.setVisibility(View.VISIBLE);
		}
		if (mListener != null) {
			mListener.onViewsSwapped(mFirstView, mSecondView, mForward);
		}
	}

	/**
	 * Called once per run, when the animation passes its midpoint and the views stand edge-on.
	 */
	public interface OnViewsSwappedListener {
		public void onViewsSwapped(View firstView, View secondView, boolean forward);
	}
}
