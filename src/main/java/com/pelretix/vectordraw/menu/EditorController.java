/*
 * Runs the drawing editor. The constructor loads the grid and stamper from preferences, builds the
 * tools, panels and tool bars, and registers with the DrawingView last. Every change follows one
 * path: take the view's draw lock, build an Action for the current selection, stamp it with the
 * page index and give it to the CommandHistory, then, with the lock released, call notifyModified
 * and updateSelection so the handles and bars follow. Canvas touches go to the active tool; with
 * the selection tool, a handle press opens a SelectionTransform as the history's active action,
 * which is committed or cancelled on release.
 */
package com.pelretix.vectordraw.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.HoverType;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.anchor.Placement;
import com.pelretix.vectordraw.anchor.Point;
import com.pelretix.vectordraw.anchor.Size;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.ActiveLayerAction;
import com.pelretix.vectordraw.command2.AddShapeCommand;
import com.pelretix.vectordraw.command2.CommandHistory;
import com.pelretix.vectordraw.command2.CompositeAction;
import com.pelretix.vectordraw.command2.DelegateAction;
import com.pelretix.vectordraw.command2.DuplicateShapeAction;
import com.pelretix.vectordraw.command2.EditorEffectCommand;
import com.pelretix.vectordraw.command2.EffectAction;
import com.pelretix.vectordraw.command2.EffectCommand;
import com.pelretix.vectordraw.command2.FlipPageCommand;
import com.pelretix.vectordraw.command2.GroupAction;
import com.pelretix.vectordraw.command2.GroupShapesAction;
import com.pelretix.vectordraw.command2.ImportCommand;
import com.pelretix.vectordraw.command2.ImportLayersAction;
import com.pelretix.vectordraw.command2.InsertElementCommand;
import com.pelretix.vectordraw.command2.LayerSwitchAction;
import com.pelretix.vectordraw.command2.ListEntryAction;
import com.pelretix.vectordraw.command2.LockAction;
import com.pelretix.vectordraw.command2.LockAction2;
import com.pelretix.vectordraw.command2.PageSizeCommand;
import com.pelretix.vectordraw.command2.PropertyCommand;
import com.pelretix.vectordraw.command2.RemoveElementCommand;
import com.pelretix.vectordraw.command2.ReplaceStyleAction;
import com.pelretix.vectordraw.command2.SelectionTransform;
import com.pelretix.vectordraw.command2.SwapStyleAction;
import com.pelretix.vectordraw.command2.ToggleAction;
import com.pelretix.vectordraw.command2.ToggleCommand;
import com.pelretix.vectordraw.command2.UnlockAllAction;
import com.pelretix.vectordraw.command2.ViewShapeCommand;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.dialog.FillStyleDialog;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.DoubleSize;
import com.pelretix.vectordraw.drawing.DrawingView;
import com.pelretix.vectordraw.drawing.ExportSettings;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.history.ChangeHistory;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.history.SelectionChange;
import com.pelretix.vectordraw.icon.ExportOptions;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.layer.LayerPanel;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.selection.HandleSet;
import com.pelretix.vectordraw.selection.TransformHandles;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.Resolution;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.ReadWriteLatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The editor's centre. It holds the open drawing and its page, the drawing view, the undo history
 * and the selection; it creates the tools, bars, panels and menus, routes the canvas touches to the
 * active tool, opens the dialogs and applies what they return.
 */
public class EditorController implements DrawingView.TouchListener, DrawingView.DrawCallback {

    /** Which objects a selection may take, by their lock state. */
    public enum LockMode {
        Any, Locked, UnLocked;

        /**
         * Used by hitTest to filter the objects a tap may pick; Any accepts every node.
         */
        public boolean allows(DrawableNode node) {
            switch (this) {
                case Locked:
                    return node.isLocked();
                case UnLocked:
                    return !node.isLocked();
                default:
                    return true;
            }
        }
    }

    /** Registered by actions that change the layers while they are applied; the list keeps duplicates. */
    public static class Observer {
    }

    /** Editor state kept across a configuration change. */
    public static class Snapshot {
        final Document document;
        final CommandHistory history;
        final ChangeHistory selection;
        final int pageIndex, layerIndex;
        final boolean recovered;
        final LockMode lockMode;
        final Object selectState, shapeState, selectionState, pathState;

        /**
         * Keeps references to the live document and histories rather than copies, plus whatever
         * each tool's saveState returns; the restoring constructor hands all of them to a new
         * controller.
         */
        Snapshot(EditorController c) {
            document = c.document;
            history = c.history;
            selection = c.selection;
            pageIndex = c.pageIndex;
            layerIndex = c.layerIndex;
            recovered = c.recovered;
            lockMode = c.lockMode;
            selectState = c.textTool.saveState();
            shapeState = c.shapeTool.saveState();
            selectionState = c.selectionTool.saveState();
            pathState = c.drawMode.saveState();
        }
    }

    /** Colour of the alignment guides. */
    public static int guideColor = Color.argb(160, 255, 0, 255);

    private final ActivityDrawingEditor activity;
    /** The drawing view; its draw lock guards every change of the page. */
    public final DrawingView lockManager;
    /**
     * Monitor for saving: importFile takes it before the draw lock, and any other code that holds
     * both has to take them in the same order to avoid a deadlock.
     */
    private final Object saveLock = new Object();
    /** Held while a tool drags out a new item, so the view does not pan meanwhile. */
    public final ReadWriteLatch touchLock = new ReadWriteLatch();
    /**
     * Filled and emptied by addObserver and removeObserver; an observer added twice needs two
     * removals.
     */
    private final ArrayList<Observer> observers = new ArrayList<>();

    private Document document = null;
    /**
     * Index into the document's pages; getPage returns null while no document is open.
     */
    private int pageIndex = 0;
    /**
     * Active layer, where new items go; it is set to -1 just before setLayerIndex whenever the
     * panel row must be selected again.
     */
    private int layerIndex = 0;
    private CommandHistory history = new CommandHistory();
    private ChangeHistory selection = new ChangeHistory(this);
    /**
     * Set by markRecovered and cleared by a successful save; it makes hasUnsavedChanges true even
     * when the history is clean.
     */
    private boolean recovered = false;
    /**
     * UnLocked is the starting mode, so taps skip locked objects until setLockMode changes it.
     */
    private LockMode lockMode = LockMode.UnLocked;
    /**
     * Read by onRelease: true sends taps straight to hitTest, while false asks
     * selectionTool.pickShape first.
     */
    private boolean singleSelection = true;

    /**
     * Both are final: dialog results are copied into these objects rather than replacing them, so
     * every holder keeps seeing the same settings.
     */
    private final GridSettings grid = new GridSettings();
    private final Stamper stamper = new Stamper();

    // tools
    private final SelectionTool selectionTool;
    private final SelectTool textTool;
    private final ShapeTool shapeTool;
    /** The path tool. */
    public final DrawModePath drawMode;
    /**
     * Never null: it starts as the selection tool, and deactivateTool returns to it.
     */
    private Tool activeTool;

    // panels
    public final HandleSet touchHandler;
    public final LayerPanel layerPanel;
    /** The selection menu and the quick edit bar. */
    public final FocusPanel styleBar;
    /** The bars of a focused path point or edge. */
    public final PathFocus focusPanel;
    /** Keeps the aspect ratio of items dragged out by the text and shape tools. */
    public final AspectRatioController drawerDock;

    // bars the activity lays out
    public final ToolBar mainToolbar;
    /** The main tool bar under the name FocusPanel reads. */
    public final ToolBar toolBar;
    public final ToolBarPanel bottomBar, secondaryBar, footer, toolbarHolder, zoomBar, zoomWindow;
    /** The bar of a focused path point or edge, above the footer. */
    public final ToolBarPanel toolbarState;
    /** The selection tool's bar, at the top. */
    public final ToolBarPanel topBar;
    public final BarMetrics metrics = new BarMetrics();
    public final View gridButton;
    public final ModeButton modeButton;
    private final ModeButton zoomSlider;
    private final ToolBar zoomToolbar, sideToolbar;

    // menu entries
    public final MenuItem duplicateItem, deleteItem, propertiesItem, lockItem, groupItem;
    public final MenuItem thinStrokeItem, thickStrokeItem;
    private final ChoiceItem rotateItem, fromCentreItem;
    private final ChoiceGroup toolGroup = new ChoiceGroup(true);
    private final PopupMenu drawingMenu;
    /** Context of the popup menus. */
    public final AppActivity popupParent;
    /** Shows the advanced selection menu over the main tool bar. */
    public final PopupHost popupHost = new PopupHost();

    // touch state
    private SelectionTransform transform = null;
    /** Set once the handle drag has changed the item. */
    private boolean transformed = false;
    /**
     * pointerDown follows only the primary pointer (pid 0); multiTouch is set when any other
     * pointer goes down and cleared at the next primary press.
     */
    private boolean pointerDown = false, multiTouch = false;
    /**
     * Drawing coordinates of the primary pointer, updated on press and move, where onDrawn draws
     * the handle image.
     */
    private float touchX, touchY;

    /** Shows the popup menus of the main tool bar. */
    public class PopupHost {
        /** False redraws the main tool bar. */
        public void setRefreshed(boolean refreshed) {
            // A true argument does nothing.
            if (!refreshed) mainToolbar.refresh();
        }

        public void showMenu(PopupMenu menu) {
            // Opens the menu above the main tool bar, anchored at the advanced selection entry.
            mainToolbar.drawSelectionTop(menu, styleBar.selectionMenu.advancedItem);
        }
    }

    /** Where the tool bar holder sits: below the top bar, overlapping its border. */
    public class BarMetrics {
        public int getHeight() {
            // Reads the view's current height, which is 0 until the top bar has been laid out.
            return topBar.getView().getHeight();
        }

        public float getOffset() {
            // The offset is the thick line width, the border that the holder overlaps.
            return Sizes.getThickLineWidth();
        }
    }

