/*
 * Base for dialog fragments that keep a tagged DialogState across recreation and receive results
 * through it. onCreateDialog restores the state from the saved bundle under the "AppDialog" key
 * and registers the fragment with a shared TagDispatcher, onSaveInstanceState writes the state
 * back under the same key, and onDestroy unregisters it. Subclasses build the dialog in
 * createDialog and may save extra data in onSaveDialogState; the lifecycle methods are final so
 * this order holds.
 */
package com.pelretix.vectordraw;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment implements ResultReceiver {

    public BaseDialogFragment() {
        super();
    }
    public BaseDialogFragment(String tag) {
        super();
        if (tag!=null) dialogState = new DialogState(tag);
    }
    public BaseDialogFragment(String tag, boolean adjustSoftInput) {
        super();
        if (tag!=null) dialogState = new DialogState(tag);
        this.adjustSoftInput=adjustSoftInput;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup panel, Bundle savedInstanceState){
        // Keeps the soft keyboard hidden when the dialog first shows; on unless the three-argument
        // constructor turns it off.
        if (adjustSoftInput) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return super.onCreateView(inflator, panel, savedInstanceState);

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        stateAccessor.unregister(this);
    }
    @Override
    public void receiveResult(int requestCode, Object result){

    }

    /**
     * Hook called from onSaveInstanceState before the dialog state is saved; does nothing by
     * default.
     */
    protected void onSaveDialogState(Bundle outState){

    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved state replaces the one given to the constructor, so a recreated fragment keeps
        // its tag; anything other than a DialogState under that key is ignored.
        if (savedInstanceState != null) {
            final AppTag tag = AppTag.fromBundle("AppDialog", savedInstanceState);
            if (tag instanceof BaseDialogFragment.DialogState) {
                dialogState = (BaseDialogFragment.DialogState) tag;
            }
        }
        // Registered before the subclass builds the dialog, so getOwnerDialog and deliverResult
        // can find this fragment by its state from then until onDestroy.
        stateAccessor.register(this);
        return createDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
   }
    public abstract Dialog createDialog(Bundle savedInstanceState);

    /**
     * Shared by all dialog fragments; it identifies each registered fragment by its DialogState,
     * which is null when no tag was given.
     */
    private static TagDispatcher<BaseDialogFragment> stateAccessor = new TagDispatcher<BaseDialogFragment>() {
        @Override
        public AppTag tagOf(BaseDialogFragment item) {
            return item.getDialogState();
        }
    };

    private DialogState dialogState = null;

    public final DialogState getDialogState(){
        return dialogState;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        onSaveDialogState(outState);
        final BaseDialogFragment.DialogState state = getDialogState();
        if (state!=null) {
            state.saveToBundle("AppDialog", outState);
        }
    }
    public static class DialogState extends AppTag {

        public DialogState(String tag) {
            super(tag);
        }

        public DialogState(String tag, int version) {
            super(tag, version);
        }

        @Override
        public androidx.fragment.app.FragmentManager createFragment(){
            // Returns the owning activity's fragment manager while a fragment with this state is
            // registered, otherwise null.
            BaseDialogFragment dialog = getOwnerDialog();
            if (dialog!=null){
                return dialog.getActivity().getSupportFragmentManager();
            }
            return null;
        }
        @Override
        public void deliverResult(int resultCode, Object result) {
            // Routes the result through the shared dispatcher keyed by this state, not through a
            // held fragment reference.
            stateAccessor.deliverOrQueue(this, resultCode, result);
        }
        public BaseDialogFragment getOwnerDialog(){
            return stateAccessor.findItem(this);
        }
    }

    public static class DialogStateHolder {
    }

    /**
     * Defaults to true, so the no-argument and one-argument constructors keep the keyboard hidden.
     */
    private boolean adjustSoftInput = true;

}
