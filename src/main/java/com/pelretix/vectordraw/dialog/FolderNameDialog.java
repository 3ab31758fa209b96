/*
 * Asks the user for a folder name in a dialog with one text field and OK and Cancel buttons, and
 * hands a non-empty name back to the caller's AppTag under the request code it was opened with.
 * The static show helpers pack the request code, starting name and title into the fragment
 * arguments. createDialog unpacks them, preferring saved instance state when the dialog is
 * recreated, then builds the field and the buttons. Pressing OK goes through getValidName, which
 * keeps the dialog open while the field is empty. onSaveDialogState writes the request code and
 * the current text back, so a recreated dialog resumes with what was typed.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

public class FolderNameDialog extends BaseDialogFragment {
    /**
     * Filled in by createDialog from saved state or arguments; they keep null and -1 if neither
     * bundle is present.
     */
    private AppTag target = null;
    private int requestCode = -1;

    /**
     * Created in createDialog; getNameText and setNameText use it without a null check, so they
     * must only run after the dialog has been built.
     */
    private FolderNameEditText nameEdit = null;

    public FolderNameDialog() {
        super("DialogFolderName", false);
    }

    /**
     * Does nothing when the app is closing, when target is null or when it yields no fragment
     * manager, so the caller gets no result and no error in those cases.
     */
    public static void show(AppTag target, int requestCode, String folderName, String title) {
        if (App.isClosing())
            return;
        if (target != null) {
            androidx.fragment.app.FragmentManager fm = target.createFragment();
            if (fm != null) {
                FolderNameDialog dlg = new FolderNameDialog();
                Bundle args = new Bundle();
                target.putRequestCode("Request", requestCode, args);
                args.putString("folderName", folderName);
                args.putString("title", title);
                dlg.setArguments(args);
                dlg.show(fm, "DialogFolderName");
            }
        }
    }


    public static void showCreate(AppTag target, int requestCode, String defaultName) {
        show(target, requestCode, defaultName, "Folder name");
    }

    public static void showRename(AppTag target, int requestCode, String name) {
        show(target, requestCode, name, "Rename Folder");
    }

    /**
     * Returns null before the field exists, and shows a message and returns null when the field is
     * empty. Whitespace is not trimmed, so a name of only spaces passes.
     */
    public String getValidName() {
        if (nameEdit == null)
            return null;
        String name = getNameText();

        boolean nameValid = name.length() > 0;
        if (name.length() <= 0) {
            App.showMessage("Please enter a folder name", false);
        }
        return nameValid ? name : null;
    }

    public String getNameText() {
        return nameEdit.getText().toString();
    }

    public void setNameText(String name) {
        if (name == null)
            name = "";
        nameEdit.setText(name);
    }


    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        String name = null;
        Bundle args = getArguments();
        String title = null;
        // Saved state takes priority over the arguments, so text typed before a recreation is not
        // replaced by the starting name.
        if (savedInstanceState != null) {
            target = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            name = savedInstanceState.getString("folderName");
            title = savedInstanceState.getString("title");
        } else if (args != null) {
            target = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            name = args.getString("folderName");
            title = args.getString("title");
        }
        ItemListLayout buttons = new ItemListLayout(activity, false);


        AppSettings settings = App.getSettings();
        // Without settings the OK button comes first; with the swap on, Cancel sits at index 0 and
        // OK at index 1.
        boolean cancelFirst = settings == null ? false : settings.isOkCancelSwap();
        if (cancelFirst) {
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        } else {
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        boolean finalCancelFirst = cancelFirst;
        buttons.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {

                // With the swap on, index 0 is Cancel and 1 is OK; otherwise 1 is Cancel and 0 is
                // OK.
                if (item.getIndex() == (finalCancelFirst ? 0 : 1)) {
                    dismiss();
                    return true;
                } else if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {

                    // An empty name leaves the dialog open for correction; a valid one is
                    // delivered and the dialog then closes.
                    String folderName = getValidName();
                    if (folderName != null) {
                        if (target != null && nameEdit != null)
                            target.deliverResult(requestCode, folderName);
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });


        nameEdit = new FolderNameEditText(activity);
        // The size is converted from sp to pixels first and then set in pixel units, so it is not
        // scaled twice.
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22f));
        nameEdit.setTextColor(Color.BLACK);
        int size = (int) DisplayUtil.getPadding();
        nameEdit.setPadding(size, size, size, size);

        // A name missing from the bundle arrives as null and becomes an empty field.
        setNameText(name);

        // Limits the name to 100 characters and drops the characters a file name may not hold.
        EnumParser.setFilenameFilter(nameEdit, 100, EnumParser.INVALID_FILENAME_CHARS);

        DialogBuilder builder = new DialogBuilder(activity);
        builder.addLabel(title);
        builder.addFullWidth(nameEdit);
        builder.addDivider();
        builder.addFullWidth(buttons);

        return builder.createDialog(false);
    }

    @Override
    protected void onSaveDialogState(Bundle dialogState) {
        // Nothing is saved without a target; the text goes under the same key that createDialog
        // reads, so recreation restores it.
        if (target != null) {
            target.putRequestCode("Request", requestCode, dialogState);
            if (nameEdit != null)
                dialogState.putString("folderName", getNameText());
        }
    }

    /**
     * EditText that keeps a private TextPaint matched to its hint colour, text size and typeface.
     */
    public static class FolderNameEditText extends EditText {
        private TextPaint paint = new TextPaint();

        public FolderNameEditText(Context context) {
            super(context);
            paint.setColor(getCurrentHintTextColor());
            paint.setTextSize(getTextSize());
            paint.setTextAlign(Paint.Align.LEFT);
        }


        @Override
        public void setTextSize(int unit, float size) {
            super.setTextSize(unit, size);
            // getTextSize returns pixels after the super call has converted the unit, so the paint
            // follows whatever unit was passed.
            paint.setTextSize(getTextSize());
        }

        @Override
        public void setTypeface(Typeface tf) {
            super.setTypeface(tf);
            // may be called from the super constructor before the field is set
            if (paint != null)
                paint.setTypeface(tf);
            invalidate();
        }
    }


}
