/*
 * Builds a vertical editing panel for one selected Shape: an optional strip of shapes of the same
 * type, a preview ThingView, and one editor row per parameter, chosen by the parameter's kind.
 * selectObject sets the selection and calls rebuild, which clears the container and adds these
 * views again in that order. Each row writes edits back through selected.setParameter and redraws
 * the preview. updateRows lets the existing rows refresh after the shape changes outside them.
 */
package com.pelretix.vectordraw.shape;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.AngleRow2;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.IntEditor;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.IntRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.Row;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.editors.ValueRow;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;

import java.util.ArrayList;
import java.util.List;

public class OptionPanel {
    private final Context context;
    private final LinearLayout container;
    private final ThingView thingView;
    private Shape selected = null;

    /**
     * Shown in the preview; its selected flag follows whether the current shape can rotate.
     */
    private final PointMarker sizeSlider;

    /**
     * Filled by rebuild and kept so updateRows can reach every current row.
     */
    private final ArrayList<Row> rows;
    
    /**
     * When true, rebuild creates or reuses a shape strip for the selected shape's type.
     */
    boolean autoLayout = true;
    /**
     * Reused across rebuilds as long as it still has the selected shape's type.
     */
    ShapeStrip editor = null;
    
    public OptionPanel(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        sizeSlider = new PointMarker(Sizes.getTouchTargetSize() * 2, 2.0F, 6.0F);
        thingView = new ThingView(context, ThingView.SizeMode.WrapThing);
        thingView.setThing(sizeSlider);

        rows = new ArrayList<>();
    }

    public void updateRows() {
        if (rows == null) {
            return;
        }
        final int n = rows.size();
        for (int i = 0; i < n; ++i) {
            Row row = rows.get(i);
            row.onChange();
        }
    }

    public View getView() {
        return container;
    }
    
    public void setRoot(Shape shape) {
        throw null;
    }
    
    /**
     * A shape with parameters is replaced by its copy() result, which takes state from the
     * previous selection when both have the same class. A shape without parameters is used as
     * passed. The returned object is the one the rows edit.
     */
    public Shape selectObject(Shape shape) {
        if (shape.getParameterCount() != 0) {
            shape = shape.copy();
            if (selected != null && shape.getClass() == selected.getClass()) {
                shape.copyStateFrom(selected);
            }
        }
        selected = shape;
        sizeSlider.setSelected(selected.isRotatable());
        thingView.setUserObject(selected);
        thingView.invalidate();
        rebuild();
        return selected;
    }

    public void rebuild() {
        if (selected == null) {
            return;
        }
        
        rows.clear();
        container.removeAllViews();
        if (autoLayout) {
            // The strip is rebuilt only when there is none or it lacks this type. If
            // createShapeList returns null, editor becomes null and no strip is shown.
            if (editor == null || !editor.hasShapeType(selected.getType())) {
                List<Shape> shapes = ShapeFactory.createShapeList(selected.getType());
                editor = shapes != null ? new ShapeStrip(context, shapes, 
                		Sizes.getHandleSize(),  Sizes.getThickLineWidth(), Sizes.getBoldLineWidth()) {
                    @Override
                    public void onShapeClicked(Shape shape) {
                        // Clicking a strip shape selects it, which rebuilds the panel, and the new
                        // selection is passed to setRoot.
                        setRoot(selectObject(shape));
                    }

                } : null;
            }
        }
        
        if (editor != null) {
            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(editor.getView(), layoutParams);
        }

        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(thingView, layoutParams);

        // Null parameters are skipped, and a kind with no case below gets no row.
        final int n = selected.getParameterCount();
        for (int i = 0; i < n; ++i) {
            Parameter setting = selected.getParameter(i);
            if (setting == null) continue;
            Row row;
            switch (setting.getKind()) {

                case PackedDecimalValue:
                    App.check(setting instanceof ValueRow);
                    row = new IntEditor(context, (ValueRow) setting) {
                        @Override
                        public void bindItem(Parameter setting) {
                            selected.setParameter(setting);
                            thingView.invalidate();
                        }
                    };
                    ((IntEditor) row).addDragControl(100);
                    ((IntEditor) row).setGravity(Gravity.RIGHT);
                    rows.add(row);
                    container.addView(row.getView());
                    break;

                case PackedDecimalRotation:
                    App.check(setting instanceof AngleRow);
                    row = new AngleRow2(context, (AngleRow) setting) {
                        @Override
                        public void bindItem(Parameter setting) {
                            selected.setParameter(setting);
                            thingView.invalidate();
                        }
                    };
                    ((AngleRow2) row).enableWheel(100);
                    ((AngleRow2) row).setGravity(Gravity.RIGHT);
                    rows.add(row);
                    container.addView(row.getView());
                    break;

                // ChoiceOption is tested before the plain IntRow because it is itself an IntOption
                // and would otherwise get a numeric row.
                case Int: {
                    App.check(setting instanceof IntOption);
                    if (setting instanceof ChoiceOption) {
                        row = new ChoiceRow(context, (ChoiceOption) setting) {
                            @Override
                            public void bindItem(Parameter setting) {
                                selected.setParameter(setting);
                                thingView.invalidate();
                            }
                        };
                        ((ChoiceRow) row).setGravity(Gravity.RIGHT);
                        rows.add(row);
                        container.addView(row.getView());
                    } else {
                        row = new IntRow(context, (IntOption) setting) {
                            @Override
                            public void bindItem(Parameter setting) {
                                selected.setParameter(setting);
                                thingView.invalidate();
                            }
                        };
                        ((IntRow) row).enableWheel(100);
                        ((IntRow) row).setGravity(Gravity.RIGHT);
                        rows.add(row);
                        container.addView(row.getView());
                    }
                }
                break;

                case Boolean:
                    App.check(setting instanceof BooleanParameter);
                    row = new ToggleRow(context, (BooleanParameter) setting) {
                        @Override
                        public void bindItem(Parameter setting) {
                            selected.setParameter(setting);
                            thingView.invalidate();
                        }
                    };
                    ((ToggleRow) row).setGravity(Gravity.RIGHT);
                    rows.add(row);
                    container.addView(row.getView());
                    break;

            }
        }
        
    }

}
