/*
 * Checks the start screen's split background. Two ClipDrawables share the full level at a divider,
 * and a handle is placed on that divider once the first layout runs. Dragging the handle moves the
 * divider frame with the finger, keeps the handle on it, and shifts the split while the two levels
 * keep their sum. A second layout must leave the drawables alone.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ClipDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void startsOnTheMainScreenWithTheBackgroundSplitAtTheDivider() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl).getVisibility());
        assertEquals(View.GONE, activity.bigImageContainer.getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(activity.bottomClip.getLevel() > 0);
        // 10000 is the ClipDrawable full level. The two levels must add up to it, so together they
        // cover the whole background.
        assertEquals(10000, activity.topClip.getLevel() + activity.bottomClip.getLevel());
        // The handle's x is the divider's x less half the handle's height.
        assertEquals(activity.frame.getX() - activity.enhanceView.getHeight() / 2f, activity.enhanceView.getX(), 0.01);

        // The listener removed itself: another layout leaves its drawables alone.
        ClipDrawable top = activity.topClip;
        // A forced layout followed by idling the looper would run the listener again if it were
        // still registered, and that would replace topClip.
        activity.rootView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(top, activity.topClip);
    }

    @Test
    public void draggingTheHandleMovesTheDividerAndTheSplit() {
        View handle = activity.enhanceView;
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // While the handle is held, its icon shows the pressed colour at (24, 24). After the lift
        // the other colour is checked.
        assertEquals(0xffff9800, shown(activity.enhanceView).getPixel(24, 24));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 200, 0));
        // The divider follows the finger's x directly, so a move to 80 puts the frame at 80.
        assertEquals(80f, activity.frame.getX(), 0.01);
        assertEquals(80f - handle.getHeight() / 2f, handle.getX(), 0.01);
        int left = activity.bottomClip.getLevel();
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 240, 200, 0));
        // Moving right to 240 raises the bottom level, and the sum stays at the full level.
        assertTrue(activity.bottomClip.getLevel() > left);
        assertEquals(10000, activity.topClip.getLevel() + activity.bottomClip.getLevel());
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 240, 200, 0));
        assertEquals(0xffffffff, shown(activity.enhanceView).getPixel(24, 24));
    }
}
