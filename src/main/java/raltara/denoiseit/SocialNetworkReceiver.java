/*
 * Records in the app's private "preferences" file that a share target was picked, by setting the
 * "insta-used", "twitter-used" and "remove-watermark" flags to true. Each extra in the received
 * intent is read as a component, its application label is looked up, and the flags are written,
 * with each extra's failure caught and logged on its own.
 */
package raltara.denoiseit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Objects;

/*
 * A BroadcastReceiver that receives the app chosen in a share dialog
 * and stores the share flags in the preferences
 * */

public class SocialNetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no extras at all, requireNonNull throws outside the try, so the whole broadcast
        // fails.
        for (String key : Objects.requireNonNull(intent.getExtras()).keySet()){
            try {
                // An extra that is not a ComponentName throws ClassCastException here, and a null
                // one fails at getPackageName; either is caught and only that key is skipped.
                ComponentName value = (ComponentName) intent.getExtras().get(key);

                PackageManager packageManager = context.getPackageManager();
                // Throws NameNotFoundException if the package is not installed, which the catch
                // below absorbs.
                ApplicationInfo info = packageManager.getApplicationInfo(
                        value.getPackageName(),
                        PackageManager.GET_META_DATA);
                String appName = (String) packageManager.getApplicationLabel(info);

                SharedPreferences prefs;
                SharedPreferences.Editor edit;

                // Matches either the flattened "package/class" name or the lower-cased label, so a
                // label "Twitter" becomes "twitter" and matches; every branch sets the same three
                // flags.
                if (value.flattenToString().contains("twitter") || appName.toLowerCase().contains("twitter")) {
                    prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    edit = prefs.edit();
                    edit.putBoolean("insta-used", true);
                    edit.putBoolean("twitter-used", true);
                    edit.putBoolean("remove-watermark", true);
                } else if (value.flattenToString().contains("instagram") || appName.toLowerCase().contains("instagram")) {
                    prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    edit = prefs.edit();
                    edit.putBoolean("insta-used", true);
                    edit.putBoolean("twitter-used", true);
                    edit.putBoolean("remove-watermark", true);
                } else {
                    prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    edit = prefs.edit();
                    edit.putBoolean("insta-used", true);
                    edit.putBoolean("twitter-used", true);
                    edit.putBoolean("remove-watermark", true);
                }
                // apply() queues the write asynchronously rather than blocking the receiver.
                edit.apply();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
