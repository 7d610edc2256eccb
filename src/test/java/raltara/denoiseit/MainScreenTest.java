package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsOnTheMainScreenWithTheBackgroundSplitAtTheDivider() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("raltara.denoiseit", FullscreenActivity.class.getName());
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(10000, activity.topClip.getLevel() + activity.bottomClip.getLevel());
        System.out.println("levels " + activity.topClip.getLevel() + " frame " + activity.frame.getX() + " w " + activity.v2.getWidth());
    }
}
