/*
 * Dialog button listener that runs the same recovery as ToggleVisibilityCancelListener, for a
 * button press instead of a cancel.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

public final class ToggleVisibilityClickListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity.DenoiseTask task;

    public ToggleVisibilityClickListener(FullscreenActivity.DenoiseTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When the big image is visible, the overlays are set to INVISIBLE rather than GONE, so
        // they keep their layout space.
        if (task.activity.bigImageContainer.getVisibility() == View.VISIBLE) {
            task.activity.loadingLayout.setVisibility(View.INVISIBLE);
            task.activity.progressLayout.setVisibility(View.INVISIBLE);
        } else {
            task.activity.setButtonsClickable(true);
        }
        task.activity.hideSystemUi();
    }
}
