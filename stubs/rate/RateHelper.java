// Stand-in for the rating service: a plain rating dialog that tells its callback when it closes.
package rate;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.fragment.app.FragmentManager;

import config.AppConfig;
import premium.AppPreferences;

public final class RateHelper {
    public final AppConfig config;
    public final AppPreferences preferences;

    public RateHelper(AppConfig config, AppPreferences preferences) {
        this.config = config;
        this.preferences = preferences;
    }

    public enum RateMode { NONE, VALIDATE_INTENT, ALL }

    public interface RateCallback {
        void onRateDialogClosed();
    }

    public static void showRateDialog(Activity activity, RateCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate the app")
                .setMessage("Do you like the app? Tell others in the store.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (callback != null) {
                        callback.onRateDialogClosed();
                    }
                })
                .show();
    }

    public void showRateDialog(FragmentManager fm, int theme, String source, RateCallback callback) {
        showRateDialog(fm.activity, callback);
    }
}
