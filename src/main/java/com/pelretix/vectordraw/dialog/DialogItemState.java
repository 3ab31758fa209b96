/*
 * Shows a dialog that edits an item's position, size, rotation and flip on a page, then hands the
 * edited ItemPlacement back to whoever asked for it. The static show method packs a request code
 * and an ItemStateProxy snapshot into the fragment arguments. createDialog restores that proxy and
 * builds sliders, anchor pickers, toggles and a copy/paste menu, and every one of them edits the
 * proxy. After each edit, updateFromState or refreshPreview copies the proxy's values back into
 * the views. The anchor choices and the clipboard are held in static fields, so they last beyond a
 * single dialog, and the anchors are written back only when OK is pressed.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.AngleRow2;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.preview.AngleDial;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.view.AnchorPicker;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

/**
 * Dialog fragment whose whole editing state lives in the proxy field, so the views can be rebuilt
 * from the proxy at any time.
 */
public class DialogItemState extends BaseDialogFragment {
    /**
     * Guards the three shared anchor fields. loadFrom reads them and commitSharedState writes
     * them, possibly from different dialog instances.
     */
    private static final Object stateLock = new Object();

    /**
     * The anchor and rotate settings last committed by OK. They stay Centre, Centre and false
     * until the first OK.
     */
    private static Anchor sharedPageAnchor = Anchor.Centre;
    private static Anchor sharedItemAnchor = Anchor.Centre;
    private static boolean sharedItemRotate = false;
    /**
     * Shared between dialog instances and null until the first Copy; while it is null, the four
     * paste menu entries stay disabled.
     */
    private static ItemPlacement clipboard;

    /**
     * Builds the fragment arguments and shows the dialog. Nothing happens when the app is closing,
     * when tag is null or when tag yields no FragmentManager.
     */
    public static void show(AppTag tag, int requestCode, ItemPlacement item, PageSize pageSize, boolean allowFlip, boolean fixLockAspectRatio) {
        if (App.isClosing()) {
            return;
        }

        if (tag != null) {
            androidx.fragment.app.FragmentManager fm = tag.createFragment();
            if (fm != null) {
                DialogItemState df = new DialogItemState();
                Bundle b = new Bundle();

                tag.putRequestCode("Request", requestCode, b);

                // loadFrom pulls in the shared anchors at this point, so the arguments carry the
                // anchors as they were when the dialog opened; createDialog later restores them
                // from the bundle, not from the statics.
                ItemStateProxy proxy = new ItemStateProxy();
                proxy.loadFrom(pageSize, item, allowFlip, fixLockAspectRatio);
                proxy.saveState("ItemStateProxy", b);

                df.setArguments(b);
                df.show(fm, "DialogItemState");
            }
        }
    }

    private ModeButton pageAnchorView;
    private ModeButton objectAnchorView;

    private ModeButton rotateToggle;
    private ModeButton lockToggle;
    private ModeButton flipHToggle;
    private ModeButton flipVToggle;

    private ThingView fitView;
    private AngleDial preview;
    /**
     * Created in createDialog from the objectPropertiesDialog feature; onResume copies that
     * feature's lock state into it and the layout choice reads it.
     */
    private VersionManager.FeatureLock tracker;
    /**
     * Filled from the bundle in createDialog. It stays null when the bundle had no sender, and
     * then OK delivers nothing.
     */
    private AppTag requestSender = null;
    private int requestCode = 0;

    /**
     * One proxy per fragment instance; it is refilled from the bundle on every createDialog, not
     * rebuilt.
     */
    private final ItemStateProxy proxy = new ItemStateProxy();

    public DialogItemState() {
        super("DialogItemState");
    }

    /**
     * Holds a private copy of the item and converts between the item's own X and Y and the left
     * and top shown to the user. The displayed values are measured from the page anchor to the
     * item anchor, and they equal the item's X and Y only when both anchors are Centre. Every
     * setter keeps the two sets of values in step by calling refreshPosition or by writing X and Y
     * directly.
     */
    public static class ItemStateProxy {
        private PageSize pageSize;
        private final ItemPlacement item = new ItemPlacement();
        private Anchor pageAnchor = Anchor.Centre;
        private Anchor itemAnchor = Anchor.Centre;
        private boolean itemRotate = false;
        /**
         * Width divided by height, captured when the proxy loads, when the lock toggles and after
         * an unlocked paste; locked resizes derive the other side from it.
         */
        private double aspectRatio = 1.0;
        private boolean flippable = true;
        /**
         * The caller's fixed lock passed to show. It is separate from the item's own lock flag,
         * which the lock toggle changes and isItemLocked reports.
         */
        private boolean lockAspectRatio = false;
        /**
         * Displayed left and top in the item's length units; the sliders read them through getLeft
         * and getTop.
         */
        private int left = 0;
        private int top = 0;

        /**
         * Shifts the item after a size change so that the item anchor point stays where it was.
         * Returns false only for a Centre anchor, because the item's centre already stays put;
         * every other anchor returns true, even when both adjust flags are false.
         */
        private boolean adjustForAnchor(double oldWidth, double oldHeight, boolean adjustX, boolean adjustY) {
            if (itemAnchor == Anchor.Centre) {
                return false;
            }
            // With rotation on, the anchor offset is rotated by the item's angle for both the old
            // size and the new size, and X and Y move by the difference.
            if (itemRotate) {
                double oldX = oldWidth * itemAnchor.horizontal.toFactor() * 0.5;
                double oldY = oldHeight * itemAnchor.vertical.toFactor() * 0.5;
                double rotation = Math.toRadians(item.getRotation());
                double cd = Math.cos(rotation);
                double sd = Math.sin(rotation);
                double x = oldX * cd - oldY * sd;
                double y = oldX * sd + oldY * cd;

                // The old variable names are reused here for the offset at the new size.
                oldX = getItemWidth() * itemAnchor.horizontal.toFactor() * 0.5;
                oldY = getHeight() * itemAnchor.vertical.toFactor() * 0.5;
                x -= oldX * cd - oldY * sd;
                y -= oldX * sd + oldY * cd;

                item.setX((float) (item.getX() + x));
                item.setY((float) (item.getY() + y));
                return true;
            } else {
                // Without rotation, X keeps x + factor * width / 2 constant. Example: with a
                // factor of 1 and a width growing from 40 to 60, X moves by -10, giving x + 20
                // before and (x - 10) + 30 after.
                if (adjustX) {
                    item.setX((float) (item.getX() + (getItemWidth() - oldWidth) * 0.5 * -itemAnchor.horizontal.toFactor()));
                }
                if (adjustY) {
                    item.setY((float) (item.getY() + (getHeight() - oldHeight) * 0.5 * -itemAnchor.vertical.toFactor()));
                }
                return true;
            }
        }