    public EditorController(ActivityDrawingEditor activity, DrawingView view) {
        this.activity = activity;
        this.lockManager = view;
        this.popupParent = activity;
        // Every item and menu entry below calls palette.next() once, in creation order;
        // AlignContext describes this palette as the id source.
        ColorPalette palette = new ColorPalette();
        // The main tool bar's twelve entries fit across the screen, also on a phone held upright.
        final float itemSize = Sizes.clampToScreenWidth(Sizes.getHandleSize(), 12);
        final float thick = Sizes.getThickLineWidth();
        final float bold = Sizes.getBoldLineWidth();
        // Passed to every tool and to icon, where it multiplies each glyph's extent.
        final float scale = Sizes.getDefaultOpacity();

        // Grid and stamper settings are loaded from their preferences before any tool or panel
        // that receives this controller is built.
        grid.setPreferencesName("EditorGrid");
        grid.loadPreferences();
        stamper.setPreferencesName("EditorStamper");
        stamper.loadPreferences();

        touchHandler = new HandleSet(this);
        bottomBar = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        secondaryBar = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        footer = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        toolbarHolder = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        toolbarState = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        zoomBar = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        zoomWindow = new ToolBarPanel(activity, ThingView.SizeMode.WrapThing);
        mainToolbar = new ToolBar(0, ToolBar.Orientation.LeftRight, App.separatorColor);
        mainToolbar.setCornerRounding(false, true, false, true);
        // Two names for the same ToolBar object.
        toolBar = mainToolbar;

        duplicateItem = new ActionItem(palette.next(), "Duplicate") {
            @Override
            public void perform() {
                duplicateSelection();
            }
        };
        deleteItem = new ActionItem(palette.next(), "Delete") {
            @Override
            public void perform() {
                deleteSelection();
            }
        };
        propertiesItem = new ActionItem(palette.next(), "Object Properties") {
            @Override
            public void perform() {
                showObjectProperties();
            }
        };
        lockItem = new ActionItem(palette.next(), "Lock / Unlock") {
            @Override
            public void perform() {
                // Locking is a premium feature: without it the premium screen opens instead.
                if (App.getVersionManager().lockingAndGrouping.isAvailable()) {
                    toggleLock();
                } else {
                    AppFeatureActivity.launchForFeature(activity.getActivityRequest(),
                            App.getVersionManager().lockingAndGrouping.getId());
                }
            }
        };
        // selectionTool is read when the entry is tapped, not now, so it can be assigned later in
        // this constructor.
        groupItem = new ActionItem(palette.next(), "Group / Ungroup") {
            @Override
            public void perform() {
                selectionTool.groupAction.perform();
            }
        };
        thinStrokeItem = new ActionItem(palette.next(), "Thinner Stroke") {
            @Override
            public void perform() {
                scaleStroke(0.5f);
            }
        };
        thickStrokeItem = new ActionItem(palette.next(), "Thicker Stroke") {
            @Override
            public void perform() {
                scaleStroke(2f);
            }
        };
        rotateItem = new ChoiceItem(palette.next(), "Handles Rotate") {
            @Override
            public void onSelected() {
                // Toggling only redraws; updateTransform reads the choice on each handle drag to
                // rotate instead of resize.
                invalidate();
            }

            @Override
            public void onDeselected() {
                invalidate();
            }
        };
        fromCentreItem = new ChoiceItem(palette.next(), "Draw from Centre") {
            // Nothing to do on toggle: isFromCentre reads the choice whenever a handle resize
            // needs it.
            @Override
            public void onSelected() {
            }

            @Override
            public void onDeselected() {
            }
        };

        layerPanel = new LayerPanel(activity, this);
        // The panel receives lockMode as it is at this point, UnLocked.
        styleBar = new FocusPanel(activity, this, palette, itemSize, thick, bold, scale, lockMode);
        focusPanel = new PathFocus(activity, this, palette, itemSize, thick, bold, scale);
        drawerDock = new AspectRatioController(activity, this, mainToolbar, palette, itemSize, thick, bold, scale);
        selectionTool = new SelectionTool(palette, activity, this, itemSize, thick, bold, scale);
        // The selection tool becomes active as soon as it exists, before the other tools are
        // built.
        activeTool = selectionTool;
        textTool = new SelectTool(palette, activity, this, itemSize, thick, bold, scale);
        shapeTool = new ShapeTool(palette, activity, this, itemSize, thick, bold, scale);
        drawMode = new DrawModePath(palette, activity, this, itemSize, thick, bold, scale);
        topBar = selectionTool.wrapControl;
        // Puts the entries of the text, shape and path tools into one ChoiceGroup.
        toolGroup.addItem(textTool.textTool);
        toolGroup.addItem(shapeTool.shapeToolMode);
        toolGroup.addItem(drawMode.pathToolAction);

        // The PopupMenu receives 250 dp converted to pixels for the current screen density.
        drawingMenu = new PopupMenu(activity, DisplayUtil.dpToPixels(250f));
        drawingMenu.addTextItem("Drawing");
        drawingMenu.addIndicatorItem(menuAction(palette, "Page Size", new Runnable() {
            @Override
            public void run() {
                activity.showResizeDialog(getPage().getPageSize());
            }
        }), icon(itemSize, thick, bold, scale, 0));
        drawingMenu.addIndicatorItem(menuAction(palette, "Page Background", new Runnable() {
            @Override
            public void run() {
                activity.showDrawingMenu();
            }
        }), icon(itemSize, thick, bold, scale, 1));
        drawingMenu.addIndicatorItem(menuAction(palette, "Flip Horizontally", new Runnable() {
            @Override
            public void run() {
                // Both flips go through flip, which works on the selection or, with nothing
                // selected, on the whole active layer.
                flip(FlipPageCommand.FlipAxis.FlipOnPageX);
            }
        }), icon(itemSize, thick, bold, scale, 2));
        drawingMenu.addIndicatorItem(menuAction(palette, "Flip Vertically", new Runnable() {
            @Override
            public void run() {
                flip(FlipPageCommand.FlipAxis.FlipOnPageY);
            }
        }), icon(itemSize, thick, bold, scale, 3));
        drawingMenu.addIndicatorItem(menuAction(palette, "Convert To Editable Path", new Runnable() {
            @Override
            public void run() {
                convertToEditablePath();
            }
        }), icon(itemSize, thick, bold, scale, 4));
        // Spacers split the menu into the drawing, tool and file sections.
        drawingMenu.addSpacer(6);
        drawingMenu.addIndicatorItem(menuAction(palette, "Grid", new Runnable() {
            @Override
            public void run() {
                activity.showGridDialog(grid);
            }
        }), icon(itemSize, thick, bold, scale, 5));
        drawingMenu.addIndicatorItem(menuAction(palette, "Stamp", new Runnable() {
            @Override
            public void run() {
                activity.showImageDialog(stamper);
            }
        }), icon(itemSize, thick, bold, scale, 6));
        drawingMenu.addIndicatorItem(fromCentreItem, icon(itemSize, thick, bold, scale, 7));
        drawingMenu.addIndicatorItem(menuAction(palette, "Display Options", new Runnable() {
            @Override
            public void run() {
                activity.showDisplayOptions();
            }
        }), icon(itemSize, thick, bold, scale, 8));
        drawingMenu.addSpacer(6);
        drawingMenu.addIndicatorItem(menuAction(palette, "Save As", new Runnable() {
            @Override
            public void run() {
                // Offers the drawing's current name, or null for a drawing that has none.
                activity.chooseFile(getFileName());
            }
        }), icon(itemSize, thick, bold, scale, 9));
        drawingMenu.addIndicatorItem(menuAction(palette, "Import Layers", new Runnable() {
            @Override
            public void run() {
                activity.chooseImport(null);
            }
        }), icon(itemSize, thick, bold, scale, 10));
        drawingMenu.addIndicatorItem(menuAction(palette, "Share Image", new Runnable() {
            @Override
            public void run() {
                PageSize size = getPage().getPageSize();
                activity.showImageOptions(new com.pelretix.vectordraw.drawing.ExportOptions(),
                        size.getWidthPdu(), size.getHeightPdu());
            }
        }), icon(itemSize, thick, bold, scale, 11));
        drawingMenu.addIndicatorItem(menuAction(palette, "Export Image", new Runnable() {
            @Override
            public void run() {
                // 54: the page as a PNG at 72 ppi, written to the export folder.
                ExportSettings export = new ExportSettings();
                // 72 ppi together with the page's width and height sets the image size; the
                // settings are then handed to activity.receiveResult as if a dialog had returned
                // code 54.
                export.setAutoSize(new Resolution(Resolution.ResolutionUnit.PPI, 72f),
                        getPage().getWidth(), getPage().getHeight());
                activity.receiveResult(54, export);
            }
        }), icon(itemSize, thick, bold, scale, 13));
        drawingMenu.addIndicatorItem(menuAction(palette, "Export SVG", new Runnable() {
            @Override
            public void run() {
                ExportOptions options = new ExportOptions();
                String name = getFileName();
                // Without a file name, the options keep their own default name.
                if (name != null) options.setFilename(name);
                activity.exportSvgToFile(options);
            }
        }), icon(itemSize, thick, bold, scale, 12));
        drawingMenu.addIndicatorItem(menuAction(palette, "Replace Picture", new Runnable() {
            @Override
            public void run() {
                activity.pickPicture();
            }
        }), icon(itemSize, thick, bold, scale, 13));
        // Opens the drawing menu above the main tool bar, anchored at this entry.
        ActionItem menuItem = new ActionItem(palette.next(), "Menu") {
            @Override
            public void perform() {
                mainToolbar.drawSelectionTop(drawingMenu, this);
            }
        };

        ActionItem undoItem = menuAction(palette, "Undo", new Runnable() {
            @Override
            public void run() {
                undo();
            }
        });
        ActionItem redoItem = menuAction(palette, "Redo", new Runnable() {
            @Override
            public void run() {
                redo();
            }
        });

        // Twelve entries (menu, the three tools, aspect, quick edit, advanced selection,
        // duplicate, delete, group, lock and properties), the count that itemSize was fitted to.
        mainToolbar.addAction(menuItem, icon(itemSize, thick, bold, scale, 14));
        mainToolbar.addAction(textTool.textTool, textTool.textFillOption);
        mainToolbar.addAction(shapeTool.shapeToolMode, shapeTool.shapeOutlineView);
        mainToolbar.addAction(drawMode.pathToolAction, drawMode.toolbarIndicator);
        mainToolbar.addAction(drawerDock.aspectMenuItem, drawerDock.sizeDrawer);
        mainToolbar.addAction(styleBar.toolbarMenu.quickEditItem, styleBar.toolbarMenu.quickEditIcon);
        mainToolbar.addAction(styleBar.selectionMenu.advancedItem, styleBar.selectionMenu.selectionIcon);
        mainToolbar.addAction(duplicateItem, styleBar.squareIcon);
        mainToolbar.addAction(deleteItem, styleBar.boxStackIcon);
        mainToolbar.addAction(groupItem, styleBar.blockIcon);
        mainToolbar.addAction(lockItem, styleBar.keyIcon);
        mainToolbar.addAction(propertiesItem, styleBar.sprocketIcon);
        bottomBar.attachToolBar(mainToolbar);

        // A vertical bar from the bottom up, holding undo, redo, layers and zoom to fit.
        sideToolbar = new ToolBar(0, ToolBar.Orientation.BottomTop, App.separatorColor);
        sideToolbar.addAction(undoItem, icon(itemSize, thick, bold, scale, 17));
        sideToolbar.addAction(redoItem, icon(itemSize, thick, bold, scale, 18));
        sideToolbar.addAction(menuAction(palette, "Layers", new Runnable() {
            @Override
            public void run() {
                layerPanel.togglePanel();
                // After the toggle, the activity brings the layer panel to the front.
                activity.raiseLayerPanel();
            }
        }), icon(itemSize, thick, bold, scale, 19));
        sideToolbar.addAction(menuAction(palette, "Zoom to Fit", new Runnable() {
            @Override
            public void run() {
                lockManager.zoomToFit();
            }
        }), icon(itemSize, thick, bold, scale, 20));
        zoomBar.attachToolBar(sideToolbar);

        zoomToolbar = new ToolBar(0, ToolBar.Orientation.BottomTop, App.separatorColor);
        zoomToolbar.addAction(new DragAction(palette.next(), "Drag to Zoom") {
            private float total = 0;

            @Override
            public void setAnchor(float x, float y) {
                super.setAnchor(x, y);
                // A new drag resets the running total and saves the current zoom before any
                // change.
                total = 0;
                lockManager.saveZoom();
            }

            @Override
            public void applyDrag(float x, float y) {
                // Dragging up by the bar's length doubles the zoom, dragging down halves it.
                total -= y;
                // With itemSize 40, a total of 160 gives 2^(160/160) = 2 and a total of -160 gives
                // 0.5; the factor is recomputed from the running total on every move.
                lockManager.zoomRelative((float) Math.pow(2, total / (4 * itemSize)));
            }
        }, icon(itemSize, thick, bold, scale, 21));
        zoomWindow.attachToolBar(zoomToolbar);
        // zoomSlider wraps rotateItem, the choice that updateTransform reads to decide between
        // rotating and resizing.
        zoomSlider = new ModeButton(activity, rotateItem, icon(itemSize, thick, bold, scale, 22));

        // Opens the same grid dialog as the menu entry and draws the same glyph 5.
        gridButton = new ModeButton(activity, menuAction(palette, "Grid Settings", new Runnable() {
            @Override
            public void run() {
                activity.showGridDialog(grid);
            }
        }), icon(itemSize, thick, bold, scale, 5));
        modeButton = new ModeButton(activity, menuAction(palette, "Deselect", new Runnable() {
            @Override
            public void run() {
                // Records the deselection as an action in the history instead of resetting it
                // directly.
                clearSelection(true);
            }
        }), icon(itemSize, thick, bold, scale, 23));

        // The quick edit bar starts enabled because the selection tool is active; activateTool and
        // deactivateTool switch it off and on.
        styleBar.toolbarMenu.setEnabled(true);
        // Registered last, once every field is set, since the view calls back into those fields on
        // touch and draw.
        view.setTouchListener(this);
        view.setDrawingCallback(this);
    }

