/*
 * Runs a dialog fragment for choosing a colour through three tabs: preset swatches with an alpha
 * slider, a touch-driven colour picker, and numeric alpha/RGB/HSV/hex editors, plus a copy/paste
 * menu. Every tab reads and writes one shared ColourHolder, and the CheckerSwatchView always shows
 * its value. Each tab reloads its controls from the holder when it is selected. createDialog
 * restores colour, tab, argb flag, noAlpha, request callback and back flag from saved state or
 * arguments, and onSaveDialogState writes the same keys back. Tapping the swatch row saves tab and
 * argb to settings and delivers the holder to the callback, while the text row only dismisses.
 */
package com.pelretix.vectordraw.colourpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.controls.ItemGrid2;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.drawing.PrimitiveBitmap;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.SliderBar;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;

public class ColourPickerDialog extends BaseDialogFragment {

    /**
     * Static, so a copied colour is shared by every dialog instance in the process; it starts as
     * opaque black, Copy writes it and the three paste items read it.
     */
    private static int clipboardColour = Color.BLACK;

    /**
     * The single working colour: each tab's listeners mutate this same instance, and it is the
     * object handed to deliverResult on accept.
     */
    ColourHolder colourHolder = new ColourHolder(Color.BLACK);
    /**
     * Rebuilt from the "Request" bundle entry; while it stays null, accepting the dialog saves
     * settings but delivers no result.
     */
    private AppTag resultCallback = null;
    private int requestCode = -1;

    /**
     * Index of the tab currently shown: set in each onTabSelected and reset to -1 in
     * onTabDeselected; -1 when createDialog runs means the tab is taken from settings.
     */
    int selectedTab = -1;

    /**
     * When true, the Preset tab builds no alpha slider, so alphaSlider stays null and every later
     * use is guarded by a null check.
     */
    private boolean noAlpha = false;
    /**
     * Passed along with every colour sent to the hex editor, flipped by the toggle view, and
     * stored in settings when the user accepts.
     */
    boolean argb = true;

    private TabHost tabs;
    CheckerSwatchView colourView;
    private SliderBar alphaSlider;

    /**
     * Mutable box around an ARGB int, so anonymous listeners and the result receiver share one
     * updatable value.
     */
    public static class ColourHolder{
        public int colour;

        public ColourHolder(int colour){
            this.colour = colour;
        }
    }

    public ColourPickerDialog() {
        super("ColourPickerDialog");
    }

    /**
     * Opens the full picker including alpha, labelling the dismiss row "Back".
     */
    public static void show(AppTag callback, int requestCode, int colour){
        // Start dialog
        showDialog(callback, requestCode, true, false, colour);
    }

    /**
     * Returns without showing anything when the app is closing, the callback is null, it yields no
     * FragmentManager, or a fragment with this tag already exists; otherwise packs the arguments
     * under the keys createDialog reads.
     */
    private static void showDialog(AppTag callback, int requestCode, boolean back, boolean noAlpha, int colour) {
        if (App.isClosing()) {
            return;
        }

        if (callback == null) {
            return;
        }

        FragmentManager fm = callback.createFragment();

        if (fm == null) {
            return;
        }

        // Don't show if already showing
        if (fm.findFragmentByTag("ColourPickerDialog") != null) {
            return;
        }

        ColourPickerDialog dialog = new ColourPickerDialog();
        Bundle arguments = new Bundle();
        // The callback writes itself and the request code under "Request", so createDialog can
        // rebuild both with AppTag.fromBundle and AppTag.getRequestCode.
        callback.putRequestCode("Request", requestCode, arguments);
        arguments.putInt("colour", colour);
        arguments.putBoolean("Back", back);
        arguments.putBoolean("NoAlpha", noAlpha);
        dialog.setArguments(arguments);
        dialog.show(fm, "ColourPickerDialog");
    }

    /**
     * Same as show but sets NoAlpha, so the Preset tab has no alpha slider.
     */
    public static void showWithoutAlpha(AppTag callback, int requestCode, int colour) {
        // Start dialog
        showDialog(callback, requestCode, true, true, colour);
    }

