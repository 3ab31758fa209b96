/*
 * A dialog fragment for editing a FillGradient. It is opened through show or showWithBack, which
 * pack the request target, gradient, Back flag and box size into arguments; createDialog reads
 * them back, or reads saved state after recreation. It then builds a Settings tab and a Colours
 * tab. The Settings tab has type, tile and stretch selector bars, a parameter panel and a preview;
 * the Colours tab has a stop editor and a preview. A corner menu offers reset, copy, paste,
 * reverse and distribute actions. These all mutate the one shared gradient field, and Ok delivers
 * it to the request target.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.colourpicker.ColourStops;
import com.pelretix.vectordraw.colourpicker.ListStopsEditor;
import com.pelretix.vectordraw.colourpicker.StopsEditor;
import com.pelretix.vectordraw.colourpicker.TapHintView;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.DoubleSize;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.StretchModes.StretchMode;
import com.pelretix.vectordraw.fill.TileModes.TileModeKind;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.editors.Row;
import com.pelretix.vectordraw.icon.ShapeIconManager;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceBar;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;

/**
 * The Ok/Cancel handler, the selector bars, the parameter panel and every menu action read and
 * write the same gradient field, so replacing that object only through setGradient2 keeps all
 * views pointed at it.
 */
public class GradientDialog extends BaseDialogFragment {

    // Last gradient copied with "Copy" in the dialog menu. Global across all
    // instances so any open gradient editor can paste it.
    private static FillGradient clipboard = null;

    /**
     * Receiver and code for the Ok result. They are restored in createDialog and written back in
     * onSaveDialogState; while request is null, nothing is delivered and no state is saved.
     */
    private AppTag request = null;
    private int requestCode = 0;

    /**
     * Never null once createDialog has run, because a missing gradient is replaced with
     * FillGradient.createDefault() there.
     */
    private FillGradient gradient = null;
    private TabHost tabs;
    private ChoiceBar<GradientType> typeSelector;
    private ChoiceBar<TileModeKind> tileModeSelector;
    private ChoiceBar<StretchMode> stretchModeSelector;
    private ParameterPanel settingsForm;
    private TapHintView settingsPreview;
    private TapHintView coloursPreview;
    private ListStopsEditor stopsEditor = null;
    /**
     * The type as the dialog sees it. Elliptical has no FillGradient counterpart (it is Radial
     * plus non-uniform scale), so this field, not the gradient, decides whether row 7 is enabled
     * and whether a parameter 6 change commits the scale.
     */
    private GradientType gradientType;
    /**
     * Chooses the label of the second button: "Back" when true, Cancel otherwise. It is persisted
     * under the "Back" key.
     */
    private boolean showBack = false;

    // Optional box used to size the previews; when it is null or not positive
    // the previews are square.
    private DoubleSize boxAspect = null;

    /**
     * Dialog-facing gradient kinds. Three map one-to-one onto FillGradient types; Elliptical is a
     * Radial gradient whose scale is not uniform.
     */
    public enum GradientType {
        Linear,
        Radial,
        Elliptical,
        Sweep;

        /**
         * Derives the kind from the gradient's stored type; a Radial gradient reports Elliptical
         * when isNonUniformScale() is true, otherwise Radial.
         */
        public static GradientType fromGradient(FillGradient gradient) {
            switch (gradient.getType2()) {
                case Linear:
                    return Linear;
                case Radial:
                    return gradient.isNonUniformScale() ? Elliptical : Radial;
                case Sweep:
                    return Sweep;
            }
            // Reached only for a stored type outside the three cases above.
            return null;
        }

        /**
         * Called after a parameter 6 change. Every kind except Elliptical commits the gradient's
         * scale, while Elliptical leaves it as edited so it can stay non-uniform.
         */
        public void applyTo(FillGradient gradient) {
            if (this != Elliptical) {
                gradient.commitScale();
            }
        }
    }

