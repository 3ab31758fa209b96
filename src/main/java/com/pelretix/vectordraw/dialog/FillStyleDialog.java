/*
 * Lets the user choose between no fill, a solid colour, a gradient or a picture fill, and hands
 * the chosen fill back to the AppTag that asked for it. The static show methods pack the request,
 * the edit flag, the fills and the box aspect ratio into the fragment arguments, and createDialog
 * unpacks them into a FillState. That state keeps one candidate fill per type plus a current fill,
 * which must be the same object as one of those candidates. The radio rows, preview views and
 * copy/paste menu open the colour picker, gradient or picture sub-dialogs with request codes 1, 2
 * and 3. receiveResult stores what those sub-dialogs return, and OK delivers the FillState to the
 * requester.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.colourpicker.CheckerSwatchView;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.colourpicker.FillView;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.DoubleSize;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.RadioListLayout;

/**
 * Dialog for choosing the Fill for a shape or area.
 * Fill options are no fill, solid colour, colour gradient and image bitmap fill.
 * The sub-dialogs to configure these fill types must be open to perform the editing,
 * but the type will be shown on this dialog.
 */
public class FillStyleDialog extends BaseDialogFragment {
    /**
     * Where results are delivered; null when the arguments carried no request, in which case OK
     * and the edit-colour path just dismiss.
     */
    private AppTag request = null;
    /**
     * Code handed back with the FillState so the requester can tell which of its requests this
     * answers.
     */
    private int requestCode = 0;
    /**
     * Shared by the radio listener, the preview click handlers, receiveResult and the copy/paste
     * menu, so each of them reads and changes the same fill slots.
     */
    private FillState fillState = null;
    /**
     * When true, onResume goes straight to the sub-dialog for the current fill, and the first
     * result it handles is delivered at once, closing this dialog as well.
     */
    private boolean editColour = false;
    /**
     * Colour the swatch shows and opens the picker with; it is set only from the solid slot in
     * createDialog and from a picker result.
     */
    private int colour = SolidStroke.defaultColour();
    private CheckerSwatchView colourSwatch = null;
    private FillView gradientPreview = null;
    private FillView picturePreview = null;
    /**
     * Only forwarded to GradientDialog; null when the caller passed none, because nothing is saved
     * under "BoxAR" then.
     */
    private DoubleSize boxAspectRatio;
    /**
     * Row positions match the FillState type constants, so a type can be selected directly by its
     * number.
     */
    private RadioListLayout selector;
    /**
     * Static, so Copy in one instance of this dialog and Paste in a later one share the same fill
     * object for the life of the process.
     */
    private static Fill clipboard = null;

    public FillStyleDialog() {
        super("DialogFill");
    }
    /**
     * Set when the dialog is built and cleared on cancel or dismiss; while set, showWithListeners
     * opens nothing, so only one instance is up at a time.
     */
    static Dialog dialog = null;
    public static void clearDialog() {
        dialog = null;
    }
    /**
     * Puts the given fill into the one slot that matches its runtime type and leaves the other two
     * empty. For example, a FillGradient fills only the gradient slot, and a null fill leaves
     * every slot empty, so the dialog opens on None.
     */
    public static void show(AppTag request, int requestCode,
                            ObjectRegistry assets, boolean editColour, Fill fill, DoubleSize boxAspectRatio) {
        SolidFill solid = (fill instanceof SolidFill) ? (SolidFill) fill : null;
        FillGradient gradient = (fill instanceof FillGradient) ? (FillGradient) fill : null;
        PictureFill picture = (fill instanceof PictureFill) ? (PictureFill) fill : null;
        showWithListeners(request, requestCode, assets, editColour, fill, solid, gradient, picture, boxAspectRatio);
    }
    /**
     * The extra candidates let the dialog start with, say, an existing solid colour ready on its
     * row while a gradient is the current fill.
     */
    public static void showWithListeners(AppTag request, int requestCode,
                                         ObjectRegistry assets, boolean editColour,
                                         Fill fill, SolidFill solid, FillGradient gradient, PictureFill picture,
                                         DoubleSize boxAspectRatio) {
        //As this is bringing up dialogs, ensure none already open
        if (dialog!=null) {
            return;
        }
        if (request==null) {
            return;
        }
        // Without a fragment manager there is nowhere to attach the fragment, so the call quietly
        // does nothing.
        androidx.fragment.app.FragmentManager fm = request.createFragment();
        if (fm==null) {
            return;
        }
        FillStyleDialog dlg = new FillStyleDialog();
        Bundle state = new Bundle();

        request.putRequestCode("Request", requestCode, state);
        state.putBoolean("EditColour", editColour);
        // Saved under the same "DialogFill" prefix that createDialog and onSaveDialogState use for
        // loading and saving.
        new FillState(assets, fill, solid, gradient, picture).save("DialogFill", state);

        if (boxAspectRatio!=null) {
            boxAspectRatio.saveToBundle("BoxAR", state);
        }

        dlg.setArguments(state);

        dlg.show(fm, "DialogFill");
    }
    /**
     * Calls freeze on the current fill before returning it, as Copy keeps it in the shared
     * clipboard.
     */
    protected Fill getFill() {
        if (fillState == null) {
            return null;
        }
        if (fillState.fill != null) {
            fillState.fill.freeze();
        }
        // The same instance held in fillState is returned, so Copy puts that object itself into
        // the clipboard.
        return fillState.fill;
    }