    public EditorController(ActivityDrawingEditor activity, DrawingView view, Snapshot snapshot) {
        // Builds everything fresh, then replaces the new, empty histories with the retained ones.
        this(activity, view);
        history = snapshot.history;
        selection = snapshot.selection;
        // The retained ChangeHistory was created for the previous controller, so it is pointed at
        // this one.
        selection.setListener(this);
        history.updateView(this);
        recovered = snapshot.recovered;
        setLockMode(snapshot.lockMode);
        textTool.restoreState(snapshot.selectState);
        shapeTool.restoreState(snapshot.shapeState);
        selectionTool.restoreState(snapshot.selectionState);
        drawMode.restoreState(snapshot.pathState);
        // setDocument resets layerIndex to 0, so the retained layer index is applied after it.
        setDocument(snapshot.document, snapshot.pageIndex);
        setLayerIndex(snapshot.layerIndex);
    }

    private ActionItem menuAction(ColorPalette palette, String caption, final Runnable job) {
        // Wraps a Runnable as a menu entry that takes the palette's next value.
        return new ActionItem(palette.next(), caption) {
            @Override
            public void perform() {
                job.run();
            }
        };
    }

    /** The icon of a main menu entry, one of the drawer's glyphs. */
    private static Indicator icon(float start, float thickness, float end, final float scale, final int glyph) {
        // Indicator gets itemSize, thick and bold from the callers; the glyph number chooses what
        // ShapeDrawer draws, at the extent times scale.
        return new Indicator(start, thickness, end) {
            @Override
            public void draw(ShapeDrawer d) {
                float size = getExtent() * scale;
                switch (glyph) {
                    case 0: d.drawPageOutline(size); break;
                    case 1: d.drawCheckerboard(size); break;
                    case 2: d.drawSwapArrows(size); break;
                    case 3: d.drawRotatedSwapArrows(size); break;
                    case 4: d.drawPathNodes(size); break;
                    case 5: d.drawGrid(size); break;
                    case 6: d.drawStar(size); break;
                    case 7: d.drawCrossMarker(size); break;
                    case 8: d.drawSettingsIcon(size); break;
                    case 9: d.drawDocument(size); break;
                    case 10: d.drawFolderAdd(size); break;
                    case 11: d.drawEnvelope(size); break;
                    case 12: d.drawBookmark(size); break;
                    case 13: d.drawPicture(size); break;
                    case 14: d.drawDots(size); break;
                    case 17: d.drawReturnArrowLeft(size); break;
                    case 18: d.drawReturnArrowRight(size); break;
                    case 19: d.drawBackSquares(size); break;
                    case 20: d.drawZoomFit(size); break;
                    case 21: d.drawLens(size); break;
                    case 22: d.drawRotateHandle(size); break;
                    // 15, 16, 23 and any other number draw the pointer; the Deselect button passes
                    // 23.
                    default: d.drawPointer(size); break;
                }
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------

    /** Opens a drawing restored by the background save. */
    public void loadDrawing(Document drawing) {
        // Like the other openers, it starts at page 0.
        setDocument(drawing, 0);
    }

    /** Opens a loaded drawing file. */
    public void loadDocument(DrawingDocument doc) {
        Document drawing = doc.getDrawing();
        // Links the drawing back to its file so a later save finds it through document.getFile().
        drawing.setFile(doc);
        setDocument(drawing, 0);
    }

    /** Starts a blank drawing: one page of the given size with one layer. */
    public void newDocument(PageSize size) {
        Document drawing = new Document();
        drawing.addPage(new Page(size));
        setDocument(drawing, 0);
    }

    private void setDocument(Document drawing, int page) {
        // The switch happens under the draw lock so the view never draws a page from one document
        // with the state of another.
        synchronized (getDrawingLock()) {
            document = drawing;
            pageIndex = page;
            // The first layer becomes active; the selection history itself is kept, not reset.
            layerIndex = 0;
            Page p = getPage();
            lockManager.setDrawing(p);
            fitGridToPage();
            layerPanel.setLayers(p != null ? p.getItems() : new ArrayList<Layer>());
            // Without a page the panel gets an empty list, and only a page with at least one layer
            // has a row to select.
            if (p != null && p.getItemCount() > 0) layerPanel.selectLayer(0);
        }
        // Outside the lock, the active tool is told the current selection and onHistoryChanged
        // refreshes the layer panel, handles and bars.
        activeTool.onDown(selection.getCurrent());
        onHistoryChanged();
    }

    /** Marks a drawing that came from the restore copy, so it counts as unsaved. */
    public void markRecovered() {
        recovered = true;
    }

    /** Ends an open drag and stores the tool settings. */
    public void pause() {
        synchronized (getDrawingLock()) {
            // A handle drag that is still open is dropped from the history, so nothing is left
            // pending while paused.
            if (transform != null) {
                history.cancelActive();
                transform = null;
            }
        }
        // Preferences are written after the draw lock has been released.
        grid.savePreferences();
        stamper.savePreferences();
        drawMode.savePreferences();
        layerPanel.savePanelHeight();
    }

    public void resume() {
        styleBar.selectionMenu.resize();
        invalidate();
    }

    /** Memory runs low: the pages build their cached paints again, pictures included. */
    public void trimMemory(int level) {
        // The level is not looked at: any call refreshes all pages.
        if (document != null) document.updatePages();
    }

    public boolean hasUnsavedChanges() {
        // True when the drawing came from a restore copy or the history reports unsaved steps.
        return recovered || history.isDirty();
    }

    /** True while a drag or an uncommitted action is in progress. */
    public boolean isBusy() {
        // Read without the draw lock, so the answer can change right after it is returned.
        return transform != null || history.getActive() != null || touchLock.isLocked();
    }

    /** Held by the background save before the draw lock. */
    public Object getSaveLock() {
        return saveLock;
    }

    public Object getRetainedState() {
        // Each call builds a new Snapshot from the current state, including the tools' saved
        // states.
        return new Snapshot(this);
    }

    public Document getDocument() {
        return document;
    }

    /** The open page. */
    public Page getPage() {
        // Null while no document is open.
        return document != null ? document.getPage(pageIndex) : null;
    }

    /** The registry of the drawing's pictures, for the fill and picture dialogs. */
    public ObjectRegistry getDrawingContext() {
        return document != null ? document.getSettings() : null;
    }

    /** The size of the selection's box, or null; the style dialogs preview it. */
    public DoubleSize getDialogCallback(boolean padded) {
        DrawableNode node = getSelectedNode();
        if (node == null) return null;
        // Width and height come from the node's bounds, e.g. minX 10 and maxX 60 give a width of
        // 50; padded also passes the stroke width to DoubleSize.scaled.
        DoubleSize size = new DoubleSize(node.getMaxX() - node.getMinX(), node.getMaxY() - node.getMinY());
        return padded ? DoubleSize.scaled(size, node.getStrokeWidth()) : size;
    }

    private String getFileName() {
        return document != null ? document.getFileName() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Histories and layers
    // ---------------------------------------------------------------------------------------------

    /** The undo history. */
    public CommandHistory getHistory() {
        return history;
    }

    /** The selection. */
    public ChangeHistory getSelectionState() {
        return selection;
    }

    /** The page index that each action is stamped with. */
    public int getCurrentIndex() {
        return pageIndex;
    }

    public Object getDrawingLock() {
        // The same object the view draws under, so holding it keeps the view from drawing at the
        // same time.
        return lockManager.getLockDraw();
    }

    /** The page style, that is the background fill, of a page. */
    public Fill getShapeAt(int index) {
        Page page = document != null ? document.getPage(index) : null;
        // Any page by index, not only the open one; null when the document or the page is missing.
        return page != null ? page.getStyle() : null;
    }

    private Layer getLayer() {
        Page page = getPage();
        return page != null ? page.getItem(layerIndex) : null;
    }

    /** The shapes of the active layer, where new items go. */
    public ShapeGroup getActiveLayer() {
        Layer layer = getLayer();
        return layer != null ? layer.getShapes() : null;
    }

    public boolean hasActiveLayer() {
        return getLayer() != null;
    }

    /** Makes the layer that the given state affects the active one. */
    public void setActiveLayer(HistoryState state) {
        Page page = getPage();
        if (page == null || state == null) return;
        for (int i = 0; i < page.getItemCount(); i++) {
            if (state.affects(page.getItem(i))) {
                setLayerIndex(i);
                return;
            }
        }
    }

    private void setLayerIndex(int index) {
        Page page = getPage();
        // Out-of-range indexes are ignored. The panel is told only when the index changes, which
        // is why callers set layerIndex to -1 first when the panel row must be selected again.
        if (page == null || index < 0 || index >= page.getItemCount()) return;
        if (index != layerIndex) {
            layerIndex = index;
            layerPanel.selectLayer(index);
        }
    }

    private int indexOf(Layer layer) {
        Page page = getPage();
        return page != null ? page.indexOfItem(layer) : -1;
    }

    private void record(Action action) {
        // Every action is stamped with the open page before it reaches the history; callers hold
        // the draw lock and call notifyModified and updateSelection after releasing it.
        action.setIndex(pageIndex);
        history.executeAndRecord(action);
    }

    public boolean undo() {
        synchronized (getDrawingLock()) {
            // The history step runs under the draw lock; the views are refreshed after the lock is
            // released, and only when a step was taken.
            if (!history.undo()) return false;
        }
        afterChange();
        return true;
    }

    public boolean redo() {
        synchronized (getDrawingLock()) {
            if (!history.redo()) return false;
        }
        afterChange();
        return true;
    }

    /** Page alignment of the grid follows the page. */
    private void fitGridToPage() {
        Page page = getPage();
        // Called again after undo, redo and resizes, because a change of page size must move the
        // grid's bounds too.
        if (page != null) grid.setBounds(new Placement(new Point(0f, 0f), new Size(page.getWidth(), page.getHeight())));
    }

    private void afterChange() {
        fitGridToPage();
        Page page = getPage();
        // The layer list is rebuilt because an undone or redone step may have added, removed or
        // moved layers.
        if (page != null) layerPanel.setLayers(page.getItems());
        // The active layer is clamped to the last one, e.g. 4 becomes 2 on a page of three layers;
        // a page without layers yields -1, and then no row is selected.
        if (page != null && layerIndex >= page.getItemCount()) layerIndex = page.getItemCount() - 1;
        if (layerIndex >= 0) layerPanel.selectLayer(layerIndex);
        // Without a page, the view gets 0 by 0.
        lockManager.hoverAt(page != null ? page.getWidth() : 0, page != null ? page.getHeight() : 0);
        updateSelection();
        invalidate();
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        // ArrayList.remove drops only the first occurrence.
        observers.remove(observer);
    }

    /** Layers were added or moved: the layer panel shows the page again. */
    public void notifyLayerChanged(Layer layer) {
        Page page = getPage();
        if (page == null) return;
        layerPanel.setLayers(page.getItems());
        int index = indexOf(layer);
        if (index >= 0) {
            // -1 makes setLayerIndex treat the index as new, so the panel row is selected even
            // when the index is unchanged.
            layerIndex = -1;
            setLayerIndex(index);
        }
        invalidate();
    }

    // ---------------------------------------------------------------------------------------------
    // Canvas
    // ---------------------------------------------------------------------------------------------

    public void invalidate() {
        lockManager.invalidate();
    }

    /** The drawing was changed. */
    public void notifyModified() {
        // Marks the history as changed, which makes hasUnsavedChanges true until a save clears it.
        history.markChanged(true);
        invalidate();
    }

    /** Converts a length on the screen to one in the drawing. */
    public float toDrawingScale(float pixels) {
        // Depends on the current zoom, so callers convert again each time rather than keeping the
        // result.
        return lockManager.getCanvasTransformation().toWorldLength(pixels);
    }

    public void setPanMode(boolean pan) {
        lockManager.setTouchPan(pan);
    }

    public boolean isMultiTouch() {
        return multiTouch;
    }

    /** The page was resized to this size. */
    public void setViewSize(float width, float height) {
        lockManager.hoverAt(width, height);
        fitGridToPage();
        invalidate();
    }

    /** Stores the camera's offset from an anchor point of the page. */
    public void captureOffset(float x, float y, float[] offset) {
        Viewport viewport = lockManager.getCanvasTransformation();
        // captureOffset and applyOffset form a pair: with pan (120, 80) and anchor (100, 50) the
        // offset is (20, 30), and applying it to an anchor moved to (200, 50) puts the camera at
        // (220, 80).
        offset[0] = viewport.getPanX() - x;
        offset[1] = viewport.getPanY() - y;
    }

    /** Puts the camera back at the stored offset from the anchor point. */
    public void applyOffset(float x, float y, float[] offset) {
        lockManager.setLocalCameraPosition(new float[]{x + offset[0], y + offset[1]});
    }

    public GridSettings getGrid() {
        return grid;
    }

    public Stamper getStamper() {
        return stamper;
    }

    /** Items smaller than this, in drawing units, are not kept after a drag. */
    public float getMinItemSize() {
        // The touch slop in screen pixels, turned into drawing units at the current zoom.
        return toDrawingScale(DisplayUtil.getTouchSlop());
    }

    /** True when stamping replaces dragging out; shown as a badge on the tool icons. */
    public boolean getDrawStyle() {
        // Reads the stamper; applyStamper refreshes the shape tool bar so the badge follows.
        return stamper.isStampingEnabled();
    }

    public boolean isFromCentre() {
        return fromCentreItem.isSelected();
    }

    public boolean isEditingPath() {
        return activeTool == drawMode;
    }

    /** Shows a value on the canvas for a moment. */
    public void showMeasurement(String text) {
        lockManager.setOverlayOption(text, 2000);
    }

    /** Shows the size and angle of the selected item (lengths and angle packed as the drawing stores them). */
    public void setSelectedItem(int width, int height, int rotation) {
        // LengthUtil and AngleUtil turn the packed values into text, joined as "W x H  angle".
        showMeasurement(LengthUtil.formatWithUnit(width) + " x " + LengthUtil.formatWithUnit(height)
                + "  " + AngleUtil.formatAngle(rotation));
    }

    public View getZoomSlider() {
        return zoomSlider;
    }

    /** Puts the side bars' rounded corners towards the middle of the screen. */
    public void setZoomOnRight(boolean onRight) {
        sideToolbar.setCornerRounding(onRight, !onRight, onRight, !onRight);
        zoomToolbar.setCornerRounding(!onRight, onRight, !onRight, onRight);
        sideToolbar.refresh();
        zoomToolbar.refresh();
    }

    // ---------------------------------------------------------------------------------------------
    // Tools and bars
    // ---------------------------------------------------------------------------------------------

    /** Makes the tool the active one and shows its bar. */
    public void activateTool(Tool tool, ToolBar bar) {
        if (activeTool != tool) {
            // The old tool is told it is no longer active before the new one gets onDown with the
            // current selection.
            activeTool.onUp();
            activeTool = tool;
            tool.onDown(selection.getCurrent());
        }
        // The quick edit bar belongs to the selection tool.
        styleBar.toolbarMenu.setEnabled(false);
        // The handles are laid out again, which hides them, since only the selection tool shows
        // them.
        layoutHandles();
        // The tool's own bar goes into the secondary bar; calling this again for the tool that is
        // already active only refreshes the bars.
        secondaryBar.attachToolBar(bar);
        invalidate();
    }

    /** Hands the canvas back to the selection tool. */
    public void deactivateTool(Tool tool) {
        // Only the active tool can be deactivated; for any other tool this does nothing.
        if (activeTool == tool) {
            tool.onUp();
            secondaryBar.detachToolBar();
            // Both the secondary bar and the holder are emptied.
            toolbarHolder.detachToolBar();
            activeTool = selectionTool;
            // The selection tool gets onDown with the current selection, as activateTool does for
            // the other tools.
            selectionTool.onDown(selection.getCurrent());
            styleBar.toolbarMenu.setEnabled(true);
            layoutHandles();
            invalidate();
        }
    }

    public void showObjectProperties() {
        DrawableNode node = getSelectedNode();
        Page page = getPage();
        if (node == null || page == null) return;
        ItemPlacement placement = new ItemPlacement();
        // The dialog receives a copy of the placement, so the node is not changed by opening it.
        node.copyPlacementTo(placement);
        activity.showPageDialog(placement, page.getPageSize(), node.isLockAspectRatio(), false);
    }

    /** Opens the text tool's text dialog, where the text box's auto height is set. */
    public void showTextEditor() {
        textTool.chooseTextAction.perform();
    }

    /** Opens the page background dialog. */
    public void showMenu(AppActivity.ActivityRequest request, int requestCode) {
        // Passes the open page's background and the unpadded selection size, which is null when
        // nothing is selected.
        FillStyleDialog.show(request, requestCode, getDrawingContext(), false, getShapeAt(pageIndex),
                getDialogCallback(false));
    }

    // ---------------------------------------------------------------------------------------------
    // Selection
    // ---------------------------------------------------------------------------------------------

    private DrawableNode getSelectedNode() {
        HistoryState current = selection.getCurrent();
        // A multi-selection is represented by its group shape, so placement, handles and style
        // work on it as on a single item.
        if (current instanceof ItemChange) return ((ItemChange) current).getElement();
        if (current instanceof MultiSelection) return ((MultiSelection) current).getGroupShape();
        return null;
    }

    private boolean isLocked(HistoryState state) {
        if (state instanceof ItemChange) return ((ItemChange) state).getElement().isLocked();
        if (state instanceof MultiSelection) return ((MultiSelection) state).getGroupShape().isLocked();
        return false;
    }

    /** The selection became another state. */
    public void onHistoryChanged() {
        HistoryState current = selection.getCurrent();
        // Choosing a layer row produces a SelectionChange; that layer becomes the active one.
        if (current instanceof SelectionChange) {
            int index = indexOf(((SelectionChange) current).getSelection());
            if (index >= 0) setLayerIndex(index);
        }
        // The active tool gets onCancel with the new state before the bars are refreshed.
        activeTool.onCancel(current);
        layerPanel.onLayerChanged(current);
        // true forces the style bar to update even when the lock state is unchanged.
        refreshSelection(true);
    }

    /** The selected objects changed: the handles and bars follow. */
    public void updateSelection() {
        selection.refreshSelection();
    }

    /** Called with the root group of the selection: its layer becomes the active one. */
    public void updateSelection(ShapeGroup root) {
        Page page = getPage();
        if (root != null && page != null) {
            for (int i = 0; i < page.getItemCount(); i++) {
                // Finds the layer whose shape group is the root; there is no break, so with
                // several matches the last one wins.
                if (page.getItem(i).getShapes() == root) setLayerIndex(i);
            }
        }
        // false updates the style bar only when the lock state has flipped since the last refresh.
        refreshSelection(false);
    }

    private boolean lastLocked = false;

    private void refreshSelection(boolean changed) {
        HistoryState current = selection.getCurrent();
        boolean selected = current instanceof ItemChange || current instanceof MultiSelection;
        boolean locked = isLocked(current);
        // lastLocked remembers the previous lock state, so a lock changed by undo or toggleLock
        // forces an update even when changed is false.
        styleBar.updateFocus(changed || locked != lastLocked, selected, current, locked);
        lastLocked = locked;
        layoutHandles();
        invalidate();
    }

    private void layoutHandles() {
        TransformHandles handles = touchHandler.rotateHandle;
        DrawableNode node = getSelectedNode();
        // Only the selection tool shows handles, and only while an item or a multi-selection is
        // selected.
        if (node == null || activeTool != selectionTool) {
            handles.disable();
            return;
        }
        ItemPlacement placement = new ItemPlacement();
        node.copyPlacementTo(placement);
        handles.enable();
        handles.enableBounds();
        // A locked item keeps its bounds box but loses its handles, so it cannot be dragged by
        // them.
        if (node.isLocked()) {
            handles.disableHandles();
        } else {
            handles.showAllHandles();
        }
        // The hit size is converted into drawing units, so the handles keep their screen size at
        // any zoom.
        handles.setTransform(toDrawingScale(DisplayUtil.getEdgeHitSize()), placement.getX(), placement.getY(),
                placement.getWidth(), placement.getHeight(), placement.getRotation(), placement.getFlip(),
                node.getStrokeWidth());
    }

    /** Empties the selection, recorded or not; returns false when there was none. */
    public boolean clearSelection(boolean record) {
        // Returns false without touching the history when the selection already is the empty
        // state.
        if (selection.getCurrent() == selection.getEmptyState()) return false;
        if (record) {
            // Recorded as a LayerSwitchAction to the empty state; reset clears the selection
            // without a history step.
            record(new LayerSwitchAction(selection.getEmptyState()));
        } else {
            selection.reset();
        }
        return true;
    }

    /** Taps select one object at a time when true, several in multi-selection mode. */
    public void setSingleSelection(boolean single) {
        singleSelection = single;
    }

    public LockMode getLockMode() {
        return lockMode;
    }

    public void setLockMode(LockMode mode) {
        lockMode = mode;
        invalidate();
    }

    public boolean isGroupSelected() {
        HistoryState current = selection.getCurrent();
        return current instanceof ItemChange && ((ItemChange) current).isGroup();
    }

    /** Ungroups a selected group, or groups a multi-selection. */
    public void toggleGroup() {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // A selected group goes to GroupShapesAction and a multi-selection to ToggleCommand;
            // any other state returns here, before notifyModified.
            if (isGroupSelected()) {
                record(new GroupShapesAction((ItemChange) current));
            } else if (current instanceof MultiSelection) {
                record(new ToggleCommand((MultiSelection) current));
            } else {
                return;
            }
        }
        notifyModified();
        updateSelection();
    }

    /** Locks or unlocks the selection. */
    public void toggleLock() {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            if (current == selection.getEmptyState()) return;
            // The new state is the opposite of the current one, so a locked selection is unlocked
            // and the other way round; the empty state returns early.
            record(new LockAction2(current, !isLocked(current)));
        }
        notifyModified();
        onHistoryChanged();
    }

    private ArrayList<DrawableNode> layerContents() {
        // A new list of the active layer's direct children; objects inside groups are reached only
        // through their group.
        ArrayList<DrawableNode> items = new ArrayList<>();
        ShapeGroup group = getActiveLayer();
        if (group != null) {
            for (int i = 0; i < group.getChildCount(); i++) items.add(group.getChild(i));
        }
        return items;
    }

    /** Locks every object of the active layer. */
    public void lockAll() {
        synchronized (getDrawingLock()) {
            // Covers every direct child of the active layer, whatever is selected.
            record(new LockAction(layerContents()));
        }
        notifyModified();
        onHistoryChanged();
    }

    public void unlockAll() {
        synchronized (getDrawingLock()) {
            record(new UnlockAllAction(layerContents()));
        }
        notifyModified();
        onHistoryChanged();
    }

    /** Copies the selection into its group and selects the copies. */
    public void duplicateSelection() {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            MultiSelection multi;
            if (current instanceof MultiSelection) {
                multi = (MultiSelection) current;
            } else if (current instanceof ItemChange) {
                // A single item is wrapped in a one-item MultiSelection so one GroupAction covers
                // both cases.
                ArrayList<DrawableNode> one = new ArrayList<>();
                one.add(((ItemChange) current).getElement());
                multi = new MultiSelection(selection, one);
            } else {
                return;
            }
            record(new GroupAction(multi.getParent(), multi));
        }
        notifyModified();
        updateSelection();
    }

    public void deleteSelection() {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // Nothing happens for an empty or a locked selection.
            if (current == selection.getEmptyState() || isLocked(current)) return;
            record(new DelegateAction(current));
        }
        notifyModified();
        updateSelection();
    }