    /**
     * Falls back to opaque black if the holder is null.
     */
    protected int getColour() {
        if (colourHolder != null) {
            return colourHolder.colour;
        }
        return Color.BLACK;
    }

    /**
     * Used by the paste items: updates swatch and holder, asks the tab host to refresh the
     * selected tab, and moves the alpha slider; the holder is written before updateTab, so any
     * refresh that reads it sees the new colour.
     */
    protected void setColour2(int colour) {
        if (colourView != null) {
            colourView.setColour(colour);
        }
        if (colourHolder != null) {
            colourHolder.colour = colour;
        }
        if (tabs != null) {
            tabs.updateTab(selectedTab, true);
        }
        if (alphaSlider != null) {
            alphaSlider.setTrackColor(ColorUtils.stripAlpha(colour));
            alphaSlider.setValue(ColorUtils.alphaToFloat(colour));
        }
    }

    /**
     * Re-syncs both feature locks with the version manager each time the dialog resumes, for
     * example after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (presetExpanded != null) {
            presetExpanded.setLocked(App.getVersionManager().expandedFeature.isLocked());
        }

        if (pickerExpanded != null) {
            pickerExpanded.setLocked(App.getVersionManager().expandedFeature.isLocked());
        }
    }

    /**
     * Saved instance state wins over the fragment arguments; both use the same keys, with the
     * current field values as defaults when a key is absent.
     */
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        if (savedInstanceState != null) {
            colourHolder.colour = savedInstanceState.getInt("colour", colourHolder.colour);
            selectedTab = savedInstanceState.getInt("tabIndex", -1);
            argb = savedInstanceState.getBoolean("argb", argb);
            noAlpha = savedInstanceState.getBoolean("NoAlpha", noAlpha);
            resultCallback = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            backButton = savedInstanceState.getBoolean("Back", backButton);
        } else if (arguments != null) {
            colourHolder.colour = arguments.getInt("colour", colourHolder.colour);
            selectedTab = arguments.getInt("tabIndex", -1);
            argb = arguments.getBoolean("argb", argb);
            noAlpha = arguments.getBoolean("NoAlpha", noAlpha);
            resultCallback = AppTag.fromBundle("Request", arguments);
            requestCode = AppTag.getRequestCode("Request", arguments);
            backButton = arguments.getBoolean("Back", backButton);
        }

        // No stored tab: tab and argb come from settings, or tab 0 (with argb left true) when
        // settings are unavailable.
        if (selectedTab < 0) {
            AppSettings settings = App.getSettings();

            if (settings == null) {
                selectedTab = 0;
            } else {
                selectedTab = settings.getColourPickerTab();
                argb = settings.isColourPickerArgb();
            }
        }

        // Captured now because the tab listeners overwrite selectedTab as tabs are selected or
        // deselected, and the restored index is needed for setCurrentTab below.
        int tab = selectedTab;

