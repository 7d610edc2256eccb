/*
 * Cancel listener tied to a denoise task. If the big image container is showing, it hides the
 * loading and progress layouts. Otherwise it re-enables the activity's buttons.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

public final class ToggleVisibilityCancelListener implements DialogInterface.OnCancelListener {
    public final FullscreenActivity.DenoiseTask task;

    public ToggleVisibilityCancelListener(FullscreenActivity.DenoiseTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The container's visibility decides the branch, so only one of the two recovery steps
        // runs on each cancel.
        if (task.activity.bigImageContainer.getVisibility() == View.VISIBLE) {
            task.activity.loadingLayout.setVisibility(View.INVISIBLE);
            task.activity.progressLayout.setVisibility(View.INVISIBLE);
        } else {
            task.activity.setButtonsClickable(true);
        }
        task.activity.hideSystemUi();
    }
}
