package server;

import config.ValueSource;
import premium.AppManager;

/**
 * Where the denoising server is and the key it takes.
 */
public final class ServerConfig {
    public static String apiKey = "";

    /**
     * The denoise endpoint's address from the config, empty until it is known.
     */
    public static String getDenoiseUrl() {
        return ValueSource.DefaultImpls.getString(AppManager.Companion.getInstance().config,
                "denoise_it_server_url", "");
    }
}
