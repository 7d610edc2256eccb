/*
 * Bridges a dialog button to the activity's save: onClick ignores both the dialog and the button
 * index it gets, and only calls saveImage on the held activity.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;

/**
 * Any button wired to this calls saveImage.
 */
public final class SaveImageClickListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity activity;

    public SaveImageClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveImage();
    }
}
