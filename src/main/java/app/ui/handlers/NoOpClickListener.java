/*
 * Dialog button listener whose click does nothing beyond what the dialog itself does.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
