// Stand-in for androidx.fragment.app.Fragment (an AAR that needs the Android Gradle build):
// the lifecycle and arguments the app's dialogs use; a platform fragment hosts it (see DialogFragment).
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose lifecycle calls come from the platform fragment that hosts it.
 */
public class Fragment {

    android.app.Fragment host;
    private Bundle arguments;

    public Fragment() {
    }

    /** The activity of the hosting platform fragment, or null while not added. */
    public final FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public void setArguments(Bundle args) {
        // This stub has no state check, whereas androidx throws IllegalStateException once the
        // fragment is added and its state saved.
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }
}
