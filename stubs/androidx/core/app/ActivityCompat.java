// Stand-in for androidx.core.app.ActivityCompat (an AAR that needs the Android Gradle build):
// hands on to the platform's Activity permission methods.
package androidx.core.app;

import android.app.Activity;

/**
 * Activity permission helpers, answered by the platform.
 */
public class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The result reaches the activity's onRequestPermissionsResult with requestCode. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike androidx: no permission delegate and no handling of platforms before API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
