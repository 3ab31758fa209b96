/*
 * Shows a dialog where the user picks no effect or one of three effect types (edge blur, glow,
 * shadow) and opens a per-type editor dialog to create or change that effect. FxState carries the
 * chosen effect plus one remembered effect per type. launch writes it into the fragment arguments,
 * and createDialog reads it back (or reads saved state) and builds the radio list, the preview
 * buttons, the copy/paste menu and the OK/Cancel row. Editors report back through receiveResult
 * with request codes 1 to 3, which update the state, the selection and the preview. OK delivers
 * the FxState to the requesting listener; with openNext set, the current effect's editor opens on
 * resume, and an accepted result is delivered and the dialog closed straight away.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.colourpicker.EffectView;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.RadioListLayout;

/**
 * A dialog with list of available special effect types. Opens dialogs for each type, that set the various effect parameters.
 */
public final class SpecialEffectDialog extends BaseDialogFragment
{
    /**
     * Holds one effect per type and which of them is current. getFxType compares current by
     * identity with the three slots, so current must be the very object held in a slot; setCurrent
     * keeps that true by also storing the new effect in its type's slot. Other slots keep their
     * effects when the current type changes, so switching from glow to shadow and back brings back
     * the earlier glow.
     */
    public static class FxState
    {
        EdgeBlurEffect edgeBlur = null;
        GlowEffect glow = null;
        ShadowEffect shadow = null;
        Effect current = null;

        FxState()
        {
        }

        FxState(final Effect fx)
        {
            setCurrent(fx);
        }

        FxState(final Effect currentFX, final EdgeBlurEffect edgeBlurFX, final GlowEffect glowFX, final ShadowEffect shadowFX)
        {
            current = currentFX;
            edgeBlur = edgeBlurFX;
            glow = glowFX;
            shadow = shadowFX;
        }

        /**
         * Builds a state from a bundle that saveTo wrote with the same prefix.
         */
        static FxState fromBundle(final String prefix, final Bundle input)
        {
            final FxState fxState = new FxState();
            return fxState.readFrom(prefix, input);
        }

        /**
         * Each slot is loaded from its own key and left null when the key is absent or holds
         * another type. current is then taken from those slots by the stored index, so it is the
         * same object as a slot and getFxType returns the saved index. A missing ".FX" key reads
         * as 0, which means no effect.
         */
        private FxState readFrom(final String prefix, final Bundle input)
        {
            Effect fx = Effect.loadEffect(prefix + ".FXEdgeBlur", input);
            edgeBlur = (fx != null && fx instanceof EdgeBlurEffect) ? (EdgeBlurEffect) fx : null;
            fx = Effect.loadEffect(prefix + ".FXGlow", input);
            glow = (fx != null && fx instanceof GlowEffect) ? (GlowEffect) fx : null;
            fx = Effect.loadEffect(prefix + ".FXShadow", input);
            shadow = (fx != null && fx instanceof ShadowEffect) ? (ShadowEffect) fx : null;
            final int fxType = input.getInt(prefix + ".FX");
            current = (Effect) FxHelper.fxForIndex(fxType, edgeBlur, glow, shadow);
            return this;
        }

        public EdgeBlurEffect getEdgeBlur()
        {
            return edgeBlur;
        }

        public Effect getCurrent()
        {
            return current;
        }

        public int getFxType()
        {
            return FxHelper.indexOfFx(current, edgeBlur, glow, shadow);
        }

        public GlowEffect getGlow()
        {
            return glow;
        }

        public void saveTo(final String prefix, final Bundle output)
        {
            // Storing current into its matching slot first makes the written index agree with the
            // written slots. For example, if current is a glow G but the glow slot holds another
            // object, the index would be 0 without this step; with it the index is 2, and G is the
            // glow that gets saved.
            setCurrent(current);
            if(edgeBlur != null) edgeBlur.saveToBundle(prefix + ".FXEdgeBlur", output);
            if(glow != null) glow.saveToBundle(prefix + ".FXGlow", output);
            if(shadow != null) shadow.saveToBundle(prefix + ".FXShadow", output);
            final int fxType = getFxType();
            output.putInt(prefix + ".FX", fxType);
        }

        /**
         * Passing null clears current but leaves every slot as it was. A non-null effect replaces
         * only the slot of its own class.
         */
        public void setCurrent(final Effect current)
        {
            this.current = current;
            edgeBlur = (current instanceof EdgeBlurEffect) ? (EdgeBlurEffect) current : edgeBlur;
            glow = (current instanceof GlowEffect) ? (GlowEffect) current : glow;
            shadow = (current instanceof ShadowEffect) ? (ShadowEffect) current : shadow;
        }