    /** Flips the selection, or the active layer when nothing is selected. */
    public void flip(FlipPageCommand.FlipAxis axis) {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // Order matters: a selected group must be tested before the plain item branch, which
            // would otherwise take it.
            if (current instanceof MultiSelection) {
                record(new PropertyCommand((MultiSelection) current, axis));
            } else if (current instanceof ItemChange && ((ItemChange) current).isGroup()) {
                record(new FlipPageCommand((ShapeGroup) ((ItemChange) current).getElement(), axis));
            } else if (current instanceof ItemChange) {
                SelectionTransform flip = new SelectionTransform(current, ((ItemChange) current).getElement(), grid);
                // The horizontal flip calls resetOffset, the vertical one normalizeOffset.
                if (axis == FlipPageCommand.FlipAxis.FlipOnPageX) flip.resetOffset();
                else flip.normalizeOffset();
                record(flip);
            } else if (getActiveLayer() != null) {
                record(new FlipPageCommand(getActiveLayer(), axis));
            } else {
                return;
            }
        }
        notifyModified();
        updateSelection();
    }

    /** Turns the selected shape into a path that can be edited node by node. */
    public void convertToEditablePath() {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // Only a single selected item for which isShape is true is converted.
            if (!(current instanceof ItemChange) || !((ItemChange) current).isShape()) return;
            record(new DuplicateShapeAction((ItemChange) current));
        }
        notifyModified();
        updateSelection();
    }

    private void scaleStroke(float factor) {
        // The width comes from the quick edit bar's outline brush; without one, nothing happens.
        Stroke stroke = styleBar.toolbarMenu.getOutlineBrush();
        if (stroke == null) return;
        // The copy leaves the bar's own stroke untouched; thinner halves and thicker doubles the
        // width, so two thinner steps give a quarter.
        Stroke scaled = stroke.copyStroke();
        scaled.setWidthPdu(LengthUtil.multiplyLength(stroke.getWidthPdu(), factor));
        // Recorded on the selection through applyStrokeOnly.
        applyStrokeOnly(scaled);
    }

    // ---------------------------------------------------------------------------------------------
    // Layers (the layer panel's rows are the page's layers in order)
    // ---------------------------------------------------------------------------------------------

    public void addNewLayer() {
        Layer layer;
        synchronized (getDrawingLock()) {
            Page page = getPage();
            if (page == null) return;
            // Changes the page directly rather than through an Action, so the history gets no step
            // for it; notifyModified still marks the drawing as changed.
            layer = page.addNewItem();
        }
        layerPanel.addLayer(layer);
        layerIndex = -1;
        setLayerIndex(indexOf(layer));
        notifyModified();
    }

    public void deleteLayer(int index) {
        synchronized (getDrawingLock()) {
            Page page = getPage();
            // At least one layer always remains: a page with fewer than two layers is left alone.
            if (page == null || page.getItemCount() < 2 || page.getItem(index) == null) return;
            Layer layer = page.getItem(index);
            // A selection that touches the layer is cleared before the layer goes.
            if (selection.getCurrent().affects(layer)) selection.reset();
            layer.delete();
        }
        layerPanel.deleteLayer(index);
        layerIndex = -1;
        // The layer below becomes active, or layer 0 when the first was deleted: deleting 2
        // activates 1, deleting 0 activates 0.
        setLayerIndex(Math.max(0, index - 1));
        notifyModified();
    }

    public void duplicateLayer(int index) {
        Layer copy;
        synchronized (getDrawingLock()) {
            Page page = getPage();
            Layer layer = page != null ? page.getItem(index) : null;
            if (layer == null) return;
            // duplicate(false) copies the shapes; the copy keeps visibility, a copy of the name
            // and the opacity, and goes right above the original at index + 1, where it becomes
            // active.
            copy = new Layer((ShapeGroup) layer.getShapes().duplicate(false), layer.isVisible(), layer.copyName(),
                    layer.getOpacity());
            page.insertItemAt(copy, index + 1);
        }
        layerPanel.insertLayer(index + 1, copy);
        layerIndex = -1;
        setLayerIndex(index + 1);
        notifyModified();
    }

    /** Puts all objects of the layer into one group. */
    public void groupLayer(int index) {
        synchronized (getDrawingLock()) {
            Page page = getPage();
            Layer layer = page != null ? page.getItem(index) : null;
            if (layer == null) return;
            // A selection that touches the layer is cleared, since its objects move into one
            // group.
            if (selection.getCurrent().affects(layer)) selection.reset();
            layer.groupShapes();
        }
        notifyModified();
    }

    public boolean canGroupLayer(int index) {
        Page page = getPage();
        Layer layer = page != null ? page.getItem(index) : null;
        // Grouping needs at least two direct objects.
        return layer != null && layer.getShapes().getChildCount() > 1;
    }

    /** The given layers left the page: the layer panel shows the page again. */
    public void groupLayers(ArrayList<Layer> layers) {
        Page page = getPage();
        if (page == null) return;
        // Only the panel and the active layer are refreshed; layer 0 becomes active.
        layerPanel.setLayers(page.getItems());
        layerIndex = -1;
        setLayerIndex(0);
        invalidate();
    }

    /** Moves the objects of a layer into the layer below it and removes the layer. */
    public void mergeLayerDown(int index) {
        synchronized (getDrawingLock()) {
            Page page = getPage();
            // The bottom layer has nothing below it, so index 0 is refused.
            if (page == null || index < 1 || page.getItem(index) == null) return;
            Layer layer = page.getItem(index);
            ShapeGroup from = layer.getShapes();
            ShapeGroup to = page.getItem(index - 1).getShapes();
            // The whole selection is cleared, since the moved objects change parents.
            selection.reset();
            int count = from.getChildCount();
            for (int i = 0; i < count; i++) {
                DrawableNode node = from.getChild(i);
                node.setParent(null);
                to.attachChild(node);
            }
            // The emptied group and its layer are then removed, and the layer below becomes
            // active.
            from.clearAll();
            layer.delete();
        }
        layerPanel.deleteLayer(index);
        layerIndex = -1;
        setLayerIndex(index - 1);
        notifyModified();
    }

    /**
     * Up as the panel shows it, which lists the layers from the bottom: the layer goes after the
     * next one, so it is drawn over it.
     */
    public void moveLayerUp(int index) {
        synchronized (getDrawingLock()) {
            Page page = getPage();
            // Needs a layer above; the top layer cannot move further up.
            if (page == null || index < 0 || page.getItem(index + 1) == null) return;
            page.getItem(index).moveUp();
        }
        // The panel lists the layers from the bottom, hence moveLayerDown on the panel for a move
        // up in the page.
        layerPanel.moveLayerDown(index);
        // The active index follows the swap: with layer 2 active, moving layer 2 up makes it 3,
        // and moving layer 1 up makes it 1.
        if (layerIndex == index) layerIndex = index + 1;
        else if (layerIndex == index + 1) layerIndex = index;
        notifyModified();
    }

    public void moveLayerDown(int index) {
        synchronized (getDrawingLock()) {
            Page page = getPage();
            // Needs a layer below; index 0 is refused.
            if (page == null || index < 1 || page.getItem(index) == null) return;
            page.getItem(index).moveDown();
        }
        layerPanel.moveLayerUp(index);
        // Mirror of moveLayerUp: with layer 2 active, moving layer 2 down makes it 1, and moving
        // layer 3 down makes it 3.
        if (layerIndex == index) layerIndex = index - 1;
        else if (layerIndex == index - 1) layerIndex = index;
        notifyModified();
    }

    public void hideAllLayers() {
        Page page = getPage();
        if (page == null) return;
        // Visibility changes here only redraw; unlike toggleLayerVisibility, they do not mark the
        // drawing as modified.
        page.hideItems();
        layerPanel.setAllLayersVisible(false);
        invalidate();
    }

    public void showAllLayers() {
        Page page = getPage();
        if (page == null) return;
        page.showItems();
        layerPanel.setAllLayersVisible(true);
        invalidate();
    }

    /** Selects all objects of a layer, so they show where they are. */
    public void identifyLayer(int index) {
        Page page = getPage();
        Layer layer = page != null ? page.getItem(index) : null;
        if (layer == null) return;
        setLayerIndex(index);
        ArrayList<DrawableNode> items = layerContents();
        HistoryState state;
        // An empty layer selects nothing and shows its name for a moment instead.
        if (items.isEmpty()) {
            showMeasurement(layer.getName());
            return;
        } else if (items.size() == 1) {
            // One object becomes an item state, several become a multiple state.
            state = selection.createItemState(items.get(0));
        } else {
            state = selection.createMultipleState(items);
        }
        synchronized (getDrawingLock()) {
            // Recorded through a LayerSwitchAction, as clearSelection does when asked to record.
            record(new LayerSwitchAction(state));
        }
        updateSelection();
    }

    /**
     * A tap on a layer row: moves the selection there when the panel waits for a target layer,
     * else makes that layer the active one.
     */
    public void selectLayer(int index) {
        final Page page = getPage();
        final Layer layer = page != null ? page.getItem(index) : null;
        if (layer == null) return;
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // cancelPendingEdit reports whether the panel was waiting for a target layer;
            // hasSelection tells ToggleAction whether any objects are selected.
            if (layerPanel.cancelPendingEdit()) {
                boolean hasSelection = current instanceof ItemChange || current instanceof MultiSelection;
                record(new ToggleAction(current, layer, hasSelection));
            } else {
                // Otherwise the layer becomes active through an ActiveLayerAction, whose provider
                // builds the SelectionChange only when asked.
                record(new ActiveLayerAction(new ActiveLayerAction.LayerProvider() {
                    @Override
                    public HistoryState getLayer() {
                        return new SelectionChange(selection, layer);
                    }
                }));
            }
        }
        invalidate();
    }

    public void toggleLayerVisibility(int index) {
        Page page = getPage();
        Layer layer = page != null ? page.getItem(index) : null;
        if (layer == null) return;
        // Flips visibility and marks the drawing as modified, without a history step.
        layer.setVisible(!layer.isVisible());
        layerPanel.setLayerVisible(index, layer.isVisible());
        notifyModified();
    }

    public void renameLayer(int index, String name) {
        Page page = getPage();
        Layer layer = page != null ? page.getItem(index) : null;
        if (layer == null) return;
        layer.setName(name);
        layerPanel.renameLayer(index, name);
        notifyModified();
    }

    /** Sets a layer's opacity, 0 to 255. */
    public void setLayerOpacity(int index, int opacity) {
        Page page = getPage();
        Layer layer = page != null ? page.getItem(index) : null;
        if (layer == null) return;
        layer.setOpacity(opacity);
        layerPanel.setLayerOpacity(index, opacity);
        notifyModified();
    }

    /**
     * Imports layers of another drawing (null flags: all of them) as new layers; when no more
     * layers may be added, the drawing's objects go into the first layer instead.
     */
    public void importLayers(Document imported, boolean[] selected, boolean group) {
        synchronized (getDrawingLock()) {
            // At the layer limit, the whole imported document goes into an ImportCommand with the
            // current one as before; otherwise ImportLayersAction adds the chosen layers, given
            // the current selection and the group flag.
            if (layerPanel.isLayerLimitReached()) {
                ImportCommand command = new ImportCommand();
                command.before = document;
                command.after = imported;
                record(command);
            } else {
                record(new ImportLayersAction(imported, layerPanel, selection.getCurrent(), selected, group));
            }
        }
        // afterChange rebuilds the layer panel and the selection for the new layers before the
        // drawing is marked as modified.
        afterChange();
        notifyModified();
    }

    /** Reads a drawing file and offers its layers for import. */
    public void importPath(String path) {
        DrawingDocument file = new DrawingDocument();
        // A separate DrawingDocument used only for reading; the editor's own file is not touched.
        file.setPath(path);
        Document imported;
        try {
            imported = file.loadDrawing();
        } catch (IOException e) {
            // A read error is treated like a drawing from a newer version, which loadDrawing
            // returns as null.
            imported = null;
        }
        // The drawing also needs a first page to offer layers from.
        if (imported == null || imported.getPage(0) == null) {
            App.showMessage("The drawing could not be loaded", true);
            return;
        }
        // Only opens the dialog; nothing enters the drawing here.
        ImportLayersAction.showImportDialog(imported, layerPanel);
    }

    // ---------------------------------------------------------------------------------------------
    // Dialog results
    // ---------------------------------------------------------------------------------------------

    /** 10: the shape chosen for the shape tool. */
    public void applyShape(Shape shape) {
        // These tool setters change only what the tool uses for its next new item; the selection
        // and the history are untouched, so nothing is recorded.
        shapeTool.setShapeType(shape);
    }

    /** 11: the shape tool's fill. */
    public void updateFillState(Fill fill, SolidFill solid, FillGradient gradient, PictureFill picture) {
        shapeTool.setFill(fill, solid, gradient, picture);
    }

    /** 12: the shape tool's stroke. */
    public void applyStroke(Stroke stroke, SolidStroke solid, GradientStroke gradient) {
        shapeTool.setStroke(stroke, solid, gradient);
    }

    /** 33: the shape tool's effect. */
    public void applyEffects(Effect effect, EdgeBlurEffect blur, GlowEffect glow, ShadowEffect shadow) {
        shapeTool.setEffect(effect, blur, glow, shadow);
    }

    /** 20: the text tool's text. */
    public void applyText(TextBox text) {
        textTool.setFont(text);
    }

    /** 21: the text tool's fill. */
    public void moveFillState(Fill fill, SolidFill solid, FillGradient gradient, PictureFill picture) {
        textTool.setFill(fill, solid, gradient, picture);
    }

    /** 22: the text tool's outline. */
    public void moveStroke(Stroke stroke, SolidStroke solid, GradientStroke gradient) {
        textTool.setStroke(stroke, solid, gradient);
    }

    /** 23: the text tool's effect. */
    public void moveEffects(Effect effect, EdgeBlurEffect blur, GlowEffect glow, ShadowEffect shadow) {
        textTool.setEffects(effect, blur, glow, shadow);
    }

    /** 31: the path tool's fill. */
    public void applyFillState(Fill fill, SolidFill solid, FillGradient gradient, PictureFill picture) {
        drawMode.setFill(fill, solid, gradient, picture);
    }

    /** 32: the path tool's stroke. */
    public void updateStroke(Stroke stroke, SolidStroke solid, GradientStroke gradient) {
        drawMode.setStroke(stroke, solid, gradient);
    }

    /** 13: the path tool's effect. */
    public void updateEffects(Effect effect, EdgeBlurEffect blur, GlowEffect glow, ShadowEffect shadow) {
        drawMode.setEffect(effect, blur, glow, shadow);
    }

    /** 34: the path tool's line settings. */
    public void applyLinePath(LinePathSettings settings) {
        drawMode.setPathSettings(settings);
    }

    /** 35: the corner type of a path node. */
    public void applyArrowStyle(int index, ArrowTypes.ArrowStyle style) {
        drawMode.setNodeType(index, style);
    }

    /** 41: the fill of the selection. */
    public void applyFill(Fill fill) {
        synchronized (getDrawingLock()) {
            // A single item, a group and a multi-selection each get their own action class; an
            // empty selection returns here, before notifyModified.
            HistoryState current = selection.getCurrent();
            DrawableNode node = current instanceof ItemChange ? ((ItemChange) current).getElement() : null;
            if (node instanceof ItemSingle) {
                record(new ReplaceStyleAction((ItemSingle) node, fill));
            } else if (node instanceof ShapeGroup) {
                record(new AddShapeCommand((ShapeGroup) node, fill));
            } else if (current instanceof MultiSelection) {
                record(new ListEntryAction((MultiSelection) current, fill));
            } else {
                return;
            }
        }
        notifyModified();
        updateSelection();
    }

    /** 42: the stroke of the selection. */
    public void applyStrokeOnly(Stroke stroke) {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // Same dispatch as applyFill, with the stroke actions.
            DrawableNode node = current instanceof ItemChange ? ((ItemChange) current).getElement() : null;
            if (node instanceof ItemSingle) {
                record(new SwapStyleAction((ItemSingle) node, stroke));
            } else if (node instanceof ShapeGroup) {
                record(new InsertElementCommand((ShapeGroup) node, stroke));
            } else if (current instanceof MultiSelection) {
                record(new RemoveElementCommand((MultiSelection) current, stroke));
            } else {
                return;
            }
        }
        notifyModified();
        updateSelection();
    }

    /** 43: the effect of the selection. */
    public void applyEffectOnly(Effect effect) {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            // Same dispatch again, through the effect classes' factory methods.
            DrawableNode node = current instanceof ItemChange ? ((ItemChange) current).getElement() : null;
            if (node instanceof ItemSingle) {
                record(EffectAction.createFx((ItemSingle) node, effect));
            } else if (node instanceof ShapeGroup) {
                record(EffectCommand.ofEffect((ShapeGroup) node, effect));
            } else if (current instanceof MultiSelection) {
                record(EditorEffectCommand.ofEffect((MultiSelection) current, effect));
            } else {
                return;
            }
        }
        notifyModified();
        updateSelection();
    }

    /** 44: position, size, angle and flip of the selected object. */
    public void applyPlacement(ItemPlacement placement) {
        synchronized (getDrawingLock()) {
            HistoryState current = selection.getCurrent();
            DrawableNode node = getSelectedNode();
            if (node == null) return;
            // The dialog's placement becomes a SelectionTransform, recorded like any other edit.
            record(new SelectionTransform(current, node, placement));
        }
        notifyModified();
        updateSelection();
    }

    /** 50: the grid settings. */
    public void applyGridSettings(GridSettings settings) {
        Bundle bundle = new Bundle();
        // Values travel through a Bundle under the key prefix "Grid", so the controller keeps its
        // own GridSettings object and the dialog's copy stays separate.
        settings.save("Grid", bundle);
        grid.load("Grid", bundle);
        fitGridToPage();
        // After loading, the grid is fitted to the open page again, then marked dirty and written
        // to preferences.
        grid.markDirty();
        grid.savePreferences();
        invalidate();
    }

    /** 51: the stamp settings. */
    public void applyStamper(Stamper settings) {
        Bundle bundle = new Bundle();
        // Copied the same way under "Stamper"; the shape tool bar is refreshed because the tool
        // icons show the stamping badge.
        settings.saveState("Stamper", bundle);
        stamper.restoreState("Stamper", bundle);
        stamper.markDirty();
        stamper.savePreferences();
        shapeTool.toolbar.refresh();
    }

    /** 53: saves the drawing to the chosen file. */
    public void importFile(File target) {
        if (document == null) return;
        // saveLock first, then the draw lock, the order the background save also uses, so a save
        // and an edit never run at the same time.
        synchronized (saveLock) {
            synchronized (getDrawingLock()) {
                DrawingDocument file = document.getFile();
                // A drawing without a file gets one from openFile for the target.
                if (file == null) file = document.openFile(target);
                try {
                    // Saved before setPath, so the restore path written into the file is still the
                    // old one; setPath then points at the target and drops the cached header.
                    file.saveDrawingAs(target);
                    file.setPath(target.getPath());
                    // Only a successful save clears the changed flag and the recovered mark; on
                    // failure both stay, so the drawing still counts as unsaved.
                    history.markChanged(false);
                    recovered = false;
                    App.getRecentFiles().add(target.getPath());
                    App.showMessage("Saved " + target.getName(), false);
                } catch (IOException e) {
                    App.showMessage("The drawing could not be saved", true);
                }
            }
        }
    }

    /** 54: writes the page into an image file. */
    public boolean exportImage(ExportSettings export) {
        Page page = getPage();
        if (page == null) return false;
        synchronized (getDrawingLock()) {
            // The file goes into the export folder, named after the drawing, or "drawing" when it
            // has no name, passed through export.withExtension.
            File file = new File(AppStorage.loadExportDir(),
                    export.withExtension(getFileName() != null ? getFileName() : "drawing"));
            try {
                return export.exportTo(page, file);
            } catch (ExportSettings.ExportException e) {
                // Export failures are logged and reported as false; other exceptions are not
                // caught here.
                App.log("EditorController", "Image export failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** 55: renders the page into the temporary bitmap for sharing or preview. */
    public boolean prepareExport(com.pelretix.vectordraw.drawing.ExportOptions options, boolean allLayers) {
        Page page = getPage();
        if (page == null) return false;
        synchronized (getDrawingLock()) {
            // allLayers is set on the options object itself, so it stays set for later uses of the
            // same object.
            options.allLayers = allLayers;
            return options.exportPage(page);
        }
    }

    /** 58, 60: the page background. */
    public void applyFillOnly(Fill fill) {
        synchronized (getDrawingLock()) {
            // Recorded whatever is selected, and no selection refresh follows.
            record(new ViewShapeCommand(this, fill));
        }
        notifyModified();
    }

    /** 59: resizes the page around the chosen anchor. */
    public void applyPageArguments(PageSizeDialog.Arguments args) {
        Page page = getPage();
        // Without a page or a new size nothing happens; a missing anchor means Centre.
        if (page == null || args.newSize == null) return;
        synchronized (getDrawingLock()) {
            // The command resizes to the given size and back on undo.
            record(new PageSizeCommand(this, page, args.newSize,
                    args.anchor != null ? args.anchor : Anchor.Centre));
        }
        notifyModified();
        updateSelection();
    }

    /** 62: writes the drawing as an SVG file; null when it fails. */
    public File exportSvg(ExportOptions options) {
        Page page = getPage();
        if (page == null) return null;
        // The file comes from the options; the page is written under the draw lock so it cannot
        // change during the write.
        File file = options.getFile();
        synchronized (getDrawingLock()) {
            try {
                new SvgDocumentWriter(options).write(page, file);
                return file;
            } catch (IOException e) {
                App.log("EditorController", "SVG export failed: " + e);
                return null;
            }
        }
    }

    /** 70: the picture chosen to replace the one in the selected item's fill. */
    public void handleResult(Integer pictureId) {
        DrawableNode node = getSelectedNode();
        // The picture cache comes from document.getAlignment().
        PictureCache cache = document != null ? document.getAlignment() : null;
        if (node == null || cache == null || pictureId == null) return;
        PictureCache.CacheEntry entry = cache.findById(pictureId);
        // An existing PictureFill is copied so the selected item's own fill is not changed before
        // the action is recorded; any other fill starts from an empty picture fill.
        PictureFill fill = node.getFillInternal() instanceof PictureFill
                ? new PictureFill((PictureFill) node.getFillInternal()) : PictureFill.createEmpty();
        // Only a picture that is found and that setPicture accepts goes on to applyFill, which
        // records it.
        if (entry != null && fill.setPicture(entry)) applyFill(fill);
    }

    // ---------------------------------------------------------------------------------------------
    // Touch events, named by the event that the view reports
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean isLocked() {
        // The view asks this: true during a handle drag, while touchLock is held, while the move
        // handle drags, or while the active tool reports itself active.
        return transform != null || touchLock.isLocked() || touchHandler.moveHandle.isDragging() || activeTool.isActive();
    }

    /** A pointer went down. */
    @Override
    public boolean onPointerDrag(int pid, int index, float viewX, float viewY, float x, float y, boolean snap) {
        synchronized (getDrawingLock()) {
            // The primary pointer (pid 0) starts a fresh gesture; any second pointer cancels a
            // handle drag, so two-finger input never drives one.
            if (pid == 0) {
                multiTouch = false;
                pointerDown = true;
                touchX = x;
                touchY = y;
            } else {
                multiTouch = true;
                cancelTransform();
            }
            // The tools take the pointers counted from 1 (the primary pointer is 1), not the index.
            boolean redraw = activeTool.press(pid, index + 1, viewX, viewY, x, y, snap);
            // A handle drag starts only with the selection tool, the primary pointer, a handle
            // press with the rotate handle active, and an unlocked selection.
            if (activeTool == selectionTool && pid == 0 && touchHandler.handlePress(pid, x, y)
                    && touchHandler.isRotateActive() && !isLocked(selection.getCurrent())) {
                DrawableNode node = getSelectedNode();
                // The transform bypasses record, so it is stamped with the page index here and
                // opened as the history's active action until release.
                transform = new SelectionTransform(selection.getCurrent(), node, grid);
                transform.setIndex(pageIndex);
                // Stays false until an update actually moves, rotates or resizes the item.
                transformed = false;
                history.beginActive(transform);
                touchHandler.rotateHandle.setActive(true);
                redraw = true;
            }
            return redraw;
        }
    }

    /** A pointer moved. */
    @Override
    public boolean onPointerRelease(int pid, int index, float viewX, float viewY, float x, float y) {
        synchronized (getDrawingLock()) {
            // Only the primary pointer's position is kept for the handle image.
            if (pid == 0) {
                touchX = x;
                touchY = y;
            }
            boolean redraw = activeTool.drag(pid, index + 1, viewX, viewY, x, y);
            if (activeTool == selectionTool && touchHandler.handleDrag(pid, x, y)) {
                // During a handle drag, the transform is updated from the current deltas on every
                // move.
                if (transform != null) updateTransform(touchHandler.rotateHandle.getActiveShape());
                redraw = true;
            }
            // True while the primary pointer is down, so the view keeps redrawing the handle image
            // even when nothing else changed.
            return redraw || pointerDown;
        }
    }

    /** A pointer went up. */
    @Override
    public boolean onPointerPress(int pid, int index, float viewX, float viewY, float x, float y) {
        boolean changed = false;
        synchronized (getDrawingLock()) {
            if (pid == 0) pointerDown = false;
            // The release clears the pressed handle, which the last update still needs.
            Anchor pressed = touchHandler.rotateHandle.getActiveShape();
            // The tool gets the release after the handles, with the pointer numbered from 1 as on
            // press.
            if (activeTool == selectionTool) touchHandler.handleRelease(pid, x, y);
            activeTool.release(pid, index + 1, viewX, viewY, x, y);
            if (transform != null && pid == 0) {
                updateTransform(pressed);
                touchHandler.rotateHandle.setActive(false);
                // A press that moved nothing leaves no undo step.
                if (transformed) {
                    // commitGroupEdit runs before commitActive; changed holds what commitActive
                    // reports.
                    transform.commitGroupEdit();
                    changed = history.commitActive();
                } else {
                    history.cancelActive();
                }
                transform = null;
            }
        }
        // Refreshed after the draw lock is released, and only when a step was committed.
        if (changed) {
            notifyModified();
            updateSelection();
        }
        // Always reports the event as handled.
        return true;
    }

    private void updateTransform(Anchor anchor) {
        TransformHandles handles = touchHandler.rotateHandle;
        // Each |= keeps transformed true once any update has changed the item, even if a later
        // update changes nothing; a null anchor means the body was dragged, so the item moves by
        // the touch delta.
        if (anchor == null) {
            transformed |= transform.dragBy(null, handles.getTouchDeltaX(), handles.getTouchDeltaY());
        } else if (rotateItem.isSelected()) {
            // With rotateItem chosen, handle drags rotate by the accumulated angle; otherwise they
            // resize from the pressed handle, from the centre when that is chosen, keeping the
            // aspect ratio of a node that locks it.
            transformed |= transform.rotateBy(handles.getAccumulatedAngle());
        } else {
            DrawableNode node = getSelectedNode();
            transformed |= transform.resizeWithOptions(anchor, handles.getDeltaX(), handles.getDeltaY(),
                    isFromCentre(), node != null && node.isLockAspectRatio());
        }
        // The handles are laid out from the new placement after each update.
        layoutHandles();
    }

    private void cancelTransform() {
        // Drops the open action from the history and clears the handle state; nothing is
        // committed.
        if (transform != null) {
            history.cancelActive();
            touchHandler.rotateHandle.clearSelection();
            touchHandler.rotateHandle.setActive(false);
            transform = null;
            layoutHandles();
        }
    }

    /** A long press. */
    @Override
    public boolean onPress(float viewX, float viewY, float x, float y) {
        synchronized (getDrawingLock()) {
            // A long press goes to the tool's track, the same method that a tap tries first.
            return activeTool.track(viewX, viewY, x, y);
        }
    }

    /** A tap: the active tool takes it, else it selects the object under it. */
    @Override
    public boolean onRelease(float viewX, float viewY, float x, float y) {
        synchronized (getDrawingLock()) {
            // The tool may take the tap; any tool but the selection tool otherwise returns false
            // without selecting.
            if (activeTool.track(viewX, viewY, x, y)) return true;
            if (activeTool != selectionTool) return false;
            // The hit radius is the edge hit size in drawing units, so it stays the same on screen
            // at any zoom.
            float radius = toDrawingScale(DisplayUtil.getEdgeHitSize());
            HistoryState current = selection.getCurrent();
            HistoryState state = null;
            if (!singleSelection) {
                // In multi-selection mode pickShape gets the first chance; a null result falls
                // back to the single hit test.
                state = selectionTool.pickShape(current, getActiveLayer(), x, y, radius, lockMode);
            }
            if (state == null) state = hitTest(x, y, radius);
            selectionTool.setSelection(state);
        }
        return true;
    }

    /** The topmost object of the active layer near the point, else the empty state. */
    private HistoryState hitTest(float x, float y, float radius) {
        ShapeGroup group = getActiveLayer();
        if (group != null) {
            // Walks from the last child down, so a later child wins over an earlier one at the
            // same point; only direct children of the active layer are tested.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                DrawableNode node = group.getChild(i);
                // lockMode filters first: with the default UnLocked, a locked object is never
                // picked.
                if (lockMode.allows(node) && node.getBounds().isNear(x, y, radius)) {
                    return selection.createItemState(node);
                }
            }
        }
        // Without an active layer, or with no object near the point, the empty state comes back,
        // so a tap on empty space selects nothing.
        return selection.getEmptyState();
    }

    @Override
    public boolean onPointerHit(HoverType type, float viewX, float viewY, float x, float y, boolean button) {
        synchronized (getDrawingLock()) {
            // Hover events go to the active tool only.
            return activeTool.hover(type, viewX, viewY, x, y, button);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing over the page
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDrawn(ShapeDrawer canvas, Viewport viewport, boolean isDirty) {
        Page page = getPage();
        if (page == null) return;
        // While a drag is open, updateTransform lays out the handles itself, so the refresh on a
        // dirty frame is skipped.
        if (isDirty && transform == null) {
            touchHandler.rotateHandle.refresh(viewport.toWorldLength(DisplayUtil.getEdgeHitSize()));
        }
        // The grid bounds are passed centred on the origin: a page 800 wide and 600 high spans
        // -400..400 by -300..300.
        grid.drawGrid(canvas, viewport, -0.5f * page.getWidth(), 0.5f * page.getWidth(),
                -0.5f * page.getHeight(), 0.5f * page.getHeight());
        touchHandler.draw(canvas);
        Tool tool = activeTool;
        tool.drawOverlay(canvas, viewport, pointerDown);
        tool.drawExtras(canvas, viewport);
        // The handle image shows only while a single primary pointer is down.
        if (pointerDown && !multiTouch) {
            lockManager.drawHandleImage(touchX, touchY, tool, canvas, grid, page.getWidth(), page.getHeight());
        }
    }
}