        /**
         * Called only from the OK handler, so the next dialog opens with the anchors and rotate
         * mode that were confirmed here.
         */
        public void commitSharedState() {
            synchronized (stateLock) {
                DialogItemState.sharedPageAnchor = pageAnchor;
                DialogItemState.sharedItemAnchor = itemAnchor;
                DialogItemState.sharedItemRotate = itemRotate;
            }
        }

        public void setItemFlipHorizontal(boolean enabled) {
            item.setFlip(item.getFlip().withHorizontal(enabled));
        }

        public void setItemFlipVertical(boolean enabled) {
            item.setFlip(item.getFlip().withVertical(enabled));
        }

        public void setItemAnchor(Anchor itemAnchor) {
            this.itemAnchor = itemAnchor;
            refreshPosition();
        }

        public void setItemRotate(boolean itemRotate) {
            this.itemRotate = itemRotate;
            refreshPosition();
        }

        /**
         * Position goes first, then size, so adjustForAnchor works on the pasted position; the
         * flip is copied only when flipping is allowed.
         */
        public void pasteAll(ItemPlacement clipboard) {
            pastePosition(clipboard);
            // Passes the current value back in, which changes nothing except re-running
            // refreshPosition.
            setItemRotate(itemRotate);
            pasteSize(clipboard);
            if (flippable) {
                item.setFlip(clipboard.getFlip());
            }
        }

        /**
         * Feeds the clipboard's X and Y through setLeft and setTop. The item gets them unchanged
         * only when both anchors are Centre, which is why the fragment's wrappers force Centre
         * first.
         */
        public void pastePosition(ItemPlacement clipboard) {
            setLeft(clipboard.getXPdu());
            setTop(clipboard.getYPdu());
        }

        /**
         * Goes through setRotation, so with rotate mode on and a non-Centre anchor the item is
         * also moved to keep the anchor point fixed.
         */
        public void pasteRotation(ItemPlacement clipboard) {
            setRotation(clipboard.getRotationPdu());
        }

        /**
         * Records the old size for adjustForAnchor, then either keeps this item's ratio or takes
         * the clipboard size as it is.
         */
        public void pasteSize(ItemPlacement clipboard) {
            double oldWidth = getItemWidth();
            double oldHeight = getHeight();
            // Under the caller's fixed lock, the clipboard's longer side sets the result. A
            // landscape clipboard gives its height, and the width follows from the height;
            // anything else gives its width, and the height follows.
            if (lockAspectRatio) {
                boolean isLandScape = clipboard.getWidth() > clipboard.getHeight();
                // A ratio of exactly 1.0 makes the item square, using the clipboard's shorter side
                // for both sides.
                if (aspectRatio == 1.0) {
                    if (isLandScape) {
                        item.setHeightPdu(clipboard.getHeightPdu());
                        item.setWidthPdu(LengthUtil.setLengthValue(clipboard.getWidthPdu(), clipboard.getHeight()));
                    } else {
                        item.setWidthPdu(clipboard.getWidthPdu());
                        item.setHeightPdu(LengthUtil.setLengthValue(clipboard.getHeightPdu(), clipboard.getWidth()));
                    }
                } else {
                    if (isLandScape) {
                        item.setHeightPdu(clipboard.getHeightPdu());
                        // Reads item.getHeight after setHeightPdu, so the width is the new height
                        // times the stored ratio; passing the clipboard's width value as the first
                        // argument of setLengthValue keeps that value's length form.
                        item.setWidthPdu(LengthUtil.setLengthValue(clipboard.getWidthPdu(), (float) (item.getHeight() * aspectRatio)));
                    } else {
                        item.setWidthPdu(clipboard.getWidthPdu());
                        item.setHeightPdu(LengthUtil.setLengthValue(clipboard.getHeightPdu(), (float) (item.getWidth() / aspectRatio)));
                    }
                }
            } else {
                // With no fixed lock, the clipboard's size and lock flag are copied, and the ratio
                // is recomputed from the new size.
                this.item.copySizeExact(clipboard);
                this.item.setLockAspectRatio(clipboard.isLockAspectRatio());
                aspectRatio = (double) this.item.getWidth() / (double) this.item.getHeight();
            }
            // Both axes are adjusted because both sides may have changed.
            adjustForAnchor(oldWidth, oldHeight, true, true);
        }

        /**
         * The ratio is taken from the current size when the lock is switched, so a later locked
         * resize keeps this proportion; a zero height gives an infinite or NaN ratio under double
         * division.
         */
        public void setLockAspectRatio(boolean lockAspectRatio) {
            item.setLockAspectRatio(lockAspectRatio);
            aspectRatio = (double) item.getWidth() / (double) item.getHeight();
        }

        /**
         * Changes only the displayed left and top; the item itself does not move.
         */
        public void setPageAnchor(Anchor pageAnchor) {
            this.pageAnchor = pageAnchor;
            refreshPosition();
        }

