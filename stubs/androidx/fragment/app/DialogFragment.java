// Stand-in for androidx.fragment.app.DialogFragment (an AAR that needs the Android Gradle build):
// each shown dialog is hosted by a platform android.app.DialogFragment, which shows the Dialog,
// keeps it under its tag and recreates it (by class name, with its arguments) after a restart.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that shows the Dialog from onCreateDialog.
 */
public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private static final String KEY_CLASS = "androidx.fragment.app.DialogFragment.class";
    private static final String KEY_ARGUMENTS = "androidx.fragment.app.DialogFragment.arguments";

    public DialogFragment() {
    }

    /** Adds this dialog under tag; it shows once the manager runs the transaction. */
    public void show(FragmentManager manager, String tag) {
        Host dialogHost = new Host();
        dialogHost.attach(this);
        Bundle hostArguments = new Bundle();
        hostArguments.putString(KEY_CLASS, getClass().getName());
        hostArguments.putBundle(KEY_ARGUMENTS, getArguments());
        dialogHost.setArguments(hostArguments);
        dialogHost.show(manager.platform, tag);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Always a plain Dialog on the activity with no theme, whereas androidx builds its dialog
        // on requireContext() with getTheme().
        return new Dialog(getActivity());
    }

    public Dialog getDialog() {
        return host == null ? null : ((Host) host).getDialog();
    }

    public void dismiss() {
        if (host != null) {
            ((Host) host).dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /** Removes this fragment once its dialog is dismissed. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (host != null) {
            ((Host) host).dismissed(dialog);
        }
    }

    /**
     * The platform fragment that holds a DialogFragment and hands its lifecycle on to it; the
     * platform recreates it by name, and it then recreates the DialogFragment from its arguments.
     */
    public static class Host extends android.app.DialogFragment {

        private DialogFragment fragment;

        public Host() {
        }

        void attach(DialogFragment dialogFragment) {
            fragment = dialogFragment;
            fragment.host = this;
        }

        DialogFragment getFragment() {
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (fragment == null) {
                Bundle hostArguments = getArguments();
                try {
                    attach((DialogFragment) Class.forName(hostArguments.getString(KEY_CLASS))
                            .getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    // A class that cannot be recreated raises IllegalStateException here, where
                    // androidx raises Fragment.InstantiationException.
                    throw new IllegalStateException("Unable to recreate " + hostArguments.getString(KEY_CLASS), e);
                }
                fragment.setArguments(hostArguments.getBundle(KEY_ARGUMENTS));
            }
            fragment.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = fragment.onCreateDialog(savedInstanceState);
            // As in androidx, the fragment's own cancel and dismiss listeners replace any the
            // dialog was given (the platform host would refuse such a dialog).
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            fragment.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            fragment.onPause();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            fragment.onSaveInstanceState(outState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            fragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fragment.onDestroy();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            fragment.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            fragment.onDismiss(dialog);
        }

        void dismissed(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }
}
