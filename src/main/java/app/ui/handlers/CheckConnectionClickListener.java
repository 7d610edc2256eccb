/*
 * Dialog button listener that asks the activity it was built with to check the connection,
 * whichever button index is passed in.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;

public final class CheckConnectionClickListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity activity;

    public CheckConnectionClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkConnection();
    }
}
