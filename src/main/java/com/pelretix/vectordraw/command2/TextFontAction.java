package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableText;

/**
 * Command to set the font that controls how the text is displayed. If the font 
 * contains autoheight, the bounds of the text will be modified also, so this
 * action will keep track of the bounds and font.
 */
public class TextFontAction extends Action {
    public final TextBox font;
    public TextBox savedFont = null;
    public final ItemSingle text;
    public final ItemPlacement originalTransform = new ItemPlacement();
    
    /**
     * Creates an Action to set the font of a specific text field.
     * 
     * @param text     the text item to modify
     * @param newFont  the font update
     */
    public TextFontAction(ItemSingle text, TextBox newFont) {
        // The text must already be inside a PaintableText; the same check is repeated on every
        // apply and undo.
        App.check(text != null && text.getPaintable() instanceof PaintableText);
        
        this.text = text;
        this.font = newFont;
    }
    
    @Override public void apply() {
        App.check(text != null && text.getPaintable() instanceof PaintableText);
        
        PaintableText txt = (PaintableText) text.resolvePaintable();
        savedFont = txt.getText();
        // The placement is saved before the font change, because auto-height may resize the text
        // bounds.
        text.copyPlacementTo(originalTransform);
        
        // setTextRaw followed by a layout reset and a bounds invalidation lets the box height
        // follow the new text.
        if(font.isAutoHeight()) {
            txt.setTextRaw(font);
            text.doResetLayout();
            text.invalidateBounds();
        }
        else {
            txt.setText(font);
        }
    }
    
    @Override public void redo() {
        apply();
    }
    
    @Override public void undo() {
        App.check(text != null && text.getPaintable() instanceof PaintableText);
        
        PaintableText txt = (PaintableText) text.resolvePaintable();
        // The branch follows the new font's auto-height flag, not the flag of the saved font.
        if(font.isAutoHeight()) {
            // For auto-height the old bounds are put back explicitly, since setTextRaw does not
            // recompute them.
            txt.setTextRaw(savedFont);
            text.setPlacement(originalTransform);
        }
        else {
            txt.setText(savedFont);
        }
    }
}
