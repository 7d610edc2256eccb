/*
 * Touch handler for the comparison slider. Press and release swap the handle image, and each move
 * places the divider and handle at the finger. Each move also converts the finger position into
 * matching clip levels on topClip and bottomClip. It relies on topClip, frame and enhanceHeight
 * having been set up by LayoutReadyListener.
 */
package app.ui.handlers;

import android.view.MotionEvent;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;
import raltara.denoiseit.R;

public final class SliderTouchListener implements View.OnTouchListener {
    public final FullscreenActivity activity;

    public SliderTouchListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Pressed and released states use different handle drawables. Other actions, such as
            // cancel, leave the current image in place.
            activity.enhanceView.setImageResource(R.drawable.slider24);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.enhanceView.setImageResource(R.drawable.slider24_2);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float touchX = event.getRawX();
            activity.frame.setX(touchX);
            // Half the handle height is subtracted so that the handle stays centred on the divider
            // line.
            activity.enhanceView.setX(touchX - (activity.enhanceHeight / 2f));

            int screenWidth = activity.rootView.getWidth();
            int rootScreenHeight = activity.rootView.getHeight();
            int bgWidth = activity.topClip.getIntrinsicWidth() * rootScreenHeight / activity.topClip.getIntrinsicHeight();

            int drawableWidth = Math.max(screenWidth, bgWidth);
            // This is half of the overflow of the background beyond the root width, as a fraction
            // of drawableWidth. With a 1080 root and a 1200 drawable it is 120/2400 = 0.05.
            float extra = (drawableWidth - activity.rootView.getWidth()) / (2f * drawableWidth);
            // In that example, a touch at x = 540 gives 540/1200 + 0.05 = 0.5, so both levels come
            // out as 5000.
            float xn = touchX / drawableWidth + extra;

            activity.topClip.setLevel(Math.round(10000f * (1 - xn)));
            activity.bottomClip.setLevel(Math.round(10000f * (xn)));
        }
        return true;
    }
}
