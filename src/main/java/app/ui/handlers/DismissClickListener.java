/*
 * Click handler for a view: it closes the dialog it was given, then hides the system UI of the
 * activity it holds.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;
    public final Dialog dialog;

    public DismissClickListener(FullscreenActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Runs after dismiss, so the system bars are hidden again once the dialog has gone.
        activity.hideSystemUi();
    }
}
