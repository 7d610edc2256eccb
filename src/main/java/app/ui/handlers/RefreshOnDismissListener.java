/*
 * When a dialog is dismissed, this listener hides the activity's system UI so the screen returns
 * to full-screen.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;

public final class RefreshOnDismissListener implements DialogInterface.OnDismissListener {
    public final FullscreenActivity activity;

    public RefreshOnDismissListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.hideSystemUi();
    }
}