    /**
     * Convenience entry that always shows the second button as "Back".
     */
    public static void show(AppTag request, int requestCode, FillGradient gradient,
            DoubleSize boxAspect) {
        GradientDialog.showWithBack(request, requestCode, true, gradient, boxAspect);
    }

    /**
     * Returns silently while the app is closing, when request is null, or when request cannot
     * supply a fragment manager. The bundle keys written here must match those read in
     * createDialog and written in onSaveDialogState.
     */
    public static void showWithBack(AppTag request, int requestCode, boolean back,
            FillGradient gradient, DoubleSize boxAspect) {
        if (App.isClosing())
            return;
        if (request == null)
            return;
        androidx.fragment.app.FragmentManager manager = request.createFragment();
        if (manager == null)
            return;
        GradientDialog dialog = new GradientDialog();
        Bundle bundle = new Bundle();
        request.putRequestCode("Request", requestCode, bundle);
        // A null gradient is simply not stored; createDialog then falls back to a default
        // gradient.
        if (gradient != null)
            gradient.saveToBundle("Gradient", bundle);
        bundle.putBoolean("Back", back);
        if (boxAspect != null)
            boxAspect.saveToBundle("BoxAR", bundle);
        dialog.setArguments(bundle);
        // The fragment is tagged "DialogGradient" in the manager returned by
        // request.createFragment().
        dialog.show(manager, "DialogGradient");
    }

    /** Spreads the colour stops evenly. */
    protected void distributeColours() {
        // Delegates to the stop editor, which reports the new positions back through
        // onStopsChanged, where they are copied into the gradient.
        stopsEditor.distributeEvenly();
    }

    /** Reverses gradient colours and refreshes the stop editor and the settings tab. */
    protected void reverseColours() {
        gradient.reverse();
        // The editor is given the gradient's arrays after reversing, so its list matches the new
        // order.
        if (stopsEditor != null)
            stopsEditor.setStops(gradient.getColours(), gradient.getPositions());
        // Re-selecting the Settings tab runs its onTabSelected, which pushes the gradient into
        // settingsPreview; when Colours is showing, nothing is reselected.
        if (tabs != null && tabs.getCurrentTabIndex() == 0)
            tabs.reselect();
    }

    /** Returns a copy of the current gradient, or null when there is none. */
    protected FillGradient copyGradient() {
        return gradient != null ? gradient.copy() : null;
    }

    /** Replaces the current gradient and refreshes parameter panel plus stop editor views. */
    protected void setGradient2(FillGradient newValue) {
        if (newValue == null)
            return;
        gradient = newValue;
        // The type and the selector bars follow the new gradient, so a later parameter change
        // applies its type, not the old one.
        gradientType = GradientType.fromGradient(gradient);
        // The three selector bars are created together in createDialog, so testing typeSelector
        // alone covers the other two.
        if (typeSelector != null) {
            typeSelector.setSelectedChoice(gradientType);
            tileModeSelector.setSelectedChoice(gradient.getTileMode());
            stretchModeSelector.setSelectedChoice(gradient.getStretchMode());
        }
        if (settingsForm != null)
            settingsForm.setParameters(gradient);
        // Runs after gradientType is recomputed, so row 7 is enabled exactly when the new gradient
        // is elliptical.
        syncEllipticalSetting();
        if (stopsEditor != null)
            stopsEditor.setStops(gradient.getColours(), gradient.getPositions());
        if (tabs != null && tabs.getCurrentTabIndex() == 0)
            tabs.reselect();
    }

    @Override
    protected void onSaveDialogState(Bundle bundle) {
        // State is saved only with a request target. The keys and the Back flag mirror
        // showWithBack, so createDialog restores from either source the same way.
        if (request != null) {
            request.putRequestCode("Request", requestCode, bundle);
            if (gradient != null)
                gradient.saveToBundle("Gradient", bundle);
            if (boxAspect != null)
                boxAspect.saveToBundle("BoxAR", bundle);
            bundle.putBoolean("Back", showBack);
        }
    }