        /**
         * Returns true when something other than the height slider must be refreshed, namely a
         * locked width change or an anchor shift; the slider callback then calls updateFromState
         * rather than only refreshPreview.
         */
        public boolean setHeight(int height) {
            boolean result = false;
            double oldWidth = getItemWidth();
            double oldHeight = getHeight();
            if (item.isLockAspectRatio()) {
                result = true;

                item.setHeightPdu(height);
                // With a ratio of exactly 1.0, the width copies the height value rather than being
                // multiplied.
                item.setWidth(aspectRatio == 1.0 ? item.getHeight() : (float) (item.getHeight() * aspectRatio));
            } else {
                item.setHeightPdu(height);
            }
            // X needs adjusting only when the width changed too, which happens only under the
            // item's lock.
            if (adjustForAnchor(oldWidth, oldHeight, item.isLockAspectRatio(), true)) {
                result = true;
            }
            return result;
        }

        /**
         * Mirror of setHeight: the width drives the height under the lock, and Y is adjusted only
         * in that case.
         */
        public boolean setWidth(int width) {
            boolean result = false;
            double oldWidth = getItemWidth();
            double oldHeight = getHeight();
            if (item.isLockAspectRatio()) {
                result = true;

                item.setWidthPdu(width);
                item.setHeight(aspectRatio == 1.0 ? item.getWidth() : (float) (item.getWidth() / aspectRatio));
            } else {
                item.setWidthPdu(width);
            }
            if (adjustForAnchor(oldWidth, oldHeight, true, item.isLockAspectRatio())) {
                result = true;
            }
            return result;
        }

        /**
         * Rotates the item and returns whether its position also moved.
         */
        public boolean setRotation(int rotation) {
            // Without rotate mode, or with a Centre anchor, the item turns about its centre, so
            // only the angle changes.
            if ((!itemRotate) || (itemAnchor == Anchor.Centre)) {
                item.setRotationPdu(rotation);
                return false;
            }

            // Takes the anchor offset rotated by the old angle, sets the new angle, takes the
            // offset rotated by the new angle, and moves X and Y by the difference, which pins the
            // anchor point in place.
            double oldX = getItemWidth() * itemAnchor.horizontal.toFactor() * 0.5;
            double oldY = getHeight() * itemAnchor.vertical.toFactor() * 0.5;
            double rotation2 = Math.toRadians(item.getRotation());
            double cd = Math.cos(rotation2);
            double sd = Math.sin(rotation2);
            double x = oldX * cd - oldY * sd;
            double y = oldX * sd + oldY * cd;

            item.setRotationPdu(rotation);

            oldX = getItemWidth() * itemAnchor.horizontal.toFactor() * 0.5;
            oldY = getHeight() * itemAnchor.vertical.toFactor() * 0.5;

            rotation2 = Math.toRadians(item.getRotation());
            cd = Math.cos(rotation2);
            sd = Math.sin(rotation2);
            x -= oldX * cd - oldY * sd;
            y -= oldX * sd + oldY * cd;

            item.setX((float) (item.getX() + x));
            item.setY((float) (item.getY() + y));
            // The rotated item offset feeds into left and top, so these must be recomputed after a
            // turn.
            refreshPosition();
            return true;
        }

        /**
         * Turns a displayed left value into the item's X: x = left + pageOffset - itemOffset.
         * Example: with both horizontal factors at 1, a page width of 200, an item width of 40 and
         * a left of 10, X becomes 10 + 100 - 20 = 90.
         */
        public void setLeft(int left) {
            this.left = left;
            // When both anchors are Centre there are no offsets, so the value is written straight
            // to the item.
            if ((pageAnchor == Anchor.Centre) && (itemAnchor == Anchor.Centre)) {
                item.setXPdu(left);
                return;
            }
            double widthPageOffset = (double) pageAnchor.horizontal.toFactor() * (double) pageSize.getWidth() * 0.5;
            double widthItemOffset = (double) itemAnchor.horizontal.toFactor() * (double) item.getWidth() * 0.5;
            // In rotate mode, the item offset becomes the X part of the anchor vector (fx * w/2,
            // fy * h/2) rotated by the item's angle.
            if (itemRotate) {
                double itemHeightOffset = (double) itemAnchor.vertical.toFactor() * (double) item.getHeight() * 0.5;
                double rotation = Math.toRadians(getItemRotation());
                widthItemOffset = widthItemOffset * Math.cos(rotation) - itemHeightOffset * Math.sin(rotation);
            }
            // The offsets are in millimetres, so the displayed value is converted to millimetres,
            // offset, and stored back through setLengthValue with the original value as its
            // template.
            left = LengthUtil.setLengthValue(left, (float) (LengthUtil.toMillimetres(left) + widthPageOffset - widthItemOffset));
            item.setXPdu(left);
        }

        /**
         * Vertical counterpart of setLeft. The rotated offset uses the Y part of the rotated
         * vector, hence + sin where setLeft has - sin.
         */
        public void setTop(int top) {
            this.top = top;
            if ((pageAnchor == Anchor.Centre) && (itemAnchor == Anchor.Centre)) {
                item.setYPdu(top);
                return;
            }
            double heightPageOffset = (double) pageAnchor.vertical.toFactor() * (double) pageSize.getHeight() * 0.5;
            double heightItemOffset = (double) itemAnchor.vertical.toFactor() * (double) item.getHeight() * 0.5;

            double newValue = LengthUtil.toMillimetres(top);
            if (itemRotate) {
                double itemWidthOffset = (double) itemAnchor.horizontal.toFactor() * (double) item.getWidth() * 0.5;
                double rotation = Math.toRadians(getItemRotation());
                heightItemOffset = heightItemOffset * Math.cos(rotation) + itemWidthOffset * Math.sin(rotation);
            }
            newValue = newValue + heightPageOffset - heightItemOffset;
            top = LengthUtil.setLengthValue(top, (float) newValue);
            item.setYPdu(top);
        }

