// Stand-in for the premium service's remote settings: the defaults that the app hands in, which
// values may replace.
package config;

import java.util.HashMap;
import java.util.Map;

import rate.RateHelper;

public final class AppConfig implements ValueSource {
    public static final Param<Boolean> RATE_ON_EXIT = new Param<>("rate_on_exit", false);
    public static final Param<RateHelper.RateMode> RATE_MODE =
            new Param<>("rate_mode", RateHelper.RateMode.VALIDATE_INTENT);

    public final Map<String, Object> values = new HashMap<>();

    public AppConfig(Map<String, ?> defaults) {
        values.putAll(defaults);
    }

    /** A typed setting with its default. */
    public static final class Param<T> {
        final String key;
        final T fallback;

        Param(String key, T fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Param<T> param) {
        Object value = values.get(param.key);
        return value == null ? param.fallback : (T) value;
    }

    public boolean getBoolean(Param<Boolean> param) {
        return get(param);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }
}
