package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.stroke.Stroke;

/**
 * Command to replace a stroke style simply replaces the old stroke style with 
 * the new one instead of modifying the properties of each style.
 */
public class SwapStyleAction extends Action {
    
    public final Stroke newState;
    public Stroke savedState = null;
    public final DrawableNode target;
    
    /**
     * Creates an Action to set the Style of a specific stroke.
     * 
     * @param target   the target item to modify
     * @param newState the stroke update
     */
    public SwapStyleAction(DrawableNode target, Stroke newState) {
        this.target = target;
        this.newState = newState;
    }
    
    @Override public void apply() {
        // The stroke is read again on every apply, so a redo saves whatever stroke is current at
        // that moment.
        savedState = target.getStrokeInternal();
        target.setStroke(newState);
    }
    
    @Override public void redo() {
        apply();
    }
    
    @Override public void undo() {
        // undo depends on apply having run first; until then savedState is null.
        target.setStroke(savedState);
    }
}