        public ShadowEffect getShadow()
        {
            return shadow;
        }
    }

    /**
     * Static, so a copied effect is shared by every instance of this dialog and stays after a
     * dismiss.
     */
    private static Effect clipboard;
    private RadioListLayout effectSelector;
    private AppTag requestListener = null;
    private int requestCode = 0;
    private EffectView edgeBlurButton, glowButton, shadowButton;
    /**
     * When true, the dialog acts as a pass-through to the current effect's editor: onResume opens
     * that editor, and the first accepted editor result is delivered and closes this dialog.
     */
    private boolean openNext = false;
    /**
     * Only passed on, unchanged, to the editor dialogs.
     */
    private int defaultSizePdu = 0;
    private FxState fxState = null;

    public SpecialEffectDialog()
    {
        super("DialogFX");
    }

    public static void show(final AppTag listener, final int requestCode, final boolean openNext, final Effect currentFX)
    {
        showSized(listener, requestCode, openNext, 0, currentFX);
    }

    public static void showWithCallbacks(final AppTag listener, final int requestCode, final boolean openNext, final Effect currentFX, final EdgeBlurEffect edgeBlurFX, final GlowEffect glowFX, final ShadowEffect shadowFX)
    {
        showSizedWithCallbacks(listener, requestCode, openNext, 0, currentFX, edgeBlurFX, glowFX, shadowFX);
    }

    /**
     * Returns null when there is no state or no current effect. In that case Copy puts null on the
     * clipboard, and a later Paste clears the effect.
     */
    private Effect getCurrentCopy()
    {
        if (fxState == null) return null;
        final Effect fx = fxState.current;
        if (fx == null) return null;
        return fx.copy();
    }

    /**
     * Stores the result of copy() rather than the clipboard object itself, then syncs the radio
     * selection and the preview button of the pasted type. Pasting null selects None.
     */
    private void pasteFx(final Effect fx)
    {
        if (fxState == null) return;
        fxState.setCurrent(fx == null ? null : fx.copy());
        final int fxType = fxState.getFxType();
        effectSelector.selectSilently(fxType);
        updatePreview(fxType);
    }

    /**
     * Refreshes only the preview button of the given type; type 0 has no button.
     */
    private void updatePreview(final int fxType)
    {
        switch (fxType)
        {
            case 0:
                break;
            case 1:
                edgeBlurButton.setFX(fxState.getEdgeBlur());
                break;
            case 2:
                glowButton.setFX(fxState.getGlow());
                break;
            case 3:
                shadowButton.setFX(fxState.getShadow());
                break;
        }
    }

    public static void showSized(final AppTag listener, final int requestCode, final boolean openNext, final int defSizePdu, final Effect currentFX)
    {
        launch(listener, requestCode, openNext, defSizePdu, new FxState(currentFX));
    }

    /**
     * Does nothing when the app is closing, when the listener is null, or when the listener yields
     * no fragment manager. The argument keys written here are the ones createDialog reads when
     * there is no saved state.
     */
    public static void launch(final AppTag listener, final int requestCode, final boolean openNext, final int defSizePdu, final FxState fxState)
    {
        if (App.isClosing()) return;
        if (listener == null) return;
        final androidx.fragment.app.FragmentManager fm = listener.createFragment();
        if (fm == null) return;

        final SpecialEffectDialog dialog = new SpecialEffectDialog();
        final Bundle args = new Bundle();
        listener.putRequestCode("Request", requestCode, args);
        args.putBoolean("OpenNext", openNext);
        args.putInt("DefaultSizePDU", defSizePdu);
        fxState.saveTo("DialogFX", args);
        dialog.setArguments(args);
        dialog.show(fm, "DialogFX");
    }

    /**
     * Request codes 1 to 3 match the effect types and are the only codes receiveResult accepts. An
     * effect of the wrong class for the type, or a type outside 1 to 3, opens nothing. A null
     * effect still opens the editor, which then has no effect to start from.
     */
    public void openEditor(final int fxType, final Object fx)
    {
        switch (fxType)
        {
            case 1:
            {
                if (fx == null || (fx instanceof EdgeBlurEffect))
                {
                    FxEdgeBlurDialog.show(getDialogState(), 1, defaultSizePdu, (EdgeBlurEffect) fx);
                }
            } break;
            case 2:
            {
                if (fx == null || (fx instanceof GlowEffect))
                {
                    FxGlowDialog.show(getDialogState(), 2, defaultSizePdu, (GlowEffect) fx);
                }
            } break;
            case 3:
            {
                if (fx == null || (fx instanceof ShadowEffect))
                {
                    FxShadowDialog.show(getDialogState(), 3, defaultSizePdu, (ShadowEffect) fx);
                }
            } break;
        }
    }

