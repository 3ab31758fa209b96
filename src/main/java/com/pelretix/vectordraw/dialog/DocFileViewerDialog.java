/*
 * Shows a file-information view for one drawing file and, when an action label is supplied, lets
 * the user confirm and send the file's path back to the requester. The openFile, saveFile,
 * importFile and showFile entry points all go through showFileDialog and differ only in the action
 * label; showFile passes none. createDialog restores the target, request code, path and label from
 * saved state or arguments. It then builds either a lone Close button or an action/Back pair whose
 * order follows the OK/Cancel swap setting.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.file.FileInfoView;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.File;

/**
 * Shows the details of a drawing file, with either a "Close" button
 * or a "Back" button and a button that passes the file path back to the requester.
 */

public class DocFileViewerDialog extends BaseDialogFragment {

    //---------------------------------------------------------------------------------------------

    private AppTag requestTarget = null;
    private int requestCode = 0;
    /**
     * Label of the action button; null selects the single-button layout, which delivers nothing.
     */
    private String buttonText = null;
    /**
     * Path of the file shown; without it the dialog is replaced by one that closes as soon as it
     * is shown.
     */
    private String path = null;

    //---------------------------------------------------------------------------------------------

    public DocFileViewerDialog() {
        super("DialogDocFileViewer");
    }

    //---------------------------------------------------------------------------------------------

    static public void openFile(AppTag target, int requestId, File file) {
        showFileDialog(target, requestId, file, "Open");
    }

    //---------------------------------------------------------------------------------------------

    static public void saveFile(AppTag target, int requestId, File file) {
        showFileDialog(target, requestId, file, "Save");
    }

    //---------------------------------------------------------------------------------------------

    static public void showFile(AppTag target, int requestId, File file) {
        showFileDialog(target, requestId, file, null);
    }

    //---------------------------------------------------------------------------------------------

    static private void showFileDialog(AppTag target, int requestId, File file, String whichButton) {
        if (App.isClosing())
            return;

        if (target != null) {
            final androidx.fragment.app.FragmentManager manager = target.createFragment();
            if (manager != null) {
                DocFileViewerDialog dialog = new DocFileViewerDialog();
                Bundle args = new Bundle();
                target.putRequestCode("Request", requestId, args);
                // Only the path string is stored, so the file is reopened from that path when the
                // dialog is built.
                args.putString("Path", file.toString());
                // Leaving ButtonText out of the bundle makes getString return null later, which
                // selects the Close-only layout.
                if (whichButton != null)
                    args.putString("ButtonText", whichButton);

                dialog.setArguments(args);
                dialog.show(manager, "DialogDocFileViewer");
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    static public void importFile(AppTag target, int requestCode, File file) {
        showFileDialog(target, requestCode, file, "Import");
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Dialog createDialog(Bundle savedState) {
        final Bundle args = getArguments();
        if (savedState != null) {
            requestTarget = AppTag.fromBundle("Request", savedState);
            requestCode = AppTag.getRequestCode("Request", savedState);
            path = savedState.getString("Path");
            buttonText = savedState.getString("ButtonText");
        } else if (args != null) {
            requestTarget = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            path = args.getString("Path");
            buttonText = args.getString("ButtonText");
        }

        final androidx.fragment.app.FragmentActivity activity = getActivity();

        // With no path there is nothing to show, so a dialog that dismisses itself on show is
        // returned instead.
        if (path == null) {
            return SilentDialogFactory.createSilentDialog(activity);
        }

        final DialogBuilder builder = new DialogBuilder(activity);

        final CharSequence title = Labels.plain("Drawing Details");
        builder.addLabel(title);

        final ItemListLayout list = new ItemListLayout(activity, false);

        final AppSettings settings = App.getSettings();

        if (buttonText == null) // only "Close" is shown
        {

            // This local label shadows the field, which stays null in this branch; any tap on the
            // single item just dismisses without a result.
            final CharSequence buttonText = Labels.plain("Close");
            list.addTextItem(buttonText);

            list.setListener(new ItemListLayout.OnItemActionListener() {
                @Override
                public boolean onItemClick(ItemListLayout.Item item) {
                    dismiss();
                    return true;
                }
            });
        }
        else
        {
            // The action sits at index 0 and Back at index 1 unless the swap setting is on, which
            // trades them; with no settings object the action comes first.
            final boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();

            if (cancelFirst) {
                final CharSequence cancelText = Labels.plain( "Back");
                final CharSequence openText = Labels.plain( buttonText);
                list.addTextItem(cancelText);
                list.addTextItem(openText);
            } else {
                final CharSequence openText = Labels.plain( buttonText);
                final CharSequence cancelText = Labels.plain( "Back");
                list.addTextItem(openText);
                list.addTextItem(cancelText);
            }

            // Create dialog
            final boolean finalCancelFirst = cancelFirst;

            list.setListener(new ItemListLayout.OnItemActionListener() {
                @Override
                public boolean onItemClick(ItemListLayout.Item item) {
                    final boolean recognised;

                    // The action index delivers the path string, not a File, to the target; Back
                    // only dismisses, and an unknown index leaves the dialog open.
                    if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
                        if (requestTarget != null) {
                            if (buttonText != null)
                                requestTarget.deliverResult(requestCode, path);
                        }

                        recognised = true;
                    } else if (item.getIndex() == (finalCancelFirst ? 0 : 1))
                        recognised = true;
                    else
                        recognised = false;

                    if (recognised)
                        dismiss();

                    return recognised;
                }
            });
        }

        // The details view is built from a DrawingDocument over the stored path.
        FileInfoView info = new FileInfoView(activity, new DrawingDocument(new File(path)));

        // Wide screens give the details full width; otherwise they get 450 dp passed through
        // Sizes.clampToScreenWidth.
        if (App.isWideScreen())
            builder.addFullWidth(info);
        else
            builder.addViewWidth(info, Sizes.clampToScreenWidth(DisplayUtil.dpToPixels(450.0F), 1));

        builder.addDivider();
        builder.addFullWidth(list);

        return builder.createDialog(false);
    }

    //---------------------------------------------------------------------------------------------
}
