/*
 * Edits a ValueRow that is backed by an integer. The row has a title beside a text field, plus an
 * optional up/down drag arrow or colour box. Typed text is sign-adjusted, parsed and stored with
 * setInt2. Drag steps add whole steps scaled by the setting's scale and the multiplier, round the
 * sum to the setting's decimal places and store it. Each path then refreshes the field from the
 * setting and calls bindItem. Typed entry, display refresh and enabling are serialised on a
 * private lock.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.FixedPoint;
import com.pelretix.vectordraw.units.NumberUtil;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.SuffixEditField;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class IntEditor extends Row {

    public IntEditor(Context context, ValueRow setting) {
        this(context,setting,setting.getUnitSuffix());
    }

    public IntEditor(Context context, ValueRow setting, String suffix) {
        this.setting = setting;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        title = new TextLabel(context);
        title.setText(setting.getLabel());
        // A null suffix gives a plain field with no suffix.
        if (suffix != null) {
            editField = new SuffixEditField(context, suffix);
        } else {
            editField = new EditField(context);
        }
        editField.setInputKind(true,setting.getMin() < 0);
        editField.setListener(editField.new TextListener() {
            @Override
            public void onTextReady(CharSequence text) {
                applyEntry(text.toString());
            }
        });
        RowLayouts.addCenteredView(container,title.getView());
        RowLayouts.addCenteredView(container,editField.getView());
        // Fills the field from the setting once the views exist.
        updateDisplay();
    }
    private void applyEntry(String text) {
        synchronized (lock) {
            try {
                // Text goes through applySign before it is parsed, matching updateDisplay, so a
                // sign flipped for display is flipped back. A parse failure leaves the setting and
                // the field unchanged and skips bindItem.
                int newInt = NumberUtil.parseNumber(applySign(text).toString());
                // When setInt2 returns true, the field is redrawn to show the value the setting
                // actually kept.
                if(setting.setInt2(newInt)) {
                    updateDisplay();
                }
                bindItem(setting);
            } catch (NumberFormatException x) {
                x.printStackTrace();
            }
        }
    }
    @Override
    public void onChange() {
        editField.flushPending();
    }

    @Override
    public Parameter getItem() {
        return setting;
    }

    @Override
    public View getView() {
        return container;
    }


    protected final LinearLayout container;
    protected final EditField editField;
    private final Object lock = new Object();
    protected final TextLabel title;
    protected final ValueRow setting;

    @Override
    public void updateDisplay() {
        synchronized (lock) {
            editField.setTextSilently(applySign(setting.getDisplayText()));
        }
    }

    @Override
    public Row setEnabled(boolean enabled) {
        setActive(enabled);
        return this;
    }

    /**
     * The colour box is built from size, the handle size and value. It fills the dragControl slot,
     * so a later addDragControl call returns without adding an arrow.
     */
    public IntEditor addSlider(float size, int value) {
        int thingSize = Sizes.getHandleSize();
        dragControl = ThingFactory.createColorBox(container.getContext(), ThingView.SizeMode.WrapThing,size,thingSize,value);
        container.addView(dragControl);
        return this;
    }

    protected ThingView dragControl = null;


    public IntEditor addDragControl(final int intervalMs) {
        addDragControlWithCallback(intervalMs,null);
        return this;
    }
    /**
     * Only the first drag control is added. The callback, if given, runs on every release and
     * every cancel, not on each step.
     */
    public IntEditor addDragControlWithCallback(final int intervalMs, final Row.Listener callback) {
        if (dragControl != null) {
            return this;
        }
        int thingSize = Sizes.getHandleSize();
        dragControl = ThingFactory.createArrow(container.getContext(), ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, thingSize);
        final ArrowThing arrow = (ArrowThing) dragControl.getThing();
        TouchHandler touchListener = new TouchHandler(){
            // Time of the last applied drag step, compared against intervalMs to rate-limit steps.
            long lastStepTime = 0;

            @Override
            public boolean onCancel() {
                boolean shadowChanged = arrow.setShadow(false);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                App.onTouchEnd();
                // The callback also runs when the gesture is cancelled.
                if (callback != null) {
                    callback.onValueChanged();
                }
                return super.onCancel();
            }

            @Override
            public boolean onPress(float x, float y, float rawX, float rawY) {
                boolean shadowChanged = arrow.setShadow(true);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                App.onTouchStart();

                return super.onPress(x, y, rawX, rawY);
            }

            @Override
            public boolean onRelease(float x, float y, float rawX, float rawY) {
                boolean shadowChanged = arrow.setShadow(false);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                // The movement since lastY is counted in whole steps, truncated toward zero. With
                // stepPixels 20, 45 px gives 2, while −15 px gives 0 and nothing is applied.
                int dy = (int) ((y - lastY) / DisplayUtil.getStepPixels());
                if (Math.abs(dy) > 0) {
                    applyDelta(dy);
                }
                if (callback != null) {
                    callback.onValueChanged();
                }
                App.onTouchEnd();

                return super.onRelease(x, y, rawX, rawY);
            }


            @Override
            public boolean onDrag(float dx, float dy) {
                // Each drag event is scaled the same way. When intervalMs is positive, a step is
                // applied only if more than intervalMs ms have passed since the last applied step.
                int dInt = (int) (dy / DisplayUtil.getStepPixels());
                if (Math.abs(dInt) > 0) {
                    if (intervalMs > 0) {
                        long now = App.currentTime();
                        if (now - lastStepTime > intervalMs) {
                            applyDelta(dInt);
                            lastStepTime = now;
                        } else {
                            return false;
                        }

                    } else {
                        applyDelta(dInt);
                    }
                    return true;
                }
                return false;
            }

            void applyDelta(int dInt) {
                // A disabled arrow takes the movement without changing the value.
                if(arrow.isEnabled()){
                    int current = setting.getInt2();
                    // Adds dInt × scale × multiplier through FixedPoint.addValue; for example, 2
                    // steps at scale 10 add 20. roundTo then rounds the result to the setting's
                    // decimal places.
                    int result = FixedPoint.addValue(current, dInt * setting.getScale() * multiplier);
                    result = FixedPoint.roundTo(result,setting.getDecimalPlaces());
                    // The display is refreshed and bindItem is called whatever setInt2 returns.
                    setting.setInt2(result);
                    updateDisplay();
                    bindItem(setting);
                }
            }
        };
        dragControl.setMyListener(touchListener);
        RowLayouts.addCenteredView(container, dragControl);
        return this;
    }
    /**
     * When the multiplier is not positive, drag steps are scaled by it and applySign flips the
     * sign of both displayed and typed text.
     */
    private int multiplier = 1;

    /**
     * A positive multiplier returns the text unchanged. Otherwise a leading minus is removed and
     * any other text gains one, so "5" becomes "-5" and "-5" becomes "5".
     */
    public CharSequence applySign(CharSequence text){
        if (multiplier > 0) {
            return text;
        }
        String currentText = text.toString();
        // if it does start with 0 then it's 0
        if(currentText.startsWith("0")){
            return text;
        }
        if (currentText.startsWith("-")) {
            return currentText.substring(1);
        } else {
            return "-" + currentText;
        }
    }

    /**
     * Stores the value and redraws the field but does not call bindItem.
     */
    public void setValue(int value) {
        setting.setInt2(value);
        updateDisplay();
    }

    public IntEditor setActive(boolean enabled) {
        synchronized (lock) {
            if(enabled){
                this.title.setTextColor(Color.BLACK);
            } else {
                this.title.setTextColor(Color.GRAY);
            }
            this.editField.setEditable(enabled);
            // Only an ArrowThing is switched, so a colour box added by addSlider keeps its state.
            // The arrow is repainted only when its state changed.
            if(dragControl != null && dragControl.getThing() instanceof ArrowThing
                    && ((ArrowThing)dragControl.getThing()).setEnabled(enabled)){
                dragControl.invalidate();
            }
            return this;
        }
    }

    /**
     * Text size of the field, as a percentage of its default size.
     */
    public void setTextSize(int percent) {
        editField.setTextSize(percent);
    }

    public IntEditor setGravity(int g) {
        container.setGravity(g);
        return this;
    }
}
