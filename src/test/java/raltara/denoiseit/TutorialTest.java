/*
 * Robolectric tests of the first-time showcase tutorials, one on the first result and one on the
 * first edit. walk touches each showcase and checks that it detaches, and title reads its heading.
 * Controls are not clickable while a tutorial runs, and once it is finished it stays off.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import showcase.Showcase;

public class TutorialTest extends AppTest {

    @Test
    public void theFirstResultWalksThroughTheResultScreenTutorialOnce() throws Exception {
        denoise();
        assertTrue(activity.busyTutorial);
        assertEquals(activity.getString(R.string.tut1_title1), title(activity.showcaseView));
        assertFalse(activity.findViewById(R.id.share).isClickable());
        assertEquals(View.GONE, activity.statusView.getVisibility());
        // The result tutorial has six steps, and after them the controls work again.
        walk(6);
        assertFalse(activity.busyTutorial);
        assertTrue(activity.findViewById(R.id.share).isClickable());
        assertEquals(View.VISIBLE, activity.statusView.getVisibility());

        // Stored: after a restart the next result shows no tutorial.
        activity = Robolectric.buildActivity(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        denoise();
        assertFalse(activity.busyTutorial);
    }

    @Test
    public void theFirstEditWalksThroughThePaintToolsAndBackHidesAStep() throws Exception {
        // With these two flags false, the result shows no showcase (asserted below), so only the
        // edit tutorial runs.
        activity.prefs.edit().putBoolean("firstDenoise", false).putBoolean("firstTime", false).commit();
        controller.pause().resume();
        denoise();
        assertNull(activity.showcaseView);
        tap(activity.findViewById(R.id.editBtn));
        assertEquals(activity.getString(R.string.tut2_title1), title(activity.showcaseView));
        assertFalse(activity.findViewById(R.id.undo).isClickable());

        Showcase first = activity.showcaseView;
        // Back detaches the current step and moves on to the second one.
        activity.onBackPressed();
        assertNull(first.getParent());
        assertEquals(activity.getString(R.string.tut2_title2), title(activity.showcaseView));
        // Five more steps finish it, the flag is stored, and edit mode stays on.
        walk(5);
        assertTrue(activity.findViewById(R.id.undo).isClickable());
        assertFalse(activity.prefs.getBoolean("firstTimeEdit", true));
        assertTrue(activity.inEditMode);
    }

    /** Touches outside the target of each of the next steps. */
    void walk(int steps) {
        for (int i = 0; i < steps; i++) {
            // Runs the queued main-thread work first, so showcaseView holds the current step.
            shadowOf(Looper.getMainLooper()).idle();
            Showcase step = activity.showcaseView;
            // A tap-down at (160, 235), outside the step's target, must detach it.
            touch(step, MotionEvent.ACTION_DOWN, 160, 235);
            assertNull(step.getParent());
        }
    }

    static String title(Showcase showcase) {
        // The heading is the first child of the showcase's first child group.
        return ((TextView) ((ViewGroup) showcase.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
