/*
 * Not a stand-in for anything missing: the host's correction of android.widget.ViewAnimator.
 * Robolectric's own shadow of it keeps the displayed child in a field of its own, which the
 * framework's removeViewAt never moves, so after the shown page of a stack (BIMxNavControllerView)
 * is removed no page is shown. This empty shadow replaces Robolectric's, so the framework's
 * ViewAnimator runs as on a device.
 * State kept: none.
 */
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
