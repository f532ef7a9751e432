/*
 * Checks the bypass edge glow on two levels: the view's visibility as it is played, left to finish
 * and cancelled, and the static policy that decides whether a switch of the bypass earns the glow
 * at all.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BypassEdgeFeedbackTest {
    @Test public void theGlowShowsWhenPlayedAndHidesWhenDoneOrCancelled() {
        // Attached to a shown window, as MainActivity attaches it, so its posted hide runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BypassEdgeFeedbackView view = new BypassEdgeFeedbackView(activity);
        activity.setContentView(view);
        assertEquals(View.GONE, view.getVisibility());
        // Playing shows the glow at once, and the argument makes no visible difference here: true
        // and false both leave it VISIBLE.
        view.play(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Advancing the main looper's clock by one second delivers the delayed hide, so the glow
        // is expected to finish within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.getVisibility());
        view.play(false);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.cancel();
        assertEquals(View.GONE, view.getVisibility());
        // A cancelled glow stays hidden; its pending hide is dropped with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * The first combination is the only one expected to acknowledge; each other one changes the
     * first, third or fourth argument from it, showing that each of those must hold.
     */
    @Test public void onlyASavedSwitchFromOffToOnWhileResumedIsAcknowledged() {
        assertTrue(BypassEdgeFeedbackPolicy.shouldAcknowledge(false, true, true, true));
        assertFalse(BypassEdgeFeedbackPolicy.shouldAcknowledge(true, true, true, true));
        assertFalse(BypassEdgeFeedbackPolicy.shouldAcknowledge(true, false, true, true));
        assertFalse(BypassEdgeFeedbackPolicy.shouldAcknowledge(false, true, false, true));
        assertFalse(BypassEdgeFeedbackPolicy.shouldAcknowledge(false, true, true, false));
    }
}