        /**
         * Inverse of setLeft and setTop: left = x + itemOffset - pageOffset. The earlier example
         * gives 90 + 20 - 100 = 10, the value that was entered. Every anchor, rotate and rotation
         * setter calls this, and so do loadFrom and restoreState.
         */
        public void refreshPosition() {
            if ((pageAnchor == Anchor.Centre) && (itemAnchor == Anchor.Centre)) {
                left = item.getXPdu();
                top = item.getYPdu();
                return;
            }
            double widthPageOffset = (double) pageAnchor.horizontal.toFactor() * (double) pageSize.getWidth() * 0.5;
            double widthItemOffset = (double) itemAnchor.horizontal.toFactor() * (double) item.getWidth() * 0.5;

            double left = item.getX();
            if (itemRotate) {
                double itemHeightOffset = (double) itemAnchor.vertical.toFactor() * (double) item.getHeight() * 0.5;
                double rotation = Math.toRadians(getItemRotation());
                widthItemOffset = widthItemOffset * Math.cos(rotation) - itemHeightOffset * Math.sin(rotation);
            }
            left = left + widthItemOffset - widthPageOffset;
            // The item's own X and Y values serve as the length templates for the displayed
            // results.
            this.left = LengthUtil.setLengthValue(item.getXPdu(), (float) left);

            double heightPageOffset = (double) pageAnchor.vertical.toFactor() * (double) pageSize.getHeight() * 0.5;
            double heightItemOffset = (double) itemAnchor.vertical.toFactor() * (double) item.getHeight() * 0.5;
            double top = item.getY();
            if (itemRotate) {
                double itemWidthOffset = (double) itemAnchor.horizontal.toFactor() * (double) item.getWidth() * 0.5;
                double rotation = Math.toRadians(getItemRotation());
                heightItemOffset = heightItemOffset * Math.cos(rotation) + itemWidthOffset * Math.sin(rotation);
            }
            top = top + heightItemOffset - heightPageOffset;
            this.top = LengthUtil.setLengthValue(item.getYPdu(), (float) top);
        }

        /**
         * Returns the item's flip state, which the preview uses to draw the content orientation.
         */
        public ItemPlacement.Flip getStyle() {
            return item.getFlip();
        }

        /**
         * Reports the caller's fixed lock, unlike isItemLocked, which reports the item's own lock
         * flag.
         */
        public boolean isLockAspectRatio() {
            return lockAspectRatio;
        }

        public boolean isFlipHorizontal() {
            return item.getFlip().isHorizontal();
        }

        public boolean isFlipVertical() {
            return item.getFlip().isVertical();
        }

        public float getHeight() {
            return item.getHeight();
        }

        public Anchor getItemAnchor() {
            return itemAnchor;
        }

        public boolean isItemRotate() {
            return itemRotate;
        }

        /**
         * Returns the live item, not a copy; changes to it change this proxy's state.
         */
        public ItemPlacement getItem() {
            return item;
        }

        public boolean isItemLocked() {
            return item.isLockAspectRatio();
        }

        public Anchor getPageAnchor() {
            return pageAnchor;
        }

        public float getPageHeight() {
            return pageSize.getHeight();
        }

        public float getPageWidth() {
            return pageSize.getWidth();
        }

        public float getItemRotation() {
            return item.getRotation();
        }

        public float getItemWidth() {
            return item.getWidth();
        }

        public float getItemLeft() {
            return item.getX();
        }

        public float getItemTop() {
            return item.getY();
        }

        /**
         * These getters return the item's Pdu values, which feed the sliders.
         */
        public int getItemHeightPx() {
            return item.getHeightPdu();
        }

        public int getItemRotationPx() {
            return item.getRotationPdu();
        }

        public int getItemWidthPx() {
            return item.getWidthPdu();
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        /**
         * Takes the shared anchors under the lock, copies the item so that edits don't touch the
         * caller's instance, and derives the ratio and the displayed position.
         */
        public void loadFrom(PageSize pageSize, ItemPlacement item, boolean allowFlip, boolean lockAspectRatio) {
            synchronized (stateLock) {
                pageAnchor = DialogItemState.sharedPageAnchor;
                itemAnchor = DialogItemState.sharedItemAnchor;
                itemRotate = DialogItemState.sharedItemRotate;
            }

            this.pageSize = pageSize;
            this.item.copyFrom(item);
            flippable = allowFlip;
            this.lockAspectRatio = lockAspectRatio;
            aspectRatio = (double) this.item.getWidth() / (double) this.item.getHeight();
            refreshPosition();
        }

        public boolean isFlippable() {
            return flippable;
        }

        /**
         * Must use the same key suffixes as saveState. Left and top are not stored;
         * refreshPosition rebuilds them from the restored item and anchors.
         */
        public void restoreState(String key, Bundle b) {
            pageSize = PageSize.restore(key + ".PageSize", b);
            item.restoreState(key + ".ItemState", b);
            pageAnchor = Anchor.restore(key + ".PageAnchor", b);
            itemAnchor = Anchor.restore(key + ".ItemAnchor", b);
            // When a key is missing, the ratio falls back to the item's current proportions and
            // the booleans keep their current field values.
            aspectRatio = b.getDouble(key + ".AspectRatio", ((double) this.item.getWidth() / (double) this.item.getHeight()));
            flippable = b.getBoolean(key + ".Flippable", flippable);
            lockAspectRatio = b.getBoolean(key + ".FixLockAspectRatio", lockAspectRatio);
            itemRotate = b.getBoolean(key + ".ItemRotate", itemRotate);
            refreshPosition();
        }

        public void saveState(String key, Bundle b) {
            pageSize.save(key + ".PageSize", b);
            item.saveState(key + ".ItemState", b);
            pageAnchor.save(key + ".PageAnchor", b);
            itemAnchor.save(key + ".ItemAnchor", b);
            b.putDouble(key + ".AspectRatio", aspectRatio);
            b.putBoolean(key + ".Flippable", flippable);
            b.putBoolean(key + ".FixLockAspectRatio", lockAspectRatio);
            b.putBoolean(key + ".ItemRotate", itemRotate);
        }
    }

    private UnitRow xProperty = null;
    private EnumRow xSlider = null;

