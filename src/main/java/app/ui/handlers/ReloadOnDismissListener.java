/*
 * Dismiss listener that, like RefreshOnDismissListener, only hides the activity's system UI when
 * the dialog closes.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;

public final class ReloadOnDismissListener implements DialogInterface.OnDismissListener {
    public final FullscreenActivity activity;

    public ReloadOnDismissListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.hideSystemUi();
    }
}
