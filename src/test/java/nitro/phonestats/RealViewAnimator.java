package nitro.phonestats;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (the tab flipper) run its own code, as on a phone: Robolectric's default
 * shadow of it switches children without their in and out animations, so their end callbacks,
 * which keep Main's tab bar in step after a swipe, never come.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
