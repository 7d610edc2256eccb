/*
 * When its dialog is dismissed, this listener hides the system UI of the activity it was built
 * with.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;

public final class UpdateOnDismissListener implements DialogInterface.OnDismissListener  {

    public final FullscreenActivity activity;
    public UpdateOnDismissListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.hideSystemUi();
    }
}
