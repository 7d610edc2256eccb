package app.ui.handlers;

import android.view.MotionEvent;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

/**
 * While pressed, shows scaledBitmap and hides the panels. On release or cancel, shows the
 * watermarked or original bitmap.
 */
public final class HoldToggleTouchListener implements View.OnTouchListener {
    public final FullscreenActivity activity;

    public HoldToggleTouchListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are consumed and ignored in edit mode or while busy.
        if (activity.inEditMode || activity.busyTutorial) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.imageView.setImageBitmap(activity.scaledBitmap);
                activity.statusView.clearAnimation();
                activity.statusView.setVisibility(View.GONE);
                activity.hideSystemUi();
                // Remembers whether the result panel was showing when the press began.
                activity.panelsShown = activity.resultLayout.getVisibility() == View.VISIBLE;
                activity.startTimeMillis = System.currentTimeMillis();
                
                if (activity.panelsShown) {
                    activity.resultLayout.setVisibility(View.GONE);
                    activity.bottomBar.setVisibility(View.GONE);
                }
                activity.formats.setVisibility(View.GONE);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.imageView.setImageBitmap(activity.watermark ? activity.watermarkedBitmap : activity.originalBitmap);
                long dt = System.currentTimeMillis() - activity.startTimeMillis;
                // A press shorter than 0.25 s (for example 100 ms) flips the panel state. A longer
                // hold, or a cancelled press, restores the panels as they were.
                if (event.getAction() == MotionEvent.ACTION_UP && dt / 1_000.0 < 0.25) {
                    activity.panelsShown = !activity.panelsShown;
                }
                activity.resultLayout.setVisibility(activity.panelsShown ? View.VISIBLE : View.GONE);
                activity.bottomBar.setVisibility(activity.panelsShown ? View.VISIBLE : View.GONE);
                return true;
                
            default:
                // Other actions are not consumed.
                return false;
        }
    }
}
