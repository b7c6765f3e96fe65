/*
 * Stand-in for the support library's ActivityCompat, which no registry serves: only the calls this
 * library makes, handed to the platform's own Activity. Before API 23 permissions are granted at
 * install time, so there is nothing to ask for.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before API 23 this stub does nothing, while the support library's version still calls
        // onRequestPermissionsResult with the current grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
