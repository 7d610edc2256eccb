// Stand-in for androidx.fragment's FragmentManager: it only knows the activity that dialogs show over.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentManager {
    public final Activity activity;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }
}
