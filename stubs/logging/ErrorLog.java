// Stand-in for the crash reporting service's error log: errors go to the log.
package logging;

import android.util.Log;

public final class ErrorLog {

    public static void log(Throwable error) {
        Log.e("ErrorLog", "error", error);
    }
}
