/*
 * Asks the user for a line of text in an edit field and returns it to the requester, with a popup
 * menu offering Clear, Copy and Paste. show stores the target, request code and starting text in
 * arguments. createDialog restores them, preferring saved state, and builds the OK/Cancel list,
 * the field and the menu. onSaveDialogState writes back the field's current text so edits survive
 * recreation. Copy and Paste use a static string shared by every instance, so text copied in one
 * dialog can be pasted into a later one.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.ItemListLayout;

public class TextStringDialog extends BaseDialogFragment {

    /**
     * Process-wide copy buffer; while it is null, Paste is disabled when the menu is built.
     */
    private static String copiedText;

    private AppTag requestTarget = null;
    /**
     * Stays -1 until restored from a bundle in createDialog.
     */
    private int requestCode = -1;
    private EditField textEditor = null;

    public TextStringDialog() {
        super("DialogTextString", false);
    }

    static public void show(AppTag target, int requestCode, String text) {
        if (App.isClosing())
            return;

        if (target != null) {
            final androidx.fragment.app.FragmentManager manager = target.createFragment();
            if (manager != null) {
                TextStringDialog dialog = new TextStringDialog();
                Bundle args = new Bundle();
                target.putRequestCode("Request", requestCode, args);
                args.putString("TextString", text);
                dialog.setArguments(args);
                dialog.show(manager, "DialogTextString");
            }
        }
    }

    protected void clearText() {
        // Does nothing before createDialog has built the field.
        if (textEditor != null)
            textEditor.setTextSilently("");
    }

    protected String getText() {
        // Returns null while the field does not exist yet.
        return (textEditor == null) ? null : textEditor.getText2();
    }

    protected void setText(String newText) {
        // A null string is ignored, so pasting with an empty buffer leaves the field unchanged.
        if ((newText != null) && (textEditor != null))
            textEditor.setTextSilently(newText);
    }

    @Override
    public Dialog createDialog(Bundle savedState) {
        String initialText = null;

        final Bundle args = getArguments();

        // Saved state wins over arguments so edits made before recreation come back; a missing
        // text falls back to an empty field below.
        if (savedState != null) {
            requestTarget = AppTag.fromBundle("Request", savedState);
            requestCode = AppTag.getRequestCode("Request", savedState);
            initialText = savedState.getString("TextString");
        }
        else if (args != null) {
            requestTarget = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            initialText = args.getString("TextString");
        }

        final androidx.fragment.app.FragmentActivity activity = getActivity();

        final DialogBuilder builder = new DialogBuilder(activity);

        final ItemListLayout list = new ItemListLayout(activity, false);

        final AppSettings settings = App.getSettings();

        final boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();

        if (cancelFirst) {
            list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        }
        else {
            list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }

        // Create dialog
        final boolean finalCancelFirst = cancelFirst;

        list.setListener(new ItemListLayout.OnItemActionListener() {
            @Override public boolean onItemClick(ItemListLayout.Item item)
            {
                final boolean recognised;

                // OK is index 0 and Cancel index 1 unless the swap setting is on, which reverses
                // them; OK delivers the field's current text, Cancel only dismisses, and other
                // indices keep the dialog open.
                if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
                    if (requestTarget != null) {
                        if (textEditor != null)
                            requestTarget.deliverResult(requestCode, textEditor.getText2());
                    }

                    recognised = true;
                }
                else if (item.getIndex() == (finalCancelFirst ? 0 : 1))
                    recognised = true;
                else
                    recognised = false;

                if (recognised)
                    dismiss();

                return recognised;
            }
        });

        String text = (initialText != null) ? initialText : "";

        textEditor = new EditField(activity);
        textEditor.setTextSilently(text);
        // The whole text is selected so typing replaces the starting value.
        textEditor.selectAll();
        // The field is three quarters of the screen width, so 810 px on a 1080 px screen; input is
        // capped at 500 characters.
        textEditor.setWidth((int) (App.getScreenWidth() * 3.0F / 4.0F));
        textEditor.setMaxLength(500);

        final float indicatorSize = Sizes.getHandleSize();
        final float indicatorThickness = Sizes.getThickLineWidth();
        final float indicatorLineSize = Sizes.getBoldLineWidth();
        final float indicatorScale = Sizes.getDefaultOpacity();

        PopupMenu menu = new PopupMenu(activity);

        menu.addIndicatorItem(new ActionItem(0, "Clear") {
                @Override public void perform() {
                    TextStringDialog.this.clearText();
                }
            },
            new Indicator(indicatorSize, indicatorThickness, indicatorLineSize) {
                @Override public void draw(ShapeDrawer drawer) {
                    drawer.drawBoxStack(getExtent());
                }
            });

        menu.addIndicatorItem(new ActionItem(1, "Copy") {
                    @Override
                    public void perform() {
                        // The buffer is checked before it is overwritten, so only the first copy
                        // enables Paste (item 2); later copies just replace the buffer.
                        if (copiedText == null)
                            menu.updateItemState(2, true);

                        copiedText = TextStringDialog.this.getText();
                    }
                },
                new Indicator(indicatorSize, indicatorThickness, indicatorLineSize) {
                    @Override
                    public void draw(ShapeDrawer drawer) {
                        drawer.drawFrontSquare(getExtent() * indicatorScale);
                    }
                });

        menu.addIndicatorItem(new ActionItem(2, "Paste") {
                    @Override public void perform() {
                        TextStringDialog.this.setText(copiedText);
                    }
                 },
                new Indicator(indicatorSize, indicatorThickness, indicatorLineSize) {
                    @Override public void draw(ShapeDrawer drawer) {
                        drawer.drawOverlappingFramesTab(getExtent() * indicatorScale);
                    }
                });

        // Paste starts disabled until something has been copied, in this dialog or an earlier one.
        if (copiedText == null)
            menu.updateItemState(2, false);

        //---------------------------------------------------------------------------------------------
        // Set up controls
        //---------------------------------------------------------------------------------------------

        builder.addLabelWithMenu("Enter Text", menu);
        builder.addFullWidth(textEditor.getView());
        builder.addDivider();
        builder.addFullWidth(list);

        return builder.createDialog(false);
    }

    @Override
    protected void onSaveDialogState(Bundle outState) {
        // Nothing is saved without a request target; otherwise the field's current text replaces
        // the starting text on recreation.
        if (requestTarget != null) {
            requestTarget.putRequestCode("Request", requestCode, outState);

            if (textEditor != null)
                outState.putString("TextString", textEditor.getText2());
        }
    }
}
