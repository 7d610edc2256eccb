package raltara.denoiseit;

import android.app.Application;

import java.util.Map;

import config.AppConfig;
import premium.AppManager;

/**
 * Sets up the premium service with the app's config defaults.
 */
public class DenoiseItApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.Companion.init(this, new AppConfig(Map.of(
                "denoise_it_server_api_key", "",
                "denoise_it_server_url", "http://localhost:8080/denoise")));
    }
}