    @Override public void receiveResult(final int requestCode, final Object result)
    {
        // Only results of editor requests that are Effects count; anything else leaves the state
        // and selection untouched.
        final boolean valid = (requestCode == 1 || requestCode == 2 || requestCode == 3) && (result instanceof Effect);
        if (valid)
        {
            fxState.setCurrent((Effect) result);
            final int fxType = fxState.getFxType();
            effectSelector.selectSilently(fxState.getFxType());
            updatePreview(fxType);
        }
        // An accepted result with openNext is delivered at once and closes this dialog, skipping
        // the OK step.
        if (valid && openNext)
        {
            if (requestListener != null)
                requestListener.deliverResult(this.requestCode, fxState);
            dismiss();
        }
        else
        { // cancel if user tries to show next dialog but the fx isn't applied
            openNext = false;
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        if (openNext)
        {
            final int nextDialog;
            // The editor is chosen from the class of current. With no current effect, nextDialog
            // is 0 and openEditor opens nothing.
            if (fxState.current instanceof EdgeBlurEffect)
            {
                nextDialog = 1;
                App.prepareForDialog();
            }
            else if (fxState.current instanceof GlowEffect)
            {
                nextDialog = 2;
                App.prepareForDialog();
            }
            else if (fxState.current instanceof ShadowEffect)
            {
                nextDialog = 3;
                App.prepareForDialog();
            }
            else
            {
                nextDialog = 0;
            }
            openEditor(nextDialog, fxState.current);
        }
    }

    public static void showSizedWithCallbacks(final AppTag listener, final int requestCode, final boolean openNext, final int defSizePdu, final Effect currentFX, final EdgeBlurEffect edgeBlurFX, final GlowEffect glowFX, final ShadowEffect shadowFX)
    {
        launch(listener, requestCode, openNext, defSizePdu, new FxState(currentFX, edgeBlurFX, glowFX, shadowFX));
    }

    @Override public Dialog createDialog(final Bundle savedState)
    {
        final Bundle args = getArguments();
        // Saved state takes priority over the launch arguments, so a recreated dialog resumes from
        // what onSaveDialogState wrote.
        if (savedState != null)
        {
            requestListener = AppTag.fromBundle("Request", savedState);
            requestCode = AppTag.getRequestCode("Request", savedState);
            fxState = FxState.fromBundle("DialogFX", savedState);
            openNext = savedState.getBoolean("OpenNext");
            defaultSizePdu = savedState.getInt("DefaultSizePDU");
        }
        else if (args != null)
        {
            requestListener = AppTag.fromBundle("Request", args);
            requestCode = AppTag.getRequestCode("Request", args);
            fxState = FxState.fromBundle("DialogFX", args);
            openNext = args.getBoolean("OpenNext");
            defaultSizePdu = args.getInt("DefaultSizePDU");
        }

        final FragmentActivity activity = getActivity();
        final ItemListLayout itemList = new ItemListLayout(activity, false);
        final AppSettings myAppSettings = App.getSettings();
        // When no settings are available, OK comes first.
        final boolean cancelFirst = (myAppSettings == null) ? false : myAppSettings.isOkCancelSwap();
        if (cancelFirst)
        {
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        }
        else
        {
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }


        itemList.setListener(new ItemListLayout.OnItemActionListener()
        {
            @Override public boolean onItemClick(final ItemListLayout.Item item)
            {
                // The OK index depends on the order: with cancelFirst, Cancel is item 0 and OK is
                // item 1; otherwise OK is 0 and Cancel is 1. Both OK and Cancel close the dialog,
                // but only OK delivers the state, and any other index returns false as unhandled.
                if (item.getIndex() == (cancelFirst ? 1 : 0))
                { // clicked 'OK'
                    if (requestListener != null)
                        requestListener.deliverResult(requestCode, fxState);
                }
                else if (item.getIndex() != (cancelFirst ? 0 : 1))
                {
                    return false;
                }
                dismiss();
                return true;
            }

        });

        effectSelector = new RadioListLayout(activity, true);
        final RadioListLayout.OnSelectedListener selectedListener = new RadioListLayout.OnSelectedListener()
        {
            // The radio index equals the effect type. Choosing a type that already has an effect
            // makes that effect current. Choosing a type with no effect opens its editor to create
            // one and sets the selection back to the current type, so the radio only moves when
            // receiveResult gets a result.
            @Override public void onSelected(final int index, final boolean byUser)
            {
                int fxType;
                switch (index)
                {
                    case 0:
                    {
                        // Slots are kept, so picking a type again later restores its effect.
                        fxState.current = null;
                    } break;
                    case 1:
                    {
                        fxType = 1;
                        if (fxState.edgeBlur != null)
                        {
                            fxState.current = fxState.edgeBlur;
                            // A selection not made by the user also opens the editor for the
                            // existing effect.
                            if (!byUser) openEditor(fxType, fxState.edgeBlur);
                        }
                        else
                        {
                            openEditor(fxType, null);
                            effectSelector.selectSilently(fxState.getFxType());
                        }
                    } break;
                    case 2:
                    {
                        fxType = 2;
                        if (fxState.glow != null)
                        {
                            fxState.current = fxState.glow;
                            if (!byUser) openEditor(fxType, fxState.glow);
                        }
                        else
                        {
                            openEditor(fxType, null);
                            effectSelector.selectSilently(fxState.getFxType());
                        }
                    } break;
                    case 3:
                    {
                        fxType = 3;
                        if (fxState.shadow != null)
                        {
                            fxState.current = fxState.shadow;
                            if (!byUser) openEditor(fxType, fxState.shadow);
                        }
                        else
                        {
                            openEditor(fxType, null);
                            effectSelector.selectSilently(fxState.getFxType());
                        }
                    } break;
                }
            }
        };

        // Each preview button shows its type's stored effect and opens that type's editor
        // directly, even when the type is not the selected one.
        edgeBlurButton = new EffectView(activity);
        edgeBlurButton.setFX(fxState.getEdgeBlur());
        edgeBlurButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                openEditor(1, fxState.edgeBlur);
            }

        });

        glowButton = new EffectView(activity);
        glowButton.setFX(fxState.getGlow());
        glowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                openEditor(2, fxState.glow);
            }

        });

        shadowButton = new EffectView(activity);
        shadowButton.setFX(fxState.getShadow());
        shadowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                openEditor(3, fxState.shadow);
            }

        });

        // The row order (None, Edge Blur, Glow, Shadow) gives indices 0 to 3, which the listener
        // and getFxType rely on.
        effectSelector.setListener(selectedListener);
        effectSelector.addOption(Labels.plain("None"));
        effectSelector.addRowWithView(Labels.plain("Edge Blur"), edgeBlurButton);
        effectSelector.addRowWithView(Labels.plain("Glow"), glowButton);
        effectSelector.addRowWithView(Labels.plain("Shadow"), shadowButton);
        // Shows the initial selection from the restored state.
        effectSelector.selectSilently(fxState.getFxType());

        final float itemSize = Sizes.getHandleSize();
        final float scale = Sizes.getThickLineWidth();
        final float boldScale = Sizes.getBoldLineWidth();
        final float glyphSize = Sizes.getDefaultOpacity();
        final PopupMenu menu = new PopupMenu(activity);
        // Copy and Paste act on the current effect through the static clipboard, so an effect can
        // be moved between separate openings of this dialog.
        menu.addIndicatorItem(new ActionItem(0, "Copy")
        {
            @Override public void perform()
            {
                clipboard = getCurrentCopy();
            }

        }, new Indicator(itemSize, scale, boldScale)
        {
            @Override public void draw(final ShapeDrawer sd)
            {
                sd.drawFrontSquare(getExtent() * glyphSize);
            }

        });

        menu.addIndicatorItem(new ActionItem(1, "Paste")
        {
            @Override public void perform()
            {
                pasteFx(clipboard);
            }

        }, new Indicator(itemSize, scale, boldScale)
        {
            @Override public void draw(final ShapeDrawer sd)
            {
                sd.drawOverlappingFramesTab(getExtent() * glyphSize);
            }
        });

        // A title with the copy/paste menu, then the selector, a divider and the OK/Cancel row.
        final DialogBuilder builder = new DialogBuilder(activity);
        builder.addLabelWithMenu(Labels.plain("Special Effect"), menu);
        builder.addWrapped(effectSelector);
        builder.addDivider();
        builder.addFullWidth(itemList);
        return builder.createDialog(false);
    }

    /**
     * Writes under the same keys that createDialog reads from saved state.
     */
    @Override protected void onSaveDialogState(final Bundle outState)
    {
        super.onSaveDialogState(outState);
        if (requestListener != null)
            requestListener.putRequestCode("Request", requestCode, outState);
        outState.putInt("DefaultSizePDU", defaultSizePdu);
        if (fxState != null) fxState.saveTo("DialogFX", outState);
    }

}
