/*
 * Closes its dialog and then hides the activity's system UI. The two steps run in the same order
 * as in DismissClickListener.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;

public final class DismissOnlyClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;
    public final Dialog dialog;

    public DismissOnlyClickListener(FullscreenActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the full-screen state is restored after the dialog has closed.
        dialog.dismiss();
        activity.hideSystemUi();
    }
}