    /**
     * Calls onChange on each slider that has been built; the OK handler does this before it reads
     * the item.
     */
    protected void releaseSliders() {
        if (xSlider != null) {
            xSlider.onChange();
        }
        if (ySlider != null) {
            ySlider.onChange();
        }
        if (widthSlider != null) {
            widthSlider.onChange();
        }
        if (heightSlider != null) {
            heightSlider.onChange();
        }
        if (rotationSlider != null) {
            rotationSlider.onChange();
        }
    }

    /**
     * Copies into the given instance and normalises the flip on the copy only, leaving the proxy's
     * item as it is.
     */
    protected void copyItemState(ItemPlacement clipboard) {
        clipboard.copyFrom(proxy.getItem());

        clipboard.normalizeFlip();
    }

    /**
     * Pushes every proxy value into the views that exist. The anchor buttons only need invalidate
     * because their indicators read the anchors from the proxy when they draw.
     */
    protected void updateFromState() {
        if (xSlider != null) {
            xSlider.setValue(proxy.getLeft());
        }
        if (ySlider != null) {
            ySlider.setValue(proxy.getTop());
        }
        if (widthSlider != null) {
            widthSlider.setValue(proxy.getItemWidthPx());
        }
        if (heightSlider != null) {
            heightSlider.setValue(proxy.getItemHeightPx());
        }
        if (rotationSlider != null) {
            rotationSlider.setValue(proxy.getItemRotationPx());
        }
        if (objectAnchorView != null) {
            objectAnchorView.invalidate();
        }
        if (pageAnchorView != null) {
            pageAnchorView.invalidate();
        }
        if (rotateToggle != null) {
            rotateToggle.setModeActive(proxy.isItemRotate());
            rotateToggle.invalidate();
        }
        if (lockToggle != null) {
            lockToggle.setModeActive(proxy.isItemLocked());
            lockToggle.invalidate();
        }
        if (flipHToggle != null) {
            flipHToggle.setModeActive(proxy.isFlipHorizontal());
            flipHToggle.invalidate();
        }
        if (flipVToggle != null) {
            flipVToggle.setModeActive(proxy.isFlipVertical());
            flipVToggle.invalidate();
        }
        refreshPreview();
    }

    /**
     * All three setters run refreshPosition, and with both anchors at Centre the displayed left
     * and top become the item's own X and Y; the item does not move.
     */
    protected void resetAnchors() {
        proxy.setPageAnchor(Anchor.Centre);
        proxy.setItemAnchor(Anchor.Centre);
        proxy.setItemRotate(false);
        updateFromState();
    }

    /**
     * Flip changes only the preview, so no slider needs updating.
     */
    public void setFlipHorizontal(boolean enabled) {
        proxy.setItemFlipHorizontal(enabled);
        refreshPreview();
    }

    public void setFlipVertical(boolean enabled) {
        proxy.setItemFlipVertical(enabled);
        refreshPreview();
    }

    /**
     * Does nothing until createDialog has built the preview. Switching rotate mode changes the
     * item offsets, so the displayed position and every slider are refreshed.
     */
    public void setRotateObjectAnchors(boolean enabled) {
        if ((fitView == null) || (preview == null)) {
            return;
        }
        proxy.setItemRotate(enabled);
        preview.setLocked(enabled);
        updateFromState();
    }

    /**
     * Clipboard coordinates are centre based. The page and item anchors are forced to Centre while
     * pasting and then restored, and restoring them re-derives the displayed left and top against
     * the real anchors.
     */
    protected void pasteAll(ItemPlacement clipboard) {
        Anchor pageAnchor = proxy.getPageAnchor();
        Anchor itemAnchor = proxy.getItemAnchor();
        proxy.setPageAnchor(Anchor.Centre);
        proxy.setItemAnchor(Anchor.Centre);
        proxy.pasteAll(clipboard);
        // Each restore runs refreshPosition, and the last call, with both real anchors back, sets
        // the values that updateFromState then shows.
        proxy.setItemAnchor(itemAnchor);
        proxy.setPageAnchor(pageAnchor);
        updateFromState();
    }

    /**
     * Uses the same Centre bracketing as pasteAll, so setLeft and setTop take their direct branch
     * and write the clipboard's X and Y to the item unchanged.
     */
    protected void pastePosition(ItemPlacement clipboard) {
        Anchor anchor = proxy.getPageAnchor();
        Anchor itemAnchor = proxy.getItemAnchor();
        proxy.setPageAnchor(Anchor.Centre);
        proxy.setItemAnchor(Anchor.Centre);
        proxy.pastePosition(clipboard);
        proxy.setItemAnchor(itemAnchor);
        proxy.setPageAnchor(anchor);
        updateFromState();
    }

    /**
     * Not bracketed: the real anchors stay in force, so setRotation may move the item to keep its
     * anchor point fixed.
     */
    protected void pasteRotation(ItemPlacement clipboard) {
        proxy.pasteRotation(clipboard);
        updateFromState();
    }

    /**
     * Not bracketed, because the size does not depend on the anchors; adjustForAnchor inside the
     * proxy still keeps the current item anchor in place.
     */
    protected void pasteSize(ItemPlacement clipboard) {
        proxy.pasteSize(clipboard);
        updateFromState();
    }

    /**
     * Updates only the proxy's lock and ratio; the sliders keep their values until the next edit.
     */
    public void setLockAspectRatio(boolean enabled) {
        proxy.setLockAspectRatio(enabled);
    }

    private UnitRow yProperty = null;
    private EnumRow ySlider = null;
    private UnitRow widthProperty = null;
    private EnumRow widthSlider = null;
    private UnitRow heightProperty = null;
    private EnumRow heightSlider = null;
    private AngleRow rotationProperty = null;
    private AngleRow2 rotationSlider = null;

