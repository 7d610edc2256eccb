package premium;

import rate.RateHelper;
import raltara.denoiseit.FullscreenActivity;

/**
 * Finishes the exit once the rating dialog that back opened has closed, unless the back handler
 * refuses it.
 */
public final class ExitRateCallback implements RateHelper.RateCallback {
    public final FullscreenActivity activity;
    public final AppManager app;

    public ExitRateCallback(FullscreenActivity activity, AppManager app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onRateDialogClosed() {
        if (app.backHandler.allowExit(activity)) {
            activity.finish();
        }
    }
}
