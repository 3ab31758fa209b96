package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;

//==============================================================================================
public class SilentDialogFactory {

    // Creates a dummy dialog that immediately dismisses itself on show.
    public static Dialog createSilentDialog(Context context) {
        Dialog dialog = new Dialog(context) {
            @Override
            public void show() {
                // The dialog closes itself as soon as it is shown, so a fragment can return a
                // valid dialog without showing anything.
                dismiss();
            }
        };
        return dialog;
    }
}