    /**
     * Skipped until createDialog builds the views. The start marker shows the page anchor and the
     * end marker shows the item anchor, matching the inactive and active colours given to the
     * anchor buttons.
     */
    public void refreshPreview() {
        if (fitView == null || preview == null) {
            return;
        }
        preview.setStartMarker(proxy.getPageAnchor());
        preview.setEndMarker(proxy.getItemAnchor());
        preview.setRange(proxy.getItemLeft(), proxy.getItemTop(), proxy.getItemWidth(), proxy.getHeight(), proxy.getItemRotation(), proxy.getStyle());
        fitView.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the tracker in step with the feature's lock state each time the dialog comes back
        // to the foreground.
        if (tracker != null) {
            tracker.setLocked(App.getVersionManager().objectPropertiesDialog.isLocked());
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Saved instance state takes priority because it holds the edits made before recreation;
        // the arguments hold only the state from when the dialog opened.
        if (savedInstanceState != null) {
            requestSender = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            proxy.restoreState("ItemStateProxy", savedInstanceState);
        } else if (b != null) {
            requestSender = AppTag.fromBundle("Request", b);
            requestCode = AppTag.getRequestCode("Request", b);
            proxy.restoreState("ItemStateProxy", b);
        }
        final androidx.fragment.app.FragmentActivity activity = getActivity();

        ItemListLayout itemList = new ItemListLayout(activity, false);

        AppSettings settings = App.getSettings();
        // With no settings available, OK comes first.
        boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();

        if (cancelFirst) {
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        } else {
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            itemList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }

        itemList.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                // Maps list positions to buttons. Without the swap, OK is 0 and Cancel is 1, so
                // index 1 dismisses; with the swap the indexes are reversed.
                if (item.getIndex() == (!cancelFirst ? 1 : 0)) {
                    dismiss();
                    return true;
                } else if (item.getIndex() == (cancelFirst ? 1 : 0)) {
                    releaseSliders();

                    // This local is the proxy's own item, not the static clipboard, and
                    // normalizeFlip changes it in place before it is delivered.
                    ItemPlacement clipboard = proxy.getItem();
                    clipboard.normalizeFlip();
                    if (requestSender != null) {
                        requestSender.deliverResult(requestCode, clipboard);
                    }
                    // The anchors become shared only on OK; Cancel leaves the previous shared
                    // settings as they were.
                    proxy.commitSharedState();

                    dismiss();
                    return true;
                }
                return false;
            }
        });

        final VersionManager vm = App.getVersionManager();
        final VersionManager.Feature feature = vm.objectPropertiesDialog;
        tracker = new VersionManager.FeatureLock(feature);

        final float extent = Sizes.getHandleSize();
        float thinWidth = Sizes.getThickLineWidth();
        float thickWidth = Sizes.getBoldLineWidth();
        final float scale = Sizes.getDefaultOpacity();

        Labels.plain("X");
        // Each row starts from the proxy's current displayed value and is bounded to -10000
        // through 10000. bindItem sends the row's value back into the proxy.
        xProperty = new UnitRow(0, "X", proxy.getLeft(), -10000.0f, 10000.0f);
        xSlider = new EnumRow(activity, xProperty) {
            @Override
            public void bindItem(Parameter item) {
                // Changing X affects no other slider, so refreshing the preview is enough.
                proxy.setLeft(xProperty.getInt2());
                refreshPreview();
            }
        };
        xSlider.setGravity(Gravity.RIGHT);
        xSlider.enableWheel(100);

        Labels.plain("Y");
        yProperty = new UnitRow(1, "Y", proxy.getTop(), -10000.0f, 10000.0f);
        ySlider = new EnumRow(activity, yProperty) {
            @Override
            public void bindItem(Parameter item) {
                proxy.setTop(yProperty.getInt2());
                refreshPreview();
            }
        };
        ySlider.setGravity(Gravity.RIGHT);
        ySlider.enableWheel(100);

        Labels.plain("Width");
        widthProperty = new UnitRow(2, "Width", proxy.getItemWidthPx(), -10000.0f, 10000.0f);
        widthSlider = new EnumRow(activity, widthProperty) {
            @Override
            public void bindItem(Parameter item) {
                // A width change can also change the height or the position, so a true result
                // refreshes every view.
                boolean changed = proxy.setWidth(widthProperty.getInt2());
                if (changed) {
                    updateFromState();
                } else {
                    refreshPreview();
                }

            }
        };
        widthSlider.setGravity(Gravity.RIGHT);
        widthSlider.enableWheel(100);

        Labels.plain("Height");
        heightProperty = new UnitRow(3, "Height", proxy.getItemHeightPx(), -10000.0f, 10000.0f);
        heightSlider = new EnumRow(activity, heightProperty) {
            @Override
            public void bindItem(Parameter item) {
                boolean changed = proxy.setHeight(heightProperty.getInt2());
                if (changed) {
                    updateFromState();
                } else {
                    refreshPreview();
                }
            }
        };
        heightSlider.setGravity(Gravity.RIGHT);
        heightSlider.enableWheel(100);

        Labels.plain("Rotation");
        // The rotation row wraps and starts from the item's rotation value.
        rotationProperty = AngleRow.createWrapping(4, "Rotation", proxy.getItemRotationPx());
        rotationSlider = new AngleRow2(activity, rotationProperty) {
            @Override
            public void bindItem(Parameter item) {
                // When setRotation moved the item, left and top changed too, so every view is
                // refreshed.
                boolean changed = proxy.setRotation(rotationProperty.getInt2());
                if (changed) {
                    updateFromState();
                } else {
                    refreshPreview();
                }
            }
        };
        rotationSlider.setGravity(Gravity.RIGHT);
        rotationSlider.enableWheel(100);
        rotationSlider.setNegated(true);

        // The preview is sized to the page and placed in a view that fits it into the space it
        // gets.
        this.fitView = new ThingView(activity, ThingView.SizeMode.FitBest);
        this.preview = new AngleDial(proxy.getPageWidth(), proxy.getPageHeight());
        refreshPreview();

        fitView.setThing(preview);

