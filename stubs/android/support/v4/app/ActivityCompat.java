package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat (not served by any registry here): the runtime-permission
 * calls, handed on to the platform's Activity (API 23 and later).
 */
public class ActivityCompat {
    /**
     * Unlike the support library, no API-level check.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
