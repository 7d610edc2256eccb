/*
 * Click handler that hides the purchase layout and makes the activity's buttons clickable again.
 * It then either starts a fresh denoise task in the background or calls enhance directly.
 */
package app.ui.handlers;

import android.os.AsyncTask;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;
import raltara.denoiseit.R;

public final class EnhanceClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;
    /**
     * Fixed at true, so the branch below runs on every click.
     */
    public final boolean autoEnhance = true;
    public final boolean runTask;

    public EnhanceClickListener(FullscreenActivity activity, boolean runTask) {
        this.activity = activity;
        this.runTask = runTask;
    }

    @Override
    public void onClick(View v) {
        activity.findViewById(R.id.purchaseLayout).setVisibility(View.GONE);
        activity.setButtonsClickable(true);
        if (autoEnhance) {
            // The new task goes to the thread-pool executor, so it runs alongside other AsyncTasks
            // instead of waiting on the serial default executor. With runTask false, enhance(null)
            // runs on the calling thread instead.
            if (runTask) {
                activity.denoiseTask = activity.new DenoiseTask(true);
                activity.denoiseTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                );
            } else {
                activity.enhance(null);
            }
        }
    }
}
