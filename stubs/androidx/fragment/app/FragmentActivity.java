// Stand-in for androidx.fragment.app.FragmentActivity (an AAR that needs the Android Gradle build):
// the few members the app calls, handed on to the platform's android.app.Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Activity whose fragments run on the platform's fragment manager; onResumeFragments() follows
 * onPostResume(), and the custom non-configuration instance is the platform's one.
 */
public class FragmentActivity extends Activity {

    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Called once the activity and its fragments are resumed. */
    protected void onResumeFragments() {
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
