// Stand-in for the crash reporting service: records go to the log.
package crash;

import android.util.Log;

public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void record(Throwable error) {
        Log.e("CrashReporter", "recorded", error);
    }
}
