// Stand-in for the premium/ad/rating service's entry point, set up by the app's Application class.
package premium;

import android.app.Activity;
import android.content.Context;

import config.AppConfig;
import rate.RateHelper;

public final class AppManager {
    public static final Companion Companion = new Companion();

    public final AppConfig config;
    public final RateHelper rateHelper;
    /** Asked before the app exits; it may refuse. This stand-in shows no exit ad and allows it. */
    public BackHandler backHandler = activity -> true;

    private AppManager(Context context, AppConfig config) {
        this.config = config;
        rateHelper = new RateHelper(config, new AppPreferences(context));
    }

    public interface BackHandler {
        boolean allowExit(Activity activity);
    }

    /** Told when the app opens another app's activity; there are no ads here to hold back. */
    public void onExternalActivity() {
    }

    public static final class Companion {
        private AppManager instance;

        public void init(Context context, AppConfig config) {
            instance = new AppManager(context, config);
        }

        public AppManager getInstance() {
            return instance;
        }
    }
}
