// Stand-in for androidx.core.content.ContextCompat (an AAR that needs the Android Gradle build):
// hands on to the platform's Context.
package androidx.core.content;

import android.content.Context;

/**
 * Context helpers, answered by the platform.
 */
public class ContextCompat {

    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike androidx, a null permission is not rejected here.
        return context.checkSelfPermission(permission);
    }
}
