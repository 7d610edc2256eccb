// Stand-in for the premium service's stored values (such as rate_intent).
package premium;

import android.content.Context;
import android.content.SharedPreferences;

import config.ValueSource;

public final class AppPreferences implements ValueSource {
    public final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("premium_service", Context.MODE_PRIVATE);
    }

    @Override
    public Object getValue(String key) {
        return prefs.getAll().get(key);
    }
}
