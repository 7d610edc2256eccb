package app.ui.handlers;

import android.view.MotionEvent;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

/**
 * While pressed, shows scaledBitmap and hides the panels. On release, shows the watermarked or
 * original bitmap.
 */
public final class HoldToggleTouchListener implements View.OnTouchListener {
    public final FullscreenActivity activity;

    public HoldToggleTouchListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are consumed and ignored in edit mode or while busy.
        if (activity.inEditMode || activity.busy) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.touchImage.setImageBitmap(activity.scaledBitmap);
                activity.statusText.clearAnimation();
                activity.statusText.setVisibility(View.GONE);
                activity.hideSystemUi();
                // Remembers whether the result panel was showing when the press began.
                activity.unusedFlag = activity.resultPanel.getVisibility() == View.VISIBLE;
                activity.startTimeMillis = System.currentTimeMillis();
                
                if (activity.unusedFlag) {
                    activity.resultPanel.setVisibility(View.GONE);
                    activity.bottomBar.setVisibility(View.GONE);
                }
                activity.formatPanel.setVisibility(View.GONE);
                return true;

            case MotionEvent.ACTION_UP:
                activity.touchImage.setImageBitmap(activity.watermarkOn ? activity.watermarkedBitmap : activity.originalBitmap);
                long dt = System.currentTimeMillis() - activity.startTimeMillis;
                // A press shorter than 0.25 s (for example 100 ms) flips the panel state. A longer
                // hold restores the panels as they were.
                if (dt / 1_000.0 < 0.25) {
                    activity.unusedFlag = !activity.unusedFlag;
                }
                activity.resultPanel.setVisibility(activity.unusedFlag ? View.VISIBLE : View.GONE);
                activity.bottomBar.setVisibility(activity.unusedFlag ? View.VISIBLE : View.GONE);
                return true;
                
            default:
                // Other actions are not consumed.
                return false;
        }
    }
}