        final FragmentActivity activity = getActivity();

        ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);

        final Integer [] presets = Palette.getPresetColours();

        // The swatch shows the working colour and is also the accept row added to itemList further
        // down.
        colourView = new CheckerSwatchView(activity);
        colourView.setColour(colourHolder.colour);

        tabs = new TabHost(activity);

        // Tab 1 - Controls for swatches
        tabs.addTab(Labels.plain("Preset"), new Tab.TabListener() {

            @Override
            public void onTabAttached(Tab tab) {
                float h = Sizes.getHandleSize();

                if (!noAlpha) {
                    // The slider's track colour is the current colour without alpha; its value is
                    // set from the holder further down.
                    alphaSlider = new SliderBar(activity, 5 * h, 0.75f * h, ColorUtils.stripAlpha(colourHolder.colour), false, false) {
                        @Override
                        public void onValueChanged(float f) {
                            // Keeps the holder's RGB and replaces its alpha using the slider
                            // fraction f, then shows and stores the result.
                            int colour = ColorUtils.withAlphaFraction(colourHolder.colour, f);
                            colourView.setColour(colour);
                            colourHolder.colour = colour;
                        }

                        @Override
                        public void onValueChanging(float f) {
                            // Delegating here makes the swatch follow the slider live while it is
                            // dragged, not only on release.
                            onValueChanged(f);
                        }
                    };

                    alphaSlider.enabled = true;
                }

                ItemGrid2 itemGrid = new ItemGrid2(activity, 0) {
                    @Override
                    public void onItemClicked(ShapeThing shapeThing) {
                        if (shapeThing instanceof SwatchDrawable) {
                            int colour = ((SwatchDrawable) shapeThing).getColour();
                            // Takes the swatch's RGB but keeps the current alpha, e.g. current
                            // 0x80FF0000 and swatch 0xFF00FF00 give 0x8000FF00.
                            colour = ColorUtils.withAlpha(colour, colourHolder.colour);
                            colourView.setColour(colour);
                            colourHolder.colour = colour;

                            if (alphaSlider != null) {
                                alphaSlider.setTrackColor(ColorUtils.stripAlpha(colour));
                                alphaSlider.setValue(ColorUtils.alphaToFloat(colour));
                            }
                        }
                    }
                };

                // One swatch per preset colour, each sized by the handle size.
                for (int i = 0; i < presets.length; ++i) {
                    itemGrid.addItem(new SwatchDrawable(h, presets[i]));
                }

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams itemGridLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemGridLP.gravity = Gravity.CENTER_HORIZONTAL;
                layout.addView(itemGrid.getView(), itemGridLP);

                if (alphaSlider != null) {
                    // Starts the slider at the holder's alpha, since the constructor received only
                    // the alpha-stripped track colour.
                    alphaSlider.setValue(ColorUtils.alphaToFloat(colourHolder.colour));
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.gravity = Gravity.CENTER_HORIZONTAL;
                    layout.addView(alphaSlider.getView(), lp2);
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                tab.getView().addView(layout, lp);
            }

            @Override
            public void onTabDeselected(Tab tab) {
                super.onTabDeselected(tab);
                selectedTab = -1;
            }

            @Override
            public void onTabSelected(Tab tab) {
                super.onTabSelected(tab);
                // Other tabs may have changed the holder while this one was hidden, so the
                // slider's track and position are reloaded from it.
                selectedTab = tab.getIndex();

                if (alphaSlider != null) {
                    alphaSlider.setTrackColor(ColorUtils.stripAlpha(colourHolder.colour));
                    alphaSlider.setValue(ColorUtils.alphaToFloat(colourHolder.colour));
                }
            }
        });

        // Tab 2 - Colour picker
        tabs.addTab(Labels.plain("Picker"), new Tab.TabListener() {
            // The picker is drawn inside a ThingView sized by measuring the picker itself; it is
            // built from the static placeholderBitmap.
            ThingView thingView = new ThingView(activity, ThingView.SizeMode.MeasureThing);
            ColorPicker colorPicker = new ColorPicker(placeholderBitmap);

            @Override
            public void onTabAttached(Tab tab) {
                thingView.setThing(colorPicker);
                FrameLayout iconContainer;
                View content;
                // When the feature is available the picker is added directly; otherwise it is
                // wrapped in a locked layout tied to the same lock.
                if (presetExpanded.isLocked()) {
                    iconContainer = tab.getView();
                    content = thingView;
                } else {
                    // Wrap the picker in a locked layout
                    ColumnLayout lockedLayout = VersionManager.createLockedLayout(activity, presetExpanded, 1);
                    content = lockedLayout;
                    lockedLayout.addView(thingView);
                    iconContainer = tab.getView();
                }

                iconContainer.addView(content);

                // Press, drag and release go to the picker; only when it reports a change is the
                // view redrawn and the picked colour copied into swatch and holder. All three
                // return true, so the touch sequence is kept by this view.
                thingView.setMyListener(new TouchListener(false) {
                    @Override
                    public boolean onCancel() {
                        // A cancelled gesture drops the picker's current selection before default
                        // handling.
                        colorPicker.clearSelection();
                        return super.onCancel();
                    }

                    @Override
                    public boolean onPress(float x, float y, float pressure, float size) {
                        if (colorPicker.onTouchDown(x, y)) {
                            thingView.invalidate();
                            int colour = colorPicker.getColor();
                            colourView.setColour(colour);
                            colourHolder.colour = colour;
                        }
                        return true;
                    }

                    @Override
                    public boolean onDrag(float x, float y, float pressure, float size) {
                        if (colorPicker.onTouchMove(x, y)) {
                            thingView.invalidate();
                            int colour = colorPicker.getColor();
                            colourView.setColour(colour);
                            colourHolder.colour = colour;
                        }
                        return true;
                    }

                    @Override
                    public boolean onRelease(float x, float y, float pressure, float size) {
                        if (colorPicker.onTouchUp(x, y)) {
                            thingView.invalidate();
                            int colour = colorPicker.getColor();
                            colourView.setColour(colour);
                            colourHolder.colour = colour;
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onTabDeselected(Tab tab) {
                super.onTabDeselected(tab);
                selectedTab = -1;
            }

            @Override
            public void onTabSelected(Tab tab) {
                super.onTabSelected(tab);

                // Loads the holder's colour, releases any held handles and redraws, so the picker
                // matches changes made in other tabs.
                colorPicker.setColor(colourHolder.colour);
                colorPicker.releaseHandles();
                thingView.invalidate();
                selectedTab = tab.getIndex();

                // The lock mirrors the version manager's feature state each time the tab is shown,
                // as well as in onResume.
                boolean expandedPresent = App.getVersionManager().expandedFeature.isLocked();
                presetExpanded.setLocked(expandedPresent);
            }
        });

        // Tab 3 - Value slider
        tabs.addTab(Labels.plain("Value"), new PresetTab(activity));

        // Line widths and handle size size the menu indicators; opacity scales the Copy icon's
        // square.
        float h = Sizes.getHandleSize();
        float thin = Sizes.getThickLineWidth();
        float bold = Sizes.getBoldLineWidth();
        final float opacity = Sizes.getDefaultOpacity();

        // Menu to copy/paste
        PopupMenu popupMenu = new PopupMenu(activity);

        popupMenu.addIndicatorItem(new ActionItem(1, "Copy") {
            @Override
            public void perform() {
                // Copies the full ARGB value, alpha included.
                clipboardColour = getColour();
            }
        }, new Indicator(h, thin, bold) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawFrontSquare(getExtent() * opacity);
            }
        });

        popupMenu.addIndicatorItem(new ActionItem(2, "Paste") {
            @Override
            public void perform() {
                // Replaces the whole colour, alpha included.
                setColour2(clipboardColour);
            }
        }, new Indicator(h, thin, bold) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });

        // Paste RGB
        popupMenu.addIndicatorItem(new ActionItem(3, "Paste RGB") {
            @Override
            public void perform() {
                // Clipboard RGB with the current alpha
                int colour = ColorUtils.withAlpha(clipboardColour, colourHolder.colour);
                // E.g. clipboard 0xFF0000FF and current 0x40FFFFFF give 0x400000FF.
                setColour2(colour);
            }
        }, new Indicator(h, thin, bold) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });

        // Paste Alpha
        popupMenu.addIndicatorItem(new ActionItem(4, "Paste Alpha") {
            @Override
            public void perform() {
                // Current RGB with the clipboard alpha
                int colour = ColorUtils.withAlpha(colourHolder.colour, clipboardColour);
                // E.g. clipboard 0xFF0000FF and current 0x40FFFFFF give 0xFFFFFFFF.
                setColour2(colour);
            }
        }, new Indicator(h, thin, bold) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawOverlappingFramesTab(getExtent() * 0.8f);
            }
        });

        // Add menu button to tabs bar
        tabs.addButton(popupMenu, "Menu");

        // Opens on the tab restored above or read from settings.
        tabs.setCurrentTab(tab);

        // 88% of the screen width, rounded to the nearest pixel by adding 0.5 before the cast:
        // 1080 px gives 950.4, then 950.9, then 950.
        float max = App.getScreenWidth() * 0.88f;

        builder.addViewWidth(tabs, (int)(max + 0.5f));

        // Two rows whose order depends on the OK/Cancel swap setting: swapped puts the text row at
        // index 0 and the swatch at 1, otherwise the swatch is 0 and the text 1.
        final ItemListLayout itemList = new ItemListLayout(activity, false);
        AppSettings settings = App.getSettings();
        boolean leftHandEnabled;
        if (settings == null) {
            leftHandEnabled = false;
        } else {
            leftHandEnabled = settings.isOkCancelSwap();
        }

        if (leftHandEnabled) {
            final CharSequence back;
            if (backButton) {
                back = Labels.plain("Back");
            } else {
                back = Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst);
            }
            itemList.addTextItem(back);
            itemList.addItem(colourView, true);
        } else {
            itemList.addItem(colourView, true);
            CharSequence cancel;
            if (backButton) {
                cancel = Labels.plain("Back");
            } else {
                cancel = Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst);
            }
            itemList.addTextItem(cancel);
        }

        // Final copy of the layout choice for the listener, which uses it to map indices to rows.
        final boolean backRowFinal = leftHandEnabled;
        itemList.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                // The text item only dismisses; the colour swatch also saves and delivers the result
                if (item.getIndex() != (backRowFinal ? 0 : 1)) {
                    if (item.getIndex() != (backRowFinal ? 1 : 0)) {
                        return false;
                    }

                    // Save state
                    AppSettings settings1 = App.getSettings();

                    if (settings1 != null) {
                        // Stores the tab host's current index rather than selectedTab, which may
                        // have been reset to -1.
                        settings1.setColourPickerTab(tabs.getCurrentTabIndex());
                        settings1.setColourPickerArgb(argb);
                    }

                    if (resultCallback != null) {
                        resultCallback.deliverResult(requestCode, colourHolder);
                    }
                }

                dismiss(); // Dismiss
                return true;
            }
        });

        builder.addDivider();
        builder.addFullWidth(itemList);
        return builder.createDialog(false);
    }

    @Override
    protected void onSaveDialogState(Bundle bundle) {
        // Same keys createDialog reads; the request entry is written only when a callback exists.
        bundle.putInt("colour", colourHolder.colour);
        bundle.putInt("tabIndex", selectedTab);
        bundle.putBoolean("argb", argb);
        bundle.putBoolean("NoAlpha", noAlpha);
        if (resultCallback != null) {
            resultCallback.putRequestCode("Request", requestCode, bundle);
        }
        bundle.putBoolean("Back", backButton);
    }

    /**
     * Builds alpha, RGB, HSV and hex editors plus an RGB/ARGB toggle inside a layout locked by
     * pickerExpanded. Each editor's onColourChosen writes holder and swatch, then pushes the
     * colour to the other editors but not back to itself.
     */
    class PresetTab extends Tab.TabListener {

        final FragmentActivity activity;

        /**
         * All null until onTabAttached; onTabSelected and the editors' callbacks dereference them,
         * so the tab must be attached first.
         */
        AlphaPickerView slider = null;
        RgbPickerView slider1 = null;
        HsvPickerView slider2 = null;
        HexPickerView slider3 = null;
        CheckableColourView slider4 = null;
        ColumnLayout sliderGroup = null;

        PresetTab(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTabAttached(Tab tab) {
            super.onTabAttached(tab);
            slider3 = new HexSlider(activity);
            slider3.setGravity(Gravity.RIGHT);

            slider = new AlphaSlider(activity);
            slider.setGravity(Gravity.RIGHT);

            slider1 = new RgbSlider(activity);
            slider1.setGravity(Gravity.RIGHT);

            slider2 = new HsvSlider(activity);
            slider2.setGravity(Gravity.RIGHT);

            slider4 = new ToggleRgbArgbSlider(activity);
            slider4.setGravity(Gravity.RIGHT);
            // The toggle starts from the argb flag restored in createDialog.
            slider4.setChecked(argb);

            sliderGroup = VersionManager.createLockedLayout(activity, pickerExpanded, 1);
            sliderGroup.add(slider);
            sliderGroup.add(slider1);
            sliderGroup.add(slider2);
            sliderGroup.add(slider3);
            sliderGroup.add(slider4);

            tab.getView().addView(sliderGroup);
        }

        @Override
        public void onTabDeselected(Tab tab) {
            super.onTabDeselected(tab);
            selectedTab = -1;

            // Hides the soft keyboard for this tab's view when leaving it.
            App.hideKeyboard(tab.getView());
        }

        @Override
        public void onTabSelected(Tab tab) {
            super.onTabSelected(tab);

            // Loads every editor from the holder, since other tabs may have changed it.
            int colour = colourHolder.colour;

            slider3.setColour(colour, argb);
            slider1.setColour(colour);
            slider2.setColour(colour);
            slider.setColour(colour);

            selectedTab = tab.getIndex();

            boolean expandedPresent = App.getVersionManager().expandedFeature.isLocked();
            pickerExpanded.setLocked(expandedPresent);
        }

        class HexSlider extends HexPickerView {

            public HexSlider(Context context) {
                super(context);
            }

            @Override
            public void onColourChosen(int colour) {
                // The hex editor supplies a full colour, so it replaces the holder's value
                // outright.
                colourHolder.colour = colour;
                colourView.setColour(colour);

                slider2.setColour(colour);
                slider1.setColour(colour);
                slider.setColour(colour);
            }
        }

        class AlphaSlider extends AlphaPickerView {

            public AlphaSlider(Context context) {
                super(context);
            }

            /**
             * alpha is a 0–255 channel merged with the current RGB, e.g. 128 with 0xFF336699 gives
             * 0x80336699.
             */
            @Override
            public void onColourChosen(int alpha) {
                int colour = colourHolder.colour;
                int red = Color.red(colour);
                int green = Color.green(colour);
                int blue = Color.blue(colour);
                colour = Color.argb(alpha, red, green, blue);

                colourHolder.colour = colour;
                colourView.setColour(colour);

                slider3.setColour(colour, argb);
                slider1.setColour(colour);
                slider2.setColour(colour);
            }
        }

        class RgbSlider extends RgbPickerView {

            public RgbSlider(Context context) {
                super(context);
            }

            @Override
            public void onColourChosen(int red, int green, int blue) {
                int colour = colourHolder.colour;
                int alpha = Color.alpha(colour);
                colour = Color.argb(alpha, red, green, blue);

                colourHolder.colour = colour;
                colourView.setColour(colour);

                slider2.setColour(colour);
                slider3.setColour(colour, argb);
                slider.setColour(colour);
            }
        }

        class HsvSlider extends HsvPickerView {

            public HsvSlider(Context context) {
                super(context);
            }

            /**
             * Receives RGB channels and, like the RGB editor, keeps the holder's existing alpha.
             */
            @Override
            public void onColourChosen(int red, int green, int blue) {
                int colour = colourHolder.colour;
                int alpha = Color.alpha(colour);
                colour = Color.argb(alpha, red, green, blue);

                colourHolder.colour = colour;
                colourView.setColour(colour);

                slider1.setColour(colour);
                slider3.setColour(colour, argb);
                slider.setColour(colour);
            }
        }

        class ToggleRgbArgbSlider extends CheckableColourView {

            public ToggleRgbArgbSlider(Context context) {
                super(context);
            }

            /**
             * Only the hex editor is refreshed, since it is the one view that takes the argb flag.
             */
            @Override
            public void onToggled(boolean on) {
                argb = on;
                slider3.setColour(colourHolder.colour, argb);
            }
        }
    }

    /**
     * Static, so every ColorPicker built by any instance of this dialog receives the same bitmap
     * object.
     */
    public static final PrimitiveBitmap placeholderBitmap = new PrimitiveBitmap();

    /**
     * Both locks wrap the version manager's expanded feature: presetExpanded gates the Picker tab
     * and pickerExpanded the Value tab. Both are re-synced in onResume and when their tab is
     * selected.
     */
    final VersionManager.FeatureLock presetExpanded = new VersionManager.FeatureLock(App.getVersionManager().expandedFeature);
    final VersionManager.FeatureLock pickerExpanded = new VersionManager.FeatureLock(App.getVersionManager().expandedFeature);
    /**
     * Chooses the "Back" label over "Cancel" for the dismiss row; both show methods pass true, and
     * false applies only when a bundle lacks the key.
     */
    private boolean backButton = false;
}
