// Stand-in for androidx.fragment.app.FragmentManager (an AAR that needs the Android Gradle build):
// wraps the platform's android.app.FragmentManager of a FragmentActivity.
package androidx.fragment.app;

/**
 * Finds and shows the app's fragments through the platform fragment manager.
 */
public class FragmentManager {

    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    /** The fragment added under this tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment host = platform.findFragmentByTag(tag);
        // Only dialogs shown through show are found; androidx finds any tagged fragment.
        return host instanceof DialogFragment.Host ? ((DialogFragment.Host) host).getFragment() : null;
    }
}