    /**
     * Used by Paste to make the fill current and store it in the slot for its type, replacing what
     * was there. The other slots are kept, so the earlier candidates of other types can still be
     * picked. selectSilently moves the radio without running the listener, so no sub-dialog opens.
     */
    protected void setFill(Fill fill) {
        if (fillState == null) {
            return;
        }
        if (fill != null) {
            fill.freeze();
        }
        fillState.fill = fill;
        if (fill instanceof SolidFill) {
            fillState.solid = (SolidFill) fill;
            selector.selectSilently(FillState.TypeSolid);
            colourSwatch.setColour(fillState.solid.getColor());
        }
        else if (fill instanceof FillGradient) {
            fillState.gradient = (FillGradient) fill;
            selector.selectSilently(FillState.TypeGradient);
            gradientPreview.setGradient(fillState.gradient);
        }
        else if (fill instanceof PictureFill) {
            fillState.picture = (PictureFill) fill;
            selector.selectSilently(FillState.TypePicture);
            picturePreview.setPicture(fillState.picture);
        }
        else {
            // A null clipboard selects None; fillState.fill has already been set to null above.
            selector.selectSilently(FillState.TypeNone);
        }
    }

    @Override
    public void receiveResult(int requestCode, Object object) {
        boolean handled = true;
        // result of the colour picker
        if (requestCode==1) {
            if (object instanceof ColourPickerDialog.ColourHolder) {
                ColourPickerDialog.ColourHolder holder = (ColourPickerDialog.ColourHolder) object;
                colour = holder.colour;
                // A new SolidFill is built from the picked colour and replaces any earlier solid
                // slot.
                fillState.solid = new SolidFill(colour);
                fillState.fill = fillState.solid;
                selector.selectSilently(FillState.TypeSolid);
                colourSwatch.setColour(colour);
            }
            else {
                handled = false;
            }
        }
        // result of the gradient dialog
        else if (requestCode==2) {
            if (object instanceof FillGradient) {
                // The slot gets a new FillGradient built from the returned one rather than the
                // returned object itself.
                fillState.gradient = new FillGradient((FillGradient) object);
                fillState.fill = fillState.gradient;
                selector.selectSilently(FillState.TypeGradient);
                gradientPreview.setGradient(fillState.gradient);
            }
            else {
                handled = false;
            }
        }
        // result of the picture dialog
        else if (requestCode==3) {
            if (object instanceof PictureFill) {
                fillState.picture = new PictureFill((PictureFill) object);
                fillState.fill = fillState.picture;
                selector.selectSilently(FillState.TypePicture);
                picturePreview.setPicture(fillState.picture);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }

        // In edit-colour mode the first handled sub-dialog result completes the whole edit, with
        // no OK press needed.
        if (handled && editColour) {
            if (request!=null) {
                request.deliverResult(this.requestCode, fillState);
            }
            dismiss();
        }
        else {
            // Turning the flag off stops onResume from reopening the sub-dialog after an
            // unexpected result, leaving the user on this dialog.
            editColour = false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clears the static guard so the next showWithListeners call is not refused.
        clearDialog();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clearDialog();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The identity checks open a sub-dialog only when the current fill is its own slot, so a
        // None fill opens nothing and the dialog itself stays in view.
        if (editColour) {
            Fill fillObj = fillState.fill;
            if ((fillObj instanceof SolidFill) && (fillObj == fillState.solid)) {
                App.prepareForDialog();
                ColourPickerDialog.show(getDialogState(), 1, fillState.solid.getColor());
            }
            else if ((fillObj instanceof FillGradient) && (fillObj == fillState.gradient)) {
                App.prepareForDialog();
                GradientDialog.show(getDialogState(), 2, fillState.gradient, boxAspectRatio);
            }
            else if ((fillObj instanceof PictureFill) && (fillObj == fillState.picture)) {
                App.prepareForDialog();
                PictureDialog.showPicture(getDialogState(), 3, fillState.assets, fillState.picture);
            }
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved instance state wins over the arguments, so after recreation the edited fills are
        // used rather than the ones first passed in.
        if (savedInstanceState!=null) {
            request = AppTag.fromBundle("Request", savedInstanceState);

            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            fillState = FillState.load("DialogFill", savedInstanceState);
            editColour = savedInstanceState.getBoolean("EditColour");
            boxAspectRatio = DoubleSize.fromBundle("BoxAR", savedInstanceState);
        }
        else if (args!=null) {
            request = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            fillState = FillState.load("DialogFill", args);
            editColour = args.getBoolean("EditColour");
            boxAspectRatio = DoubleSize.fromBundle("BoxAR", args);
        }
        // Seeds the swatch and picker colour from an existing solid slot; otherwise the
        // SolidStroke default stays.
        if (fillState.solid!=null) {
            colour = fillState.solid.getColor();
        }
        androidx.fragment.app.FragmentActivity context = getActivity();

        ItemListLayout layout = new ItemListLayout(context, false);
        boolean firstSelected=false;
        AppSettings settings = App.getSettings();
        if (settings!=null) {
            // The swap setting decides the button order: with it on, Cancel is index 0 and OK
            // index 1, and with it off the order is reversed.
            firstSelected = settings.isOkCancelSwap();
        }
        if (firstSelected) {
            layout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            layout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        }
        else {
            layout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            layout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        final boolean fFirstSelected = firstSelected;
        layout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                boolean perform = false;
                // Cancel's index; with the swap off that is 1, so tapping index 1 just dismisses
                // without delivering anything.
                if (item.getIndex()==(fFirstSelected?0:1)) {
                    perform = true;
                }
                else if (item.getIndex()==(fFirstSelected?1:0)) {
                    if (request!=null) {
                        // OK hands over the FillState object itself, current fill and all three
                        // slots included.
                        request.deliverResult(requestCode, fillState);
                    }
                    perform = true;
                }
                if (perform) {
                    dismiss();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        selector = new RadioListLayout(context, true);
        RadioListLayout.OnSelectedListener listener = new RadioListLayout.OnSelectedListener() {
            @Override
            public void onSelected(int position, boolean fromDeSelected) {
                switch (position) {
                    case FillState.TypeNone:
                        fillState.fill = null;
                        return;
                    case FillState.TypeSolid:
                        if (fillState.solid!=null) {
                            fillState.fill = fillState.solid;
                            if (!fromDeSelected) {
                                ColourPickerDialog.show(getDialogState(), 1, fillState.solid.getColor());
                            }
                            return;
                        }
                        // no solid fill yet: open the picker and keep the current selection until one is chosen
                        ColourPickerDialog.show(getDialogState(), 1, Color.BLACK);
                        selector.selectSilently(fillState.getFillType());
                        return;
                    case FillState.TypeGradient: {
                        if (fillState.gradient!=null) {
                            fillState.fill = fillState.gradient;
                            if (!fromDeSelected) {
                                GradientDialog.show(getDialogState(), 2, fillState.gradient, boxAspectRatio);
                            }
                            return;
                        }
                        // The gradient slot is null here, so the gradient dialog is opened with a
                        // null gradient.
                        GradientDialog.show(getDialogState(), 2, fillState.gradient, boxAspectRatio);
                        selector.selectSilently(fillState.getFillType());
                        return;
                    }
                    case FillState.TypePicture:
                        if (fillState.picture!=null) {
                            fillState.fill = fillState.picture;
                            if (!fromDeSelected) {
                                PictureDialog.showPicture(getDialogState(), 3, fillState.assets, fillState.picture);
                            }
                            return;
                        }
                        // The picture slot is null here, so the picture dialog is opened with a
                        // null picture.
                        PictureDialog.showPicture(getDialogState(), 3, fillState.assets, fillState.picture);
                        selector.selectSilently(fillState.getFillType());
                        return;
                }
            }
        };

        colourSwatch = new CheckerSwatchView(context);
        colourSwatch.setColour(colour);
        colourSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the colour field rather than the solid slot, so the picker starts from the
                // colour last picked or loaded.
                ColourPickerDialog.show(getDialogState(), 1, colour);
            }
        });
        gradientPreview = new FillView(context);
        // The gradient slot may be null here when no gradient was passed in or restored.
        gradientPreview.setGradient(fillState.gradient);
        gradientPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradientDialog.show(getDialogState(), 2, fillState.gradient, boxAspectRatio);
            }
        });
        picturePreview = new FillView(context);
        picturePreview.setPicture(fillState.picture);
        picturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureDialog.showPicture(getDialogState(), 3, fillState.assets, fillState.picture);
            }
        });

        selector.setListener(listener);
        // Rows are added in the order None, Solid, Gradient, Picture, giving positions 0 to 3,
        // which are the FillState type values.
        selector.addOption(Labels.plain("None"));
        selector.addRowWithView(Labels.plain("Solid"), colourSwatch);
        selector.addRowWithView(Labels.plain("Gradient"), gradientPreview);
        selector.addRowWithView(Labels.plain("Picture"), picturePreview);

        // Selected silently so that building the dialog does not run the listener and open a
        // sub-dialog.
        selector.selectSilently(fillState.getFillType());

        float indicatorSize = Sizes.getHandleSize();
        // Both menu indicators are built from the same three sizes: the handle size, then the
        // thick and bold line widths.
        float[] sizes = new float[]{indicatorSize, Sizes.getThickLineWidth(), Sizes.getBoldLineWidth()};
        float defaultOpacity = Sizes.getDefaultOpacity();

        PopupMenu menu = new PopupMenu(context);
        // Copy stores the current fill, or null when None is selected, in the static clipboard.
        menu.addIndicatorItem(new ActionItem(0, "Copy") {
            @Override
            public void perform() {
                clipboard = getFill();
            }
        }, new Indicator(sizes[0], sizes[1], sizes[2]) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFrontSquare(getExtent() * defaultOpacity);
            }
        });
        // Pasting an empty clipboard switches the dialog to None.
        menu.addIndicatorItem(new ActionItem(1, "Paste") {
            @Override
            public void perform() {
                setFill(clipboard);
            }
        }, new Indicator(sizes[0], sizes[1], sizes[2]) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * defaultOpacity);
            }
        });

        DialogBuilder builder = new DialogBuilder(context);
        builder.addLabelWithMenu(Labels.plain("Fill Style"), menu);
        builder.addWrapped(selector);
        builder.addDivider();
        builder.addFullWidth(layout);
        // Kept in the static field that the show guard checks.
        dialog = builder.createDialog(false);
        return dialog;
    }

    @Override
    protected void onSaveDialogState(Bundle outState) {
        super.onSaveDialogState(outState);
        // The request is written only when there is one, so a missing request stays missing after
        // recreation.
        if (request!=null) {
            request.putRequestCode("Request", requestCode, outState);
        }
        if (fillState!=null) {
            fillState.save("DialogFill", outState);
        }
        if (boxAspectRatio!=null) {
            boxAspectRatio.saveToBundle("BoxAR", outState);
        }
    }

    /**
     * Holds one candidate per fill type, any of which may be null, plus the current fill. Which
     * type is current is worked out by reference identity, not by class.
     */
    public static class FillState {
        public Fill fill = null;
        public SolidFill solid = null;
        public FillGradient gradient = null;
        public PictureFill picture = null;
        /**
         * These values are both the radio positions and the integers stored under ".Fill".
         */
        public static final int TypeNone = 0;
        public static final int TypeSolid = 1;
        public static final int TypeGradient = 2;
        public static final int TypePicture = 3;
        /**
         * Asset registry the fills are restored against; it is saved and restored along with them.
         */
        public final ObjectRegistry assets;

        FillState(ObjectRegistry assets) {
            this.assets = assets;
        }
        FillState(ObjectRegistry assets, Fill fill, SolidFill solid, FillGradient gradient, PictureFill picture) {
            this.assets = assets;
            this.fill = fill;
            this.solid = solid;
            this.gradient = gradient;
            this.picture = picture;
        }
        /**
         * The assets are restored first because loadFills passes them to every Fill.fromBundle
         * call.
         */
        static FillState load(String stateName,  Bundle b) {
            FillState fillState = new FillState(ObjectRegistry.restore(stateName + ".DocumentAssets", b));
            return fillState.loadFills(stateName, b);
        }
        private FillState loadFills(String stateName, Bundle b) {
            // A stored fill of the wrong class is dropped, leaving that slot null.
            Fill solid = Fill.fromBundle(stateName + ".Solid", b, assets);
            if (solid!=null && solid instanceof SolidFill) {
                this.solid = (SolidFill) solid;
            }
            Fill gradient = Fill.fromBundle(stateName + ".Gradient", b, assets);
            if (gradient!=null && gradient instanceof FillGradient) {
                this.gradient = (FillGradient) gradient;
            }
            Fill picture = Fill.fromBundle(stateName + ".Picture", b, assets);
            if (picture!=null && picture instanceof PictureFill) {
                this.picture = (PictureFill) picture;
            }
            // A missing key reads as 0, which is TypeNone, so the loaded state then has no current
            // fill.
            int fillType = b.getInt(stateName + ".Fill");
            fill = (fillType== TypeSolid) ? this.solid
                    : (fillType == TypeGradient) ? this.gradient
                    : (fillType == TypePicture) ? this.picture :
                    null;
            return this;
        }
        /**
         * A fill of the right class that is not the same object as its slot also gives TypeNone.
         */
        public int getFillType() {
            if (fill == null) {
                return TypeNone;
            }
            else if (fill == solid) {
                return TypeSolid;
            }
            else if (fill == gradient) {
                return TypeGradient;
            }
            else if (fill == picture) {
                return TypePicture;
            }
            return TypeNone;
        }
        public void save(String stateName, Bundle b) {
            ObjectRegistry.saveTo(stateName + ".DocumentAssets", b, assets);
            // An empty slot takes the current fill when it is of that type, so the identity checks
            // below can match it. A slot that already holds a different fill of that type is kept.
            if (solid==null && fill instanceof SolidFill) {
                solid = (SolidFill) fill;
            }
            if (gradient == null && fill instanceof FillGradient) {
                gradient = (FillGradient) fill;
            }
            if (picture == null && fill instanceof PictureFill) {
                picture = (PictureFill) fill;
            }
            if (solid!=null) {
                solid.saveToBundle(stateName + ".Solid", b);
            }
            if (gradient!=null) {
                gradient.saveToBundle(stateName + ".Gradient", b);
            }
            if (picture!=null) {
                picture.saveToBundle(stateName + ".Picture", b);
            }
            // When fill matches none of the slots, no ".Fill" entry is written, and load then
            // treats the fill as TypeNone.
            if (fill==null) {
                b.putInt(stateName + ".Fill", TypeNone);
            }
            else if (fill==solid) {
                b.putInt(stateName + ".Fill", TypeSolid);
            }
            else if (fill==gradient) {
                b.putInt(stateName + ".Fill", TypeGradient);
            }
            else if (fill==picture) {
                b.putInt(stateName + ".Fill", TypePicture);
            }
            else {
                return;
            }
        }
    }
}
