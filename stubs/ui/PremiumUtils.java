// Stand-in for the premium service's offer and ad hooks: the offer is a plain dialog that answers
// unpaid, and there are no ads to show.
package ui;

import android.app.Activity;
import android.app.AlertDialog;

public final class PremiumUtils {

    public static void openPremium(Activity activity, String source) {
        showPremiumOffer(activity, source);
    }

    public static void showPremiumOffer(Activity activity, String source) {
        new AlertDialog.Builder(activity)
                .setTitle("Premium")
                .setMessage("Purchases are not available here (" + source + ").")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Ad hook after a save or share. */
    public static void onActionDone(Activity activity, int delay) {
    }

    /** Ad hook while an image is processed. */
    public static void onProcessing(Activity activity) {
    }
}