        // Picking a page anchor changes only the displayed left and top, so the sliders are
        // refreshed after the proxy is updated.
        AnchorPicker pageAnchorPicker = new AnchorPicker(activity, extent, thinWidth, thickWidth, proxy.getPageAnchor()) {
            @Override
            public void onReselected() {
                dismiss();
            }

            @Override
            public void onAnchorSelected(Anchor anchor) {
                proxy.setPageAnchor(anchor);
                pageAnchorView.invalidate();
                updateFromState();
                dismiss();
            }
        };
        final AnchorPicker pageAnchorPointPicker = pageAnchorPicker;
        // Selects the current page anchor in the picker before showing it under its button.
        final ActionItem pageAction = new ActionItem(0, "Page anchor point") {
            @Override
            public void perform() {
                AnchorPicker ap = pageAnchorPicker;
                if (ap != null) {
                    ap.setSelectedAnchor(proxy.getPageAnchor());
                    pageAnchorPicker.showAnchored(pageAnchorView, Gravity.CENTER | Gravity.BOTTOM, 49);
                }
            }
        };
        // The button draws a corner marker for the current page anchor, read from the proxy each
        // time it draws.
        final Indicator pageIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCornerMarker(getExtent() * 0.9f, proxy.getPageAnchor());
            }
        };

        pageAnchorView = new ModeButton(activity, pageAction, pageIndicator, this.preview.inactiveColour());


        // Object anchor counterpart of the page picker; a new item anchor also changes the
        // displayed position.
        AnchorPicker objectAnchorPicker = new AnchorPicker(activity, extent, thinWidth, thickWidth, proxy.getItemAnchor()) {
            @Override
            public void onReselected() {
                dismiss();
            }

            @Override
            public void onAnchorSelected(Anchor anchor) {
                proxy.setItemAnchor(anchor);
                objectAnchorView.invalidate();
                updateFromState();
                dismiss();
            }
        };
        final AnchorPicker objectAnchorPointPicker = objectAnchorPicker;
        final ActionItem itemAction = new ActionItem(0, "Object anchor point") {
            @Override
            public void perform() {
                if (pageAnchorPointPicker != null) {
                    objectAnchorPointPicker.setSelectedAnchor(proxy.getItemAnchor());
                    objectAnchorPointPicker.showAnchored(objectAnchorView, Gravity.CENTER | Gravity.BOTTOM, 49);
                }
            }
        };
        final Indicator objectIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCornerMarker(getExtent() * 0.9f, proxy.getItemAnchor());
            }
        };

        objectAnchorView = new ModeButton(activity, itemAction, objectIndicator, this.preview.activeColour());

        // The picker preview colours match the buttons and the preview markers, so each anchor is
        // drawn in one colour throughout.
        pageAnchorPicker.setPreviewColor(this.preview.inactiveColour());
        objectAnchorPicker.setPreviewColor(this.preview.activeColour());


        // The toggle goes through setRotateObjectAnchors, which also locks or unlocks the preview.
        final ChoiceItem rotationChoice = new ChoiceItem(0, "Rotate object anchors") {
            @Override
            public void onSelected() {
                setRotateObjectAnchors(true);
            }

            @Override
            public void onDeselected() {
                setRotateObjectAnchors(false);
            }

        };

        Indicator rotateIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRotateHandle(getExtent() * 0.7f);
            }
        };

        rotateToggle = new ModeButton(activity, rotationChoice, rotateIndicator, Color.GREEN);

        // This toggle changes the item's own lock flag, not the caller's fixed lock.
        final ChoiceItem lockChoice = new ChoiceItem(0, "Lock aspect ratio") {
            @Override
            public void onSelected() {
                setLockAspectRatio(true);
            }

            @Override
            public void onDeselected() {
                setLockAspectRatio(false);
            }

        };
        Indicator lockIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawMagnet(getExtent() * scale);
            }
        };

        lockToggle = new ModeButton(activity, lockChoice, lockIndicator, Color.BLACK);


        // The flip toggles change only the item's flip state and the preview.
        final ChoiceItem flipHChoice = new ChoiceItem(0, "Flip content horizontally") {
            @Override
            public void onSelected() {
                setFlipHorizontal(true);
            }

            @Override
            public void onDeselected() {
                setFlipHorizontal(false);
            }

        };

        Indicator flipHIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFlipHorizontalIcon(getExtent() * scale);
            }
        };

        flipHToggle = new ModeButton(activity, flipHChoice, flipHIndicator, Color.BLACK);


        final ChoiceItem flipVChoice = new ChoiceItem(0, "Flip content vertically") {
            @Override
            public void onSelected() {
                setFlipVertical(true);
            }

            @Override
            public void onDeselected() {
                setFlipVertical(false);
            }

        };

        Indicator flipVIndicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFlipVerticalIcon(getExtent() * scale);
            }
        };

        flipVToggle = new ModeButton(activity, flipVChoice, flipVIndicator, Color.BLACK);


        // Initial toggle states come from the restored proxy.
        rotateToggle.setModeActive(proxy.isItemRotate());

        lockToggle.setModeActive(proxy.isItemLocked());
        // When the caller fixed the aspect lock, the lock toggle is disabled so it can't be
        // switched.
        lockToggle.setEnabled(!proxy.isLockAspectRatio());


        flipHToggle.setModeActive(proxy.isFlipHorizontal());
        // Both flip toggles are disabled when the caller disallowed flipping.
        flipHToggle.setEnabled(proxy.isFlippable());

        flipVToggle.setModeActive(proxy.isFlipVertical());
        flipVToggle.setEnabled(proxy.isFlippable());


        final int menuWidth = DisplayUtil.dpToPixels(200.0f);
        // The menu receives the tracker along with its width. Entry ids 0 to 5 are Reset, Copy and
        // the four paste actions; updateItemState addresses entries by these ids.
        final PopupMenu menu = new PopupMenu(activity, menuWidth, tracker);
        ActionItem action = new ActionItem(0, "Reset Anchors") {
            @Override
            public void perform() {
                resetAnchors();
            }
        };
        Indicator indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCornerMarker(getExtent() * scale, Anchor.Centre);
            }
        };
        menu.addIndicatorItem(action, indicator);

        // The first Copy creates the static clipboard; later copies overwrite the same instance.
        action = new ActionItem(1, "Copy") {
            @Override
            public void perform() {
                if (clipboard == null) {
                    clipboard = new ItemPlacement();

                    // Paste entries become usable once something has been copied
                    menu.updateItemState(2, true);
                    menu.updateItemState(3, true);
                    menu.updateItemState(4, true);
                    menu.updateItemState(5, true);
                }
                copyItemState(clipboard);
            }
        };
        indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawFrontSquare(getExtent() * scale);
            }
        };
        menu.addIndicatorItem(action, indicator);

        // The paste entries read the static clipboard, which is non-null whenever they are
        // enabled.
        action = new ActionItem(2, "Paste All") {
            @Override
            public void perform() {
                pasteAll(clipboard);
            }
        };
        indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOverlappingFramesTab(getExtent() * scale);
            }
        };
        menu.addIndicatorItem(action, indicator);

        action = new ActionItem(3, "Paste Position") {
            @Override
            public void perform() {
                pastePosition(clipboard);
            }
        };
        indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawMoveHandle(getExtent() * scale);
            }
        };
        menu.addIndicatorItem(action, indicator);

        action = new ActionItem(4, "Paste Size") {
            @Override
            public void perform() {
                pasteSize(clipboard);
            }
        };
        indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPasteSizeIcon(getExtent() * scale);
            }
        };
        menu.addIndicatorItem(action, indicator);

        action = new ActionItem(5, "Paste Rotation") {
            @Override
            public void perform() {
                pasteRotation(clipboard);
            }
        };
        indicator = new Indicator(extent, thinWidth, thickWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRotateHandle(getExtent() * scale);
            }
        };
        menu.addIndicatorItem(action, indicator);


        // A clipboard left by an earlier dialog keeps the paste entries enabled.
        if (clipboard == null) {
            menu.updateItemState(2, false);
            menu.updateItemState(3, false);
            menu.updateItemState(4, false);
            menu.updateItemState(5, false);
        }


        ScrollDialogBuilder dialog = new ScrollDialogBuilder(activity);
        Labels.plain("Object Properties");
        dialog.addLabelWithMenu("Object Properties", menu);

        boolean isLandscape = App.isWideScreen();

        // The preview starts at 40 percent of the screen width and the controls at 300 dp.
        int previewWidth = (int) (App.getScreenWidth() * 0.4f);
        int listWidth = DisplayUtil.dpToPixels(300.0f);
        DisplayUtil.dpToPixels(300.0f);

        if (isLandscape) {
            // On a wide screen only the controls width is capped at the maximum dialog width.
            if (listWidth > App.getMaxDialogWidth()) {
                listWidth = App.getMaxDialogWidth();
            }
        } else {
            // Otherwise the preview grows to 60 percent of the screen and sits beside the
            // controls, and any excess over the maximum comes out of the preview. Example: a 1000
            // px screen gives a 600 px preview; 900 px of controls plus 600 makes 1500, so with a
            // 1200 px maximum the preview shrinks to 300 and the total to 1200.
            previewWidth = (int) (previewWidth * 1.5f);
            listWidth = listWidth + previewWidth;
            if (listWidth > App.getMaxDialogWidth()) {
                int removeWidth = listWidth - App.getMaxDialogWidth();
                previewWidth = previewWidth - removeWidth;
                listWidth = listWidth - removeWidth;
            }
        }

        ColumnLayout panel;
        LinearLayout outer;
        // On a wide screen the preview and controls are stacked in one vertical panel; the
        // tracker's lock state decides whether a plain layout or a locked layout is used.
        if (isLandscape) {
            if (tracker.isLocked()) {
                panel = new ColumnLayout(activity, LinearLayout.VERTICAL);
            } else {
                panel = VersionManager.createLockedLayout(activity, tracker, LinearLayout.VERTICAL);
            }
            if (fitView != null) {
                panel.addSized(fitView, previewWidth, previewWidth);
            }
            outer = panel;
        } else {
            // Otherwise a horizontal row holds the square preview and then a vertical panel of
            // controls.
            ColumnLayout column;
            if (tracker.isLocked()) {
                column = new ColumnLayout(activity, LinearLayout.HORIZONTAL);
            } else {
                column = VersionManager.createLockedLayout(activity, tracker, LinearLayout.HORIZONTAL);
            }
            panel = new ColumnLayout(activity, LinearLayout.VERTICAL);

            if (fitView != null) {
                column.addSized(fitView, previewWidth, previewWidth);
            }
            column.addView(panel);
            outer = column;
        }

        // One row holds all six anchor and toggle buttons above the five sliders.
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.addView(pageAnchorView);
        line.addView(objectAnchorView);
        line.addView(rotateToggle);
        line.addView(lockToggle);
        line.addView(flipHToggle);
        line.addView(flipVToggle);

        panel.addRow(line);
        panel.add(xSlider.getView());
        panel.add(ySlider.getView());
        panel.add(widthSlider.getView());
        panel.add(heightSlider.getView());
        panel.add(rotationSlider.getView());

        int margin = DisplayUtil.dpToPixels(6.0f);
        outer.setPadding(margin, margin, margin, margin);

        LinearLayout.LayoutParams layout;
        // The content takes the computed width, aligned right with weight 1, above a divider and
        // the OK/Cancel list.
        layout = new LinearLayout.LayoutParams(listWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.RIGHT;
        layout.weight = 1.0f;

        dialog.addViewWithParams(outer, layout);
        dialog.addDivider();
        dialog.addFullWidth(itemList);
        return dialog.createDialog(false);
    }

    /**
     * The request data is written only when there is a sender; the proxy state is always saved so
     * that createDialog can restore the edits.
     */
    @Override
    protected void onSaveDialogState(Bundle outState) {
        super.onSaveDialogState(outState);
        if (requestSender != null) {
            requestSender.putRequestCode("Request", requestCode, outState);
        }
        proxy.saveState("ItemStateProxy", outState);
    }
}