    @Override
    public void receiveResult(int request, Object data) {
        super.receiveResult(request, data);
        // Request code 0 is the code passed to ColourPickerDialog.show in onStopChosen. The picked
        // colour is handed to the stop editor, which applies it to the stop it was editing.
        if (request == 0) {
            if (data instanceof ColourPickerDialog.ColourHolder) {
                if (stopsEditor != null)
                    stopsEditor.applyEdit(((ColourPickerDialog.ColourHolder) data).colour);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refreshes the stop editor's menu whenever the dialog pauses.
        stopsEditor.refreshMenu();
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved state takes precedence over arguments. Absent keys leave showBack at its current
        // value and let the fromBundle calls supply whatever they return for a missing key.
        if (savedInstanceState != null) {
            request = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            gradient = FillGradient.fromBundle("Gradient", savedInstanceState);
            showBack = savedInstanceState.getBoolean("Back", showBack);
            boxAspect = DoubleSize.fromBundle("BoxAR", savedInstanceState);
        } else if (args != null) {
            request = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            gradient = FillGradient.fromBundle("Gradient", args);
            showBack = args.getBoolean("Back", showBack);
            boxAspect = DoubleSize.fromBundle("BoxAR", args);
        }
        if (gradient == null)
            gradient = FillGradient.createDefault();
        androidx.fragment.app.FragmentActivity context = getActivity();

        ItemListLayout listLayout = new ItemListLayout(context, false);
        AppSettings settings = App.getSettings();
        // With no settings object, Ok comes first.
        boolean cancelFirst = settings != null ? settings.isOkCancelSwap() : false;
        // Item order sets the indices tested by the click handler below. When cancelFirst is true,
        // Cancel/Back is index 0 and Ok is index 1; when it is false, Ok is 0 and Cancel/Back is
        // 1.
        if (cancelFirst) {
            if (showBack)
                listLayout.addTextItem(Labels.plain("Back"));
            else
                listLayout
                        .addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            listLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        } else {
            listLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            if (showBack)
                listLayout.addTextItem(Labels.plain("Back"));
            else
                listLayout
                        .addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        final boolean cancelFirstCopy = cancelFirst;
        listLayout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                // Ok case: pending panel edits are applied first, so typed but uncommitted values
                // reach the gradient before it is delivered under requestCode.
                if (item.getIndex() == (cancelFirstCopy ? 1 : 0)) {
                    if (settingsForm != null)
                        settingsForm.applyChanges();
                    if (request != null)
                        request.deliverResult(requestCode, gradient);
                } else if (item.getIndex() != (cancelFirstCopy ? 0 : 1))
                    return false;
                // Both Ok and Cancel/Back end here and close the dialog; Cancel delivers nothing.
                dismiss();
                return true;
            }
        });

        float handleSize = Sizes.getHandleSize();
        float thickLineWidth = Sizes.getThickLineWidth();
        float boldLineWidth = Sizes.getBoldLineWidth();
        float defaultOpacity = Sizes.getDefaultOpacity();
        ColorPalette colorPalette = new ColorPalette();
        // One tool bar and panel are shared by the three selector bars; the bars are added to the
        // tool bar once the layout sizes are known.
        final ToolBar toolBar = new ToolBar(0.0f, ToolBar.Orientation.LeftRight, -1) {
        };
        final ToolBarPanel panel = new ToolBarPanel(context, ThingView.SizeMode.MeasureThing) {
        };
        // Starts on the kind derived from the loaded gradient. Picking a choice goes through
        // applyType, which changes the gradient's stored type.
        typeSelector = new ChoiceBar<GradientType>(context, panel, toolBar, colorPalette, "Type",
                GradientType.fromGradient(gradient),
                new GradientType[] { GradientType.Linear, GradientType.Radial, GradientType.Elliptical,
                        GradientType.Sweep },
                handleSize, thickLineWidth, boldLineWidth, defaultOpacity) {
            @Override
            public void onChoiceSelected(GradientType choice) {
                applyType(choice);
            }

            @Override
            public String labelFor(GradientType value) {
                switch (value) {
                    case Linear:
                        return "Linear";
                    case Radial:
                        return "Radial";
                    case Elliptical:
                        return "Elliptical";
                    case Sweep:
                        return "Sweep";
                    default:
                        return "";
                }
            }

            @Override
            public void drawChoice(ShapeDrawer drawer, float size, GradientType choice) {
                // Stroke is 15% of the icon size, and the radius subtracts it so the outline stays
                // inside the cell. For size 40: sw = 6 and radius = 14; the ellipse's minor radius
                // is 14 × 0.65 = 9.1.
                float sw = size * 0.15f;
                drawer.setStrokeStyle(sw);
                float radius = 0.0f;
                switch (choice) {
                    case Linear:
                        drawer.drawRotatedLine(size, 90.0f);
                        break;
                    case Radial:
                        radius = size * 0.5f - sw;
                        drawer.drawCircle(0.0f, 0.0f, radius);
                        break;
                    case Elliptical:
                        float r = size * 0.5f - sw;
                        drawer.drawOval(r, r * 0.65f);
                        break;
                    case Sweep:
                        drawer.drawGear(size);
                        break;
                }
            }
        };
        tileModeSelector = new ChoiceBar<TileModeKind>(context, panel, toolBar, colorPalette, "Tile Mode",
                gradient.getTileMode(),
                new TileModeKind[] { TileModeKind.Clamp, TileModeKind.Repeat, TileModeKind.Mirror },
                handleSize, thickLineWidth, boldLineWidth, defaultOpacity) {
            @Override
            public void onChoiceSelected(TileModeKind mode) {
                // Tile and stretch changes write straight into the gradient and refresh only the
                // Settings preview, since that is the tab these bars live on.
                gradient.setTileMode(mode);
                if (settingsPreview != null)
                    settingsPreview.setGradient(gradient);
            }

            @Override
            public String labelFor(TileModeKind value) {
                switch (value) {
                    case Clamp:
                        return "Clamp";
                    case Repeat:
                        return "Repeat";
                    case Mirror:
                        return "Mirror";
                    default:
                        return "";
                }
            }

            @Override
            public void drawChoice(ShapeDrawer drawer, float size, TileModeKind mode) {
                // Each mode is shown as a single bold letter; a mode outside the three listed
                // draws nothing.
                char letter = 0;
                switch (mode) {
                    case Clamp:
                        letter = 'C';
                        break;
                    case Repeat:
                        letter = 'R';
                        break;
                    case Mirror:
                        letter = 'M';
                        break;
                    default:
                        return;
                }
                drawer.drawBoldChar(size, letter);
            }
        };
        stretchModeSelector = new ChoiceBar<StretchMode>(context, panel, toolBar, colorPalette,
                "Stretch Mode", gradient.getStretchMode(),
                new StretchMode[] { StretchMode.StretchBoth,
                        StretchMode.StretchHorizontal, StretchMode.StretchVertical },
                handleSize, thickLineWidth, boldLineWidth, defaultOpacity) {
            @Override
            public void onChoiceSelected(StretchMode mode) {
                gradient.setStretchMode(mode);
                if (settingsPreview != null)
                    settingsPreview.setGradient(gradient);
            }

            @Override
            public String labelFor(StretchMode value) {
                switch (value) {
                    case StretchHorizontal:
                        return "Horizontal";
                    case StretchVertical:
                        return "Vertical";
                    case StretchBoth:
                        return "Both";
                    default:
                        return "";
                }
            }

            @Override
            public void drawChoice(ShapeDrawer drawer, float innerSize, StretchMode mode) {
                // Each stretch mode is drawn with a FontAwesome arrow icon looked up by name; an
                // unlisted mode draws nothing.
                String iconName = "";
                ShapeIconManager.IconSet icons = ShapeIconManager.IconSet.FontAwesome;
                switch (mode) {
                    case StretchHorizontal:
                        iconName = "arrows-h";
                        break;
                    case StretchVertical:
                        iconName = "arrows-v";
                        break;
                    case StretchBoth:
                        iconName = "arrows";
                        break;
                    default:
                        return;
                }
                drawer.drawIcon(innerSize, ShapeIconManager.findIn(icons, iconName));
            }
        };

        // Both previews are given the same gradient object, and each is refreshed when its tab is
        // selected or its own controls change it.
        settingsPreview = new TapHintView(context);
        settingsPreview.setGradient(gradient);
        coloursPreview = new TapHintView(context);
        coloursPreview.setGradient(gradient);
        stopsEditor = new ListStopsEditor(context,
                new ColourStops(gradient.getColours(), gradient.getPositions()));
        stopsEditor.setListener(new StopsEditor.EditorListener() {
            @Override
            public void onStopsChanged(ColourStops stops) {
                // Edited stops are copied into the gradient's existing arrays. When copyTo returns
                // false, the gradient is given the editor's colour and position arrays through
                // setStops instead.
                if (!stops.copyTo(gradient.getColours(), gradient.getPositions())) {
                    gradient.setStops(stops.colours(), stops.positions());
                }
                coloursPreview.setGradient(gradient);
            }

            @Override
            public void onStopChosen(int index) {
                // Opens the colour picker with request code 0 and the stop index; the result comes
                // back through receiveResult.
                ColourPickerDialog.show(getDialogState(), 0, index);
            }
        });
        ScrollDialogBuilder builder = new ScrollDialogBuilder(context);
        // Orientation decides the layout. In landscape each column is created with argument 1, and
        // no preview height is added to the base size.
        boolean landscape = App.getScreenWidth() > App.getScreenHeight();
        int previewSize = Sizes.getHandleSize() * 2;
        int available = App.getAvailableHeight();
        int baseHeight = landscape ? 0 : previewSize;
        // The tab area is six handle sizes, plus one preview in portrait, capped at the available
        // height. With a handle of 48 in portrait: preview 96, total = min(available, 96 + 288) =
        // 384. This value is later used as the width of the tabs.
        int totalHeight = Math.min(available, baseHeight + Sizes.getHandleSize() * 6);

        ColumnLayout settingsColumn = landscape ? new ColumnLayout(context, 1) : new ColumnLayout(context, 0);
        int previewWidth = previewSize;
        int previewHeight = previewSize;

        // With a positive box, the previews take that box's proportions. The box is fitted within
        // bounds chosen by orientation, and its resulting width and height become the preview
        // size.
        if (boxAspect != null && boxAspect.isPositive()) {
            boxAspect.fitWithin(landscape ? totalHeight : previewSize, landscape ? previewSize : previewSize * 2);
            previewWidth = (int) boxAspect.getWidth();
            previewHeight = (int) boxAspect.getHeight();
            // In portrait the preview sits beside the panel, so the total grows or shrinks by
            // however much the fitted width differs from the square size. A fitted width of 80
            // against 96 reduces the total by 16.
            if (!landscape)
                totalHeight += previewWidth - previewSize;
        }

        // In portrait the panel gets the space left beside the preview (384 − 96 = 288 in the
        // example above); in landscape it gets the whole total.
        final int panelWidth = totalHeight - (landscape ? 0 : previewWidth);
        toolBar.addItem(typeSelector.getWrapper());
        toolBar.addItem(tileModeSelector.getWrapper());
        toolBar.addItem(stretchModeSelector.getWrapper());
        panel.attachToolBar(toolBar);

        // The panel edits parameters 3 to 7 of the gradient. Its layout callback inserts the
        // selector tool bar at the panel width, with a height of -2, which is
        // LayoutParams.WRAP_CONTENT.
        settingsForm = new ParameterPanel(context, null, gradient, new int[] { 3, 4, 5, 6, 7 }, false,
                new ParameterPanel.LayoutCallback() {
                    @Override
                    public void onLayoutReady(LinearLayout view) {
                        view.addView(panel.getView(), new LinearLayout.LayoutParams(panelWidth, -2));
                    }
                }) {
            @Override
            public void onParameterChanged(Parameter parameter) {
                // A change to parameter 6 re-applies the current type, so for every kind except
                // Elliptical the scale is committed straight away.
                if (parameter.getId() == 6)
                    gradientType.applyTo(gradient);
                settingsPreview.setGradient(gradient);
            }
        };
        settingsForm.setRotationChecked(5, true);
        // Must run after settingsForm exists. The earlier calls made while it was null do nothing,
        // so this is what first enables or disables row 7.
        syncEllipticalSetting();
        settingsColumn.addSized(settingsPreview, previewWidth, previewHeight);
        settingsColumn.addView(settingsForm.getView(), new LinearLayout.LayoutParams(panelWidth, -2));
        ColumnLayout styleOperations = landscape ? new ColumnLayout(context, 1) : new ColumnLayout(context, 0);
        styleOperations.addSized(coloursPreview, previewWidth, previewHeight);
        styleOperations.addView(stopsEditor.getView(), new LinearLayout.LayoutParams(panelWidth, -2));
        // Tab 0 is Settings and tab 1 is Colours. setGradient2, reverseColours and the preview
        // click handler all rely on these indices.
        tabs = new TabHost(context);
        tabs.addTab(Labels.plain("Settings"), new Tab.TabListener() {
            @Override
            public void onTabAttached(Tab tab) {
                tab.getView().addView(settingsColumn);
            }

            @Override
            public void onTabSelected(Tab tab) {
                super.onTabSelected(tab);
                settingsPreview.setGradient(gradient);
            }
        });
        tabs.addTab(Labels.plain("Colours"), new Tab.TabListener() {
            @Override
            public void onTabAttached(Tab tab) {
                tab.getView().addView(styleOperations);
            }

            @Override
            public void onTabSelected(Tab tab) {
                super.onTabSelected(tab);
                coloursPreview.setGradient(gradient);
            }
        });

        // Tapping the settings preview switches to the Colours tab.
        settingsPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabs.setCurrentTab(1);
            }
        });

        // The corner menu is 230 dp wide. Item ids 4 to 6 are the paste actions, whose enabled
        // state follows the static clipboard.
        PopupMenu cornerMenu = new PopupMenu(context, DisplayUtil.dpToPixels(230.0f));
        cornerMenu.addIndicatorItem(new ActionItem(0, "Reset All") {
            @Override
            public void perform() {
                // Replaces everything, stops included, with a fresh default gradient.
                FillGradient defaultGradient = FillGradient.createDefault();
                setGradient2(defaultGradient);
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRefresh(getExtent() * defaultOpacity);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(1, "Reset Settings") {
            @Override
            public void perform() {
                FillGradient defaultGradient = FillGradient.createDefault();
                // Starts from a default gradient but carries over the current stops, so only the
                // settings are reset.
                if (gradient != null)
                    defaultGradient.setStopsFrom(gradient);
                setGradient2(defaultGradient);
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRefresh(getExtent() * defaultOpacity);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(2, "Reset Colours") {
            @Override
            public void perform() {
                // Keeps the current settings on a copy and replaces its stops with two colours at
                // positions 0 and 1.
                FillGradient colouredGradient = copyGradient();
                if (colouredGradient != null)
                    colouredGradient
                            .setStops(new int[] { -16777216, -1 }, new float[] { 0.0f, 1.0f });
                setGradient2(colouredGradient);
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRefresh(getExtent() * defaultOpacity);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(3, "Copy") {
            @Override
            public void perform() {
                // The first copy into an empty clipboard enables the three paste items. After that
                // they stay enabled, because the clipboard is never cleared here.
                if (clipboard == null) {
                    cornerMenu.updateItemState(4, true);
                    cornerMenu.updateItemState(5, true);
                    cornerMenu.updateItemState(6, true);
                }
                clipboard = copyGradient();
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFrontSquare(getExtent() * defaultOpacity);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(4, "Paste") {
            @Override
            public void perform() {
                // Pastes a copy, so later edits in this dialog do not change the clipboard
                // content.
                if (clipboard != null)
                    setGradient2(clipboard.copy());
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(5, "Paste Settings") {
            @Override
            public void perform() {
                if (clipboard != null) {
                    // Takes the clipboard's settings but keeps this dialog's current stops.
                    FillGradient pastedGradient = clipboard.copy();
                    if (gradient != null)
                        pastedGradient.setStopsFrom(gradient);
                    setGradient2(pastedGradient);
                }
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(6, "Paste Colours") {
            @Override
            public void perform() {
                if (clipboard != null) {
                    // The opposite of Paste Settings: keeps the current settings and takes the
                    // stops from the clipboard.
                    FillGradient colouredGradient = copyGradient();
                    if (colouredGradient != null)
                        colouredGradient.setStopsFrom(clipboard);
                    setGradient2(colouredGradient);
                }
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(7, "Reverse Colours") {
            @Override
            public void perform() {
                reverseColours();
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRotatedKnob(getExtent() * 0.8f);
            }
        });
        cornerMenu.addIndicatorItem(new ActionItem(8, "Distribute Colours") {
            @Override
            public void perform() {
                distributeColours();
            }
        }, new Indicator(handleSize, thickLineWidth, boldLineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawGridBoxes(getExtent() * 0.8f);
            }
        });
        // A new dialog opened while the clipboard is still empty starts with all three paste items
        // disabled. A clipboard filled by any earlier instance leaves them enabled, since the
        // field is static.
        if (clipboard == null) {
            cornerMenu.updateItemState(4, false);
            cornerMenu.updateItemState(5, false);
            cornerMenu.updateItemState(6, false);
        }
        tabs.addButton(cornerMenu, "Menu");

        // The tabs get totalHeight as their width, and the button list fills the full width below
        // a divider.
        builder.addViewWidth(tabs, totalHeight);
        builder.addDivider();
        builder.addFullWidth(listLayout);
        return builder.createDialog(false);
    }

    /**
     * Records the new kind and syncs row 7 first, then sets the matching FillGradient type. Radial
     * also commits the scale, making it uniform again; Linear and Sweep change only the type.
     */
    private void applyType(GradientType newType) {
        gradientType = newType;
        syncEllipticalSetting();
        switch (gradientType) {
            case Linear:
                gradient.setType(FillGradient.GradientType.Linear);
                break;
            case Radial:
                gradient.setType(FillGradient.GradientType.Radial);
                gradient.commitScale();
                break;
            case Elliptical:
                // Elliptical is drawn as a radial gradient that also stores the value of row 7.
                gradient.setType(FillGradient.GradientType.Radial);
                if (settingsForm != null) {
                    Row stretchRow = settingsForm.getRow(7);
                    if (stretchRow != null)
                        gradient.storeParameter(stretchRow.getItem());
                }
                break;
            case Sweep:
                gradient.setType(FillGradient.GradientType.Sweep);
                break;
        }
        // Only the Settings preview is refreshed, since the type bar is on that tab.
        if (settingsPreview != null)
            settingsPreview.setGradient(gradient);
    }

    /**
     * Enables parameter row 7 only for the elliptical type.
     */
    private void syncEllipticalSetting() {
        // Does nothing before the parameter panel is built; createDialog calls this again once the
        // panel exists.
        if (settingsForm != null)
            settingsForm.setRowEnabled(7, gradientType == GradientType.Elliptical);
    }

}
