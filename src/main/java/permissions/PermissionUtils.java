package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class PermissionUtils {

    /**
     * Whether the app holds the permission. When it doesn't, the user is asked for it, so that
     * the next try can go through.
     */
    public static boolean isGranted(Activity activity, String permission) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, 0);
        return false;
    }
}
