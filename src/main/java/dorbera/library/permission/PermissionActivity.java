/*
 * Asks the user for runtime permissions kept in a static array, then starts the activity that
 * launched this one again and closes itself. `checkPermissions` both tests and stores the array,
 * so it has to be called with the wanted permissions before this activity starts. `onCreate` then
 * either returns at once or sends a request. `onRequestPermissionsResult` asks again, closes, or
 * returns, depending on the answers. The layout also shows the app icon when one is available.
 */
package dorbera.library.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import dorbera.util.AppHelper;
import dorbera.library.R;

public class PermissionActivity extends Activity {
    /**
     * Shared by the static check and the instance request; while empty, `checkPermissions` returns
     * true and `onCreate` returns straight away.
     */
    private static String[] permissions = new String[0];

    private void returnToCallingActivity() {
        Intent intent = new Intent();
        // `getCallingActivity` names the launcher only when this activity was started for a
        // result.
        intent.setComponent(getCallingActivity());
        startActivity(intent);
        finish();
    }

    public static boolean checkPermissions(Context context, @NonNull String[] checkPermissions) {
        // Overwrites the shared list as a side effect, and `askForPermissions` later requests
        // exactly this list.
        permissions = checkPermissions;
        boolean result = true;
        for (String permission : permissions) {
            // Once one permission is missing, the `&&` short-circuits and the remaining
            // permissions are not queried.
            result = result && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission));
        }
        return result;
    }

    private void askForPermissions() {
        // The request code 1111 must match the case in `onRequestPermissionsResult`.
        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, 1111);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.init(this);
        setContentView(R.layout.permission_activity);
        // Calling `finish` does not end `onCreate`, so the icon setup below still runs on the
        // immediate-return path.
        if (checkPermissions(this, permissions))
            returnToCallingActivity();
        else
            askForPermissions();
        ImageView imgPermissionAppIcon = findViewById(R.id.permission_app_icon);
        Bitmap bmpIcon = AppHelper.getAppIcon(this);
        if (bmpIcon != null) {
            imgPermissionAppIcon.setImageBitmap(bmpIcon);
            imgPermissionAppIcon.setVisibility(View.VISIBLE);
        } else {
            imgPermissionAppIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1111: {
                // An empty result means the request was cancelled
                boolean isAllGranted = grantResults.length > 0;
                // Starts false for an empty (cancelled) result, so a cancellation ends in
                // `finish`.
                boolean canAskAgain = isAllGranted;
                for (int i = 0; i < grantResults.length; i++) {
                    boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    isAllGranted = isAllGranted && isGranted;
                    // A refusal with no rationale to show is final ("never ask again")
                    canAskAgain = canAskAgain && (isGranted || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
                }
                // A refusal that may still change asks again straight away, so the screen stays up
                // until everything is granted; a cancelled or final refusal closes it.
                if (!isAllGranted && canAskAgain)
                    askForPermissions();
                else if (!isAllGranted)
                    finish();
                else
                    returnToCallingActivity();
                break;
            }
            // Results for other request codes are ignored.
            default:
        }
    }
}
