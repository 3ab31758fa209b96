/*
 * Turns touch and hover gestures into path creation and editing for a vector drawing editor, and
 * builds the toolbars and menus that pick the line type (straight, quadratic, cubic, freehand or
 * pen) and the edit state. Press, drag and release are routed by those two choices. New paths and
 * edges begin as an active CommandHistory action that drags update in place and release commits,
 * while menu commands record one action each. The handlers share the current item and its
 * PaintablePath, the placement step, the hovered, selected and focused indices, the freehand
 * buffer and the pen state, which onDown and onUp reset. Line type and density persist in
 * preferences.
 */
package com.pelretix.vectordraw.menu;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.dialog.PathMenus;
import com.pelretix.vectordraw.HoverType;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.CommandHistory;
import com.pelretix.vectordraw.command2.CompositeAction;
import com.pelretix.vectordraw.command.EdgeLinkCommand;
import com.pelretix.vectordraw.command2.ElementAction;
import com.pelretix.vectordraw.command2.ReplaceItemAction;
import com.pelretix.vectordraw.command2.ReplaceStyleAction;
import com.pelretix.vectordraw.command2.SwapStyleAction;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.arrowhead.BezierMath;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.Polyline;
import com.pelretix.vectordraw.arrowhead.SymbolColors;
import com.pelretix.vectordraw.arrowhead.VectorMath;
import com.pelretix.vectordraw.command.FlattenTransformCommand;
import com.pelretix.vectordraw.command.ClosePathMergeCommand;
import com.pelretix.vectordraw.command.ChangeEdgeTypeCommand;
import com.pelretix.vectordraw.command.ChangeStyleCommand;
import com.pelretix.vectordraw.command.ClosePathCommand;
import com.pelretix.vectordraw.command.CommandItemPathEdgeTo;
import com.pelretix.vectordraw.command.CommandPathEdgeAnchor;
import com.pelretix.vectordraw.command.CommandPathEdgeMarker;
import com.pelretix.vectordraw.command.CommandPathEdgePenTo;
import com.pelretix.vectordraw.command.CommandPathEdgeSetting;
import com.pelretix.vectordraw.command.DeletePointCommand;
import com.pelretix.vectordraw.command.GroupCommand;
import com.pelretix.vectordraw.command.RemoveAndBreakEdgeCommand;
import com.pelretix.vectordraw.command2.LayerSwitchAction;
import com.pelretix.vectordraw.command.PathAddCommand;
import com.pelretix.vectordraw.command.SetAutoSmoothAllCommand;
import com.pelretix.vectordraw.command.SetAutoSmoothCommand;
import com.pelretix.vectordraw.command.CommandPathFill;
import com.pelretix.vectordraw.command.CommandPathOpen;
import com.pelretix.vectordraw.command.SplitEdgeCommand;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.units.LengthScale;
import com.pelretix.vectordraw.view.SliderBar;

/**
 *	Tool for Editing Paths
 */
public class DrawModePath extends Tool {

	/** Drawing position where the current stroke or placement started. */
	private float strokeBaseX;
	private float strokeBaseY;
	/**
	 * Set by onDown and cleared by onUp. While false, press, drag and release ignore pointer
	 * input, drawOverlay draws nothing and the choice items skip attaching their sub-toolbars.
	 */
	private boolean active = false;
	/**
	 * Chooses how gestures are routed. It changes only through activateMode, called by the mode
	 * menu items, and through restoreState; the constructor selects the menu item that matches it.
	 */
	private EditState editState = EditState.PlaceAdding;
	/** Whether a new path is being started or points are being added to the current one. */
	private PlacementState placementState = PlacementState.Placing;
	/**
	 * Restored from the shared preferences at construction, with Freehand when nothing was saved;
	 * savePreferences writes it back.
	 */
	private LineType lineType = loadLineType();
	/**
	 * Edge index picked by a press in the old edit menu or in edge focus mode, or -1. Release
	 * compares it with a fresh hit test, so a menu or focus change only happens when press and
	 * release land on the same edge.
	 */
	private int hoveredIndex = -1;
	/**
	 * Node index grabbed by the current press, or -1; drag moves this node, and release may focus
	 * it or open its menu.
	 */
	private int hoveredPointIndex = -1;
	/**
	 * Index of the control handle grabbed by the current press, or -1; it takes priority over
	 * hoveredPointIndex in drag and in drawOverlay.
	 */
	private int selectedPointIndex = -1;
	/**
	 * Painter behind the fill badge. setFill and syncStylesFromItem empty it, and
	 * fillSizeIndicator refills it from fillSource on its next draw.
	 */
	private FillPainter fillShader = new FillPainter();
	/**
	 * Last fill of each kind, handed to the fill dialog together with fillSource;
	 * syncStylesFromItem updates only the one matching the current item's fill.
	 */
	private SolidFill solidFill = null;
	private FillGradient fillPattern = null;
	private PictureFill fillImage = null;
	/**
	 * Fill given to new paths and shown in the badge; null leaves a new item's fill unset.
	 */
	private Fill fillSource = null;
	/**
	 * Painter behind the stroke badge, emptied and rebuilt lazily like fillShader;
	 * drawFreehandStroke also uses its paint for the freehand preview.
	 */
	private StrokePainter strokePainter = new StrokePainter();
	/**
	 * Last solid stroke handed to the stroke dialog; it is also the starting value of strokeStyle.
	 */
	private SolidStroke fillFunction = SolidStroke.createDefault();
	private GradientStroke gradientStroke = null;
	/**
	 * Stroke given to new paths; setStroke stores a frozen copy made through Copyable.toFrozen.
	 */
	private Stroke strokeStyle = fillFunction;
	/**
	 * Last effect of each kind, and below it the active effect, all passed to the effect dialog;
	 * the active effect is applied to new paths when not null.
	 */
	private EdgeBlurEffect blurEffect = null;
	private GlowEffect glowEffect = null;
	private ShadowEffect shadowEffect = null;
	private Effect effect = null;
	/**
	 * Path settings applied to each new LinePath. The field is final, so setPathSettings and
	 * restoreState copy values into it rather than replace it.
	 */
	private final LinePathSettings settings = LinePathSettings.createDefault();
	/**
	 * Edge type for edges added with the straight, quadratic and cubic line types. setLineType
	 * maps Straight to Linear and leaves it unchanged for Freehand and PenTool.
	 */
	private LinePath.EdgeType edgeType = LinePath.EdgeType.Linear;
	/** Item that is currently being drawn or edited. */
	private ItemSingle currentItem = null;
	/**
	 * Paintable of currentItem cast to PaintablePath; the handlers set or clear it together with
	 * currentItem and test both before editing.
	 */
	private PaintablePath currentPathData = null;
	/**
	 * Cleared on each press and set once the gesture has added its edge or anchor, so later drag
	 * events update that action instead of adding another.
	 */
	private boolean pointPlaced = false;
	/**
	 * Progress of a new path: 0 means nothing placed, 1 means a start point was tapped and kept in
	 * strokeBaseX and strokeBaseY, 2 means the path item exists. onDown, cancel and setLineType
	 * reset it to 0.
	 */
	private int placeStep = 0;
	/**
	 * True between a press that grabbed a point or handle and the first drag event; that event
	 * records a new move command, and later events update it.
	 */
	private boolean dragActive = false;
	/**
	 * Offset from the touch position to the grabbed point, kept so the point moves with the finger
	 * instead of jumping under it.
	 */
	private final float[] dragOffset = new float[]{0.0F, 0.0F};
	/**
	 * Set when a drag grabs nothing and the canvas switches to pan mode; press, and the end of a
	 * multi-touch release, clear it and leave pan mode.
	 */
	public boolean dragStarted = false;
	/**
	 * The overlay draws in two passes: linePaint gives the wide dark under-stroke and accentPaint
	 * the thinner coloured stroke on top. Their widths are set before each use.
	 */
	private final Paint linePaint = PaintFactory.createStroke(0.0F, Color.BLACK);
	private final Paint accentPaint = PaintFactory.createStroke(0.0F, Color.BLACK);
	/**
	 * In focus mode, whether the panel and the arrow buttons step through nodes or through edges.
	 */
	private FocusTarget focusTarget = FocusTarget.FocusPoints;
	/**
	 * Focused edge and focused node, or -1. focusEdge and focusPoint keep them in step, so the
	 * focused node is the start of the focused edge.
	 */
	private int focusedEdgeIndex = -1;
	private int focusedPointIndex = -1;
	/**
	 * Raw freehand samples in drawing coordinates. They are collected while dragging and turned
	 * into edges in chunks by commitFreehandPoints, and at the end by endFreehand.
	 */
	Polyline pathPoints = new Polyline();
	/**
	 * When true, freehand and straight placements drop the selection after each finished path; see
	 * shouldAutoDeselect.
	 */
	private boolean autoDeselect = false;
	/**
	 * Freehand slider value, clamped to 0 to 5 and saved under "Freehand_Density".
	 */
	float freehandDensity = 0.0F;
	/**
	 * Factor on the freehand simplify tolerance, equal to 2 to the power of minus the density: 1
	 * at density 0 and 0.25 at density 2, so a higher density keeps more nodes.
	 */
	float densityScale = 1.0F;
	/**
	 * Sizes recomputed for the current zoom by drawOverlay, press and hover.
	 */
	final StrokeMetrics strokeMetrics = new StrokeMetrics();
	/**
	 * Anchors and controls of the pen tool, kept between gestures.
	 */
	PenDragState penState = new PenDragState();

	/**
	 * Toolbar actions and their icons; each action is added to a ToolBar paired with the indicator
	 * declared beside it.
	 */
	public final ActionItem objectPropertiesAction;
	public final Indicator outlineWidthIndicator;
	public final ActionItem fillAction;
	public final Indicator fillSizeIndicator;
	public final ActionItem strokeAction;
	public final ActionItem effectAction;
	public final Indicator strokeSizeIndicator;
	public final Indicator effectSizeIndicator;
	public final ActionItem deselectAction;
	public final Indicator deselectSizeIndicator;
	/**
	 * Mode and line type items are kept as fields so that pathModeIndicator, isFreehand, isPenTool
	 * and restoreState can query and select them.
	 */
	private final ChoiceItem moveModeItem;
	private final ChoiceItem editMenuItem;
	private final ChoiceItem editModeItem;
	private final ChoiceItem straightItemX;
	private final ChoiceItem freehandItemX;
	private final ChoiceItem penToolItemX;
	private final ChoiceItem quadItemX;
	private final ChoiceItem cubicItemX;
	/** Opens the line type sub-menu. */
	private final ActionItem pathModeAction;
	/** Shows the icon of the current placement or edit mode. */
	private final Indicator pathModeIndicator;
	private ActionItem editPathAction;
	/**
	 * Main horizontal toolbar of the tool, handed to the model by pathToolAction.
	 */
	public final ToolBar pathEditToolbar;
	public final ChoiceItem pathToolAction;
	public final Indicator toolbarIndicator;
	public final ActionItem focusNextAction;
	public final Indicator focusNextIndicator;
	public final ActionItem focusPreviousAction;
	public final Indicator focusPreviousIndicator;
	public final ActionItem switchFocusAction;
	public final Indicator switchFocusIndicator;
	private final NodeTypeEditor nodeTypeEditor;
	/**
	 * Focus mode toolbar holding the node type editor and the focus buttons; it is attached while
	 * editModeItem is selected.
	 */
	public final ToolBar pathToolbar;
	public final ChoiceItem autoDeselect_Action;
	public final Indicator autoDeselect_Indicator;
	/**
	 * Floating slider for the freehand density, visible only while densityAction is selected.
	 */
	public final SliderBar densityPanel;
	public final ChoiceItem densityAction;
	public final Indicator densityIndicator;
	/**
	 * Sub-toolbars for straight and freehand drawing; both hold the same autoDeselect_Action.
	 */
	public final ToolBar nodeToolbarStraight;
	public final ToolBar freehandToolbar;

	/**
	 * Builds all items, indicators, menus and toolbars, taking one palette colour per item in
	 * creation order. It then selects the menu item that matches the initial line type and loads
	 * the saved density. itemLength, smallLength and indicatorScale size each Indicator, and
	 * sizeScale scales the icons they draw.
	 */
	public DrawModePath(ColorPalette palette, ActivityDrawingEditor editor, EditorController controller,
	                    float itemLength, float smallLength, float indicatorScale, float sizeScale) {
		super(editor, controller);

		// Each palette.next() call hands out the next colour, so changing the order in which items
		// are created changes their colours.
		objectPropertiesAction = new ActionItem(palette.next(), "Object Properties") {
			@Override
			public void perform() {
				controller.showObjectProperties();
			}
		};
		// Draws the object icon, and adds the outline width only while hints are enabled in the
		// app settings.
		outlineWidthIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawObjectIcon(itemLength * sizeScale);
				if (App.getSettings().isHintsEnabled()) {
					g2.drawOutlineWidth(getExtent() * sizeScale);
				}
			}
		};

		// Both gestures open the fill dialog with the active fill and the remembered fill of each
		// kind; perform passes false as the first argument and performAlternate passes true.
		// Holding the tool's monitor keeps setFill from changing these fields halfway through.
		fillAction = new ActionItem(palette.next(), "Choose Fill") {
			@Override
			public void performAlternate() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showMoveDialog(true, fillSource, solidFill, fillPattern, fillImage);
				}
			}

			@Override
			public void perform() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showMoveDialog(false, fillSource, solidFill, fillPattern, fillImage);
				}
			}
		};
		// Refills the badge painter from fillSource only when it is empty, so the painter is
		// rebuilt once after each fill change rather than on every draw.
		fillSizeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					float fillSize = getExtent() * sizeScale;
					if (fillShader.getFill() == null) {
						fillShader.setFill(fillSource, fillSize, fillSize);
					}
					g2.drawFillBadge(fillSize, fillShader);
				}
			}
		};

		// Same pattern as fillAction, using the stroke dialog and the stroke fields.
		strokeAction = new ActionItem(palette.next(), "Choose Stroke") {
			@Override
			public void performAlternate() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showStyleDialog(true, strokeStyle, fillFunction, gradientStroke);
				}
			}

			@Override
			public void perform() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showStyleDialog(false, strokeStyle, fillFunction, gradientStroke);
				}
			}
		};

		effectAction = new ActionItem(palette.next(), "Special Effect") {
			@Override
			public void performAlternate() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showTextDialog(true, effect, blurEffect, glowEffect, shadowEffect);
				}
			}

			@Override
			public void perform() {
				synchronized (DrawModePath.this) {
					DrawModePath.this.editor.showTextDialog(false, effect, blurEffect, glowEffect, shadowEffect);
				}
			}
		};
		// Rebuilds the stroke painter lazily, as fillSizeIndicator does for the fill.
		strokeSizeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					float strokeSize = getExtent() * sizeScale;
					if (strokePainter.getStroke() == null) {
						strokePainter.setStroke(strokeStyle, strokeSize, strokeSize);
					}
					g2.drawFilledBadge(strokeSize, strokePainter);
				}
			}
		};
		effectSizeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			// Kept per indicator so the blur cache survives between draws.
			ShapeDrawer.BlurCache blurCache = new ShapeDrawer.BlurCache();

			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					g2.drawEffect(getExtent() * sizeScale, effect, this.blurCache);
				}
			}
		};

		deselectAction = new ActionItem(palette.next(), "Deselect") {
			@Override
			public void perform() {
				DrawModePath.this.dropSelection();
			}
		};
		deselectSizeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					g2.drawDeselectIcon(getExtent() * sizeScale);
				}
			}
		};

		// Group of the line type items; it is local and is reached through the items it holds.
		ChoiceGroup editGroup = new ChoiceGroup(false);
		// Local item that puts the tool into PlaceAdding. Each line type item selects it, so
		// picking a line type also leaves the point editing modes.
		ChoiceItem addPointsItem = new ChoiceItem(palette.next(), "Add Points") {
			@Override
			public void onSelected() {
				DrawModePath.this.activateMode(EditState.PlaceAdding);
			}

			@Override
			public void onDeselected() {}
		};
		// First deselects the selected line type, which runs its onDeselected and detaches its
		// sub-toolbar, then switches to MovePoints.
		moveModeItem = new ChoiceItem(palette.next(), "Move Points") {
			@Override
			public void onSelected() {
				ChoiceItem currentSelection = editGroup.getSelected();
				if (currentSelection != null) {
					currentSelection.deselect();
				}
				DrawModePath.this.activateMode(EditState.MovePoints);
			}

			@Override
			public void onDeselected() {}
		};
		// Works like moveModeItem but enters the old EditMenu state.
		editMenuItem = new ChoiceItem(palette.next(), "Old Edit Mode") {
			@Override
			public void onSelected() {
				ChoiceItem currentSelection = editGroup.getSelected();
				if (currentSelection != null) {
					currentSelection.deselect();
				}
				DrawModePath.this.activateMode(EditState.EditMenu);
			}

			@Override
			public void onDeselected() {}
		};
		// Deselects the line type, attaches the focus toolbar when the tool is active and switches
		// to FocusMode; leaving the mode detaches the toolbar again.
		editModeItem = new ChoiceItem(palette.next(), "Edit Mode") {
			@Override
			public void onSelected() {
				ChoiceItem currentSelection = editGroup.getSelected();
				if (currentSelection != null) {
					currentSelection.deselect();
				}
				if (DrawModePath.this.active) {
					DrawModePath.this.model.toolbarHolder.attachToolBar(DrawModePath.this.pathToolbar);
				}
				DrawModePath.this.activateMode(EditState.FocusMode);
			}

			@Override
			public void onDeselected() {
				DrawModePath.this.model.toolbarHolder.detachToolBar();
			}
		};

		// The four mode items share one choice group.
		ChoiceGroup modeGroup = new ChoiceGroup(false);
		modeGroup.addItem(addPointsItem);
		modeGroup.addItem(moveModeItem);
		modeGroup.addItem(editMenuItem);
		modeGroup.addItem(editModeItem);

		// The edit menu indicator and the edit mode indicator draw the same icon.
		Indicator movePointsIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					g2.drawMovePointsIcon(getExtent() * sizeScale);
				}
			}
		};
		Indicator editMenuIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					g2.drawEditModeIcon(getExtent() * sizeScale);
				}
			}
		};
		Indicator editModeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				synchronized (DrawModePath.this) {
					g2.drawEditModeIcon(getExtent() * sizeScale);
				}
			}
		};

		// Selects addPointsItem and stores the line type; for straight lines it also attaches the
		// auto deselect toolbar while the tool is active.
		straightItemX = new ChoiceItem(palette.next(), "Straight Line") {
			@Override
			public void onSelected() {
				addPointsItem.select();
				DrawModePath.this.setLineType(LineType.Straight);
				if (DrawModePath.this.active) {
					DrawModePath.this.model.toolbarHolder.attachToolBar(DrawModePath.this.nodeToolbarStraight);
				}
			}

			// Detaches whichever sub-toolbar is attached at that moment.
			@Override
			public void onDeselected() {
				DrawModePath.this.model.toolbarHolder.detachToolBar();
			}
		};
		Indicator straightIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawLinearCurve(getExtent() * sizeScale);
			}
		};

		// Attaches the density and auto deselect toolbar, then switches to adding points with the
		// freehand line type.
		freehandItemX = new ChoiceItem(palette.next(), "Freehand") {
			@Override
			public void onSelected() {
				if (DrawModePath.this.active) {
					DrawModePath.this.model.toolbarHolder.attachToolBar(DrawModePath.this.freehandToolbar);
				}
				addPointsItem.select();
				DrawModePath.this.setLineType(LineType.Freehand);
			}

			@Override
			public void onDeselected() {
				DrawModePath.this.model.toolbarHolder.detachToolBar();
			}
		};
		Indicator freehandIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawFreehandIcon(getExtent() * sizeScale);
			}
		};

		// The pen, quadratic and cubic items attach no sub-toolbar.
		penToolItemX = new ChoiceItem(palette.next(), "Pen Tool") {
			@Override
			public void onSelected() {
				addPointsItem.select();
				DrawModePath.this.setLineType(LineType.PenTool);
			}

			@Override
			public void onDeselected() {}
		};
		Indicator penToolIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawPenNib(getExtent() * sizeScale);
			}
		};

		quadItemX = new ChoiceItem(palette.next(), "Quadratic Curve") {
			@Override
			public void onSelected() {
				addPointsItem.select();
				DrawModePath.this.setLineType(LineType.Quad);
			}

			@Override
			public void onDeselected() {}
		};
		Indicator quadIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawQuadCurve(getExtent() * sizeScale);
			}
		};

		cubicItemX = new ChoiceItem(palette.next(), "Cubic Curve") {
			@Override
			public void onSelected() {
				addPointsItem.select();
				DrawModePath.this.setLineType(LineType.Cubic);
			}

			@Override
			public void onDeselected() {}
		};
		Indicator cubicIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawCubicCurve(getExtent() * sizeScale);
			}
		};

		editGroup.addItem(straightItemX);
		editGroup.addItem(quadItemX);
		editGroup.addItem(cubicItemX);
		editGroup.addItem(freehandItemX);
		editGroup.addItem(penToolItemX);

		// Pop-up menu 240 dp wide. After each choice the main toolbar is refreshed, so
		// pathModeIndicator redraws with the new icon.
		PopupMenu lineTypeMenu = new PopupMenu(editor, DisplayUtil.dpToPixels(240.0F)) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				DrawModePath.this.pathEditToolbar.refresh();
			}
		};
		lineTypeMenu.addIndicatorItem(straightItemX, straightIndicator);
		lineTypeMenu.addIndicatorItem(quadItemX, quadIndicator);
		lineTypeMenu.addIndicatorItem(cubicItemX, cubicIndicator);
		lineTypeMenu.addIndicatorItem(freehandItemX, freehandIndicator);
		lineTypeMenu.addIndicatorItem(penToolItemX, penToolIndicator);
		// A spacer separates the line types from the editing modes. The old edit mode item is not
		// in this menu; only restoreState selects it.
		lineTypeMenu.addSpacer(2);
		lineTypeMenu.addIndicatorItem(moveModeItem, movePointsIndicator);
		lineTypeMenu.addIndicatorItem(editModeItem, editModeIndicator);

		// Opens the line type menu as a panel above the main toolbar.
		pathModeAction = new ActionItem(palette.next(), "Path Mode") {
			@Override
			public void perform() {
				DrawModePath.this.pathEditToolbar.drawPanelTop(lineTypeMenu);
			}
		};
		// While adding points, shows the icon of the selected line type; otherwise shows the icon
		// of the selected mode. In both cases it delegates to that item's indicator.
		pathModeIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				// The canvas is scaled around the delegated icon and restored before the corner
				// triangle is drawn, so the triangle uses the unscaled extent.
				g2.saveState();
				g2.scaleCanvas(sizeScale, sizeScale);
				Indicator lineIndicator;
				if (addPointsItem.isSelected()) {
					if (DrawModePath.this.straightItemX.isSelected()) {
						lineIndicator = straightIndicator;
						lineIndicator.draw(g2);
					} else if (DrawModePath.this.quadItemX.isSelected()) {
						lineIndicator = quadIndicator;
						lineIndicator.draw(g2);
					} else if (DrawModePath.this.cubicItemX.isSelected()) {
						lineIndicator = cubicIndicator;
						lineIndicator.draw(g2);
					} else if (DrawModePath.this.freehandItemX.isSelected()) {
						lineIndicator = freehandIndicator;
						lineIndicator.draw(g2);
					} else if (DrawModePath.this.penToolItemX.isSelected()) {
						lineIndicator = penToolIndicator;
						lineIndicator.draw(g2);
					}
				} else if (DrawModePath.this.moveModeItem.isSelected()) {
					lineIndicator = movePointsIndicator;
					lineIndicator.draw(g2);
				} else if (DrawModePath.this.editMenuItem.isSelected()) {
					lineIndicator = editMenuIndicator;
					lineIndicator.draw(g2);
				} else if (DrawModePath.this.editModeItem.isSelected()) {
					lineIndicator = editModeIndicator;
					lineIndicator.draw(g2);
				}
				g2.restoreState();
				g2.drawCornerTriangle(getExtent());
			}
		};
		// Shows a different icon while a path is held.
		Indicator editPathIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				if (DrawModePath.this.hasPath()) {
					g2.drawPathSelectedIcon(getExtent());
				} else {
					g2.drawEditPathIcon(getExtent() * sizeScale);
				}
			}
		};
		// The alternate gesture opens the path settings dialog. The normal gesture opens the path
		// menu from PathMenus, and when that returns false it highlights the Path Mode button
		// instead.
		editPathAction = new ActionItem(palette.next(), "Edit Path") {
			@Override
			public void performAlternate() {
				DrawModePath.this.showSettingsDialog();
			}

			@Override
			public void perform() {
				synchronized (DrawModePath.this) {
					if (!PathMenus.showPathMenu(DrawModePath.this)) {
						DrawModePath.this.showPathModeMenu();
					}
				}
			}
		};

		// The order of the addAction calls sets the order of the buttons.
		pathEditToolbar = new ToolBar(0.0F, ToolBar.Orientation.LeftRight, App.panelColor);
		pathEditToolbar.setCornerRounding(false, true, false, true);
		pathEditToolbar.addAction(pathModeAction, pathModeIndicator);
		pathEditToolbar.addAction(editPathAction, editPathIndicator);
		pathEditToolbar.addAction(fillAction, fillSizeIndicator);
		pathEditToolbar.addAction(strokeAction, strokeSizeIndicator);
		pathEditToolbar.addAction(effectAction, effectSizeIndicator);
		pathEditToolbar.addAction(objectPropertiesAction, outlineWidthIndicator);
		pathEditToolbar.addAction(deselectAction, deselectSizeIndicator);

		// Selecting the tool squares off the main toolbar's corners and activates the tool with
		// pathEditToolbar; deselecting rounds the corners again and deactivates it.
		pathToolAction = new ChoiceItem(palette.next(), "Path Tool") {
			@Override
			public void onSelected() {
				DrawModePath.this.model.mainToolbar.setCornerRounding(false, false, false, false);
				DrawModePath.this.model.activateTool(DrawModePath.this, DrawModePath.this.pathEditToolbar);
			}

			@Override
			public void onDeselected() {
				DrawModePath.this.model.mainToolbar.setCornerRounding(false, true, false, true);
				DrawModePath.this.model.deactivateTool(DrawModePath.this);
			}

			@Override
			public void onRefresh() {}
		};
		// The badge also reflects whether the model is editing a path.
		toolbarIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawLineSegmentBadge(getExtent() * sizeScale, DrawModePath.this.model.isEditingPath());
			}
		};

		// Repaints when the focus moved. When it did not, for example with no path, it points at
		// the Path Mode button.
		focusNextAction = new ActionItem(palette.next(), "Focus Next") {
			@Override
			public void perform() {
				if (DrawModePath.this.focusNext()) {
					DrawModePath.this.model.invalidate();
				} else {
					DrawModePath.this.showPathModeMenu();
				}
			}
		};
		focusNextIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawRotatedBlockArrow(getExtent() * sizeScale, 0.0F);
			}
		};
		// Same as focusNextAction, stepping backwards.
		focusPreviousAction = new ActionItem(palette.next(), "Focus Previous") {
			@Override
			public void perform() {
				if (DrawModePath.this.focusPrevious()) {
					DrawModePath.this.model.invalidate();
				} else {
					DrawModePath.this.showPathModeMenu();
				}
			}
		};
		focusPreviousIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawRotatedBlockArrow(getExtent() * sizeScale, 180.0F);
			}
		};
		// Draws one colour without using it, so the items after it take the following colours.
		palette.next();
		// Flips focus between nodes and edges, then repaints.
		switchFocusAction = new ActionItem(palette.next(), "Switch Focus between Nodes and Edges") {
			@Override
			public void perform() {
				DrawModePath.this.toggleFocusTarget();
				DrawModePath.this.model.invalidate();
			}
		};
		switchFocusIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawSwitchFocusIcon(getExtent() * sizeScale, DrawModePath.this.isFocusingEdges());
			}
		};

		// Provides the node type button of the focus toolbar; moveControlPoint reads its selected
		// type.
		nodeTypeEditor = new NodeTypeEditor(editor, this, palette, itemLength, smallLength, indicatorScale, sizeScale);

		pathToolbar = new ToolBar(0.0F, ToolBar.Orientation.BottomTop, App.panelColor);
		pathToolbar.setCornerRounding(false, false, true, true);
		pathToolbar.addAction(nodeTypeEditor.changeAction, nodeTypeEditor.indicator);
		pathToolbar.addAction(focusPreviousAction, focusPreviousIndicator);
		pathToolbar.addAction(focusNextAction, focusNextIndicator);
		pathToolbar.addAction(switchFocusAction, switchFocusIndicator);

		autoDeselect_Action = new ChoiceItem(palette.next(), "Auto Deselect") {
			@Override
			public void onSelected() {
				DrawModePath.this.setAutoDeselect(true);
			}

			@Override
			public void onDeselected() {
				DrawModePath.this.setAutoDeselect(false);
			}
		};
		if (isAutoDeselect()) {
			autoDeselect_Action.select();
		}
		autoDeselect_Indicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawDeselectIcon(getExtent() * sizeScale);
			}
		};

		// Deselecting densityAction hides the slider through its onDeselected; the toolbar is then
		// refreshed so the button shows as off.
		Runnable hideDensityPanelTask = new Runnable() {
			@Override
			public void run() {
				DrawModePath.this.densityAction.deselect();
				DrawModePath.this.freehandToolbar.refresh();
			}
		};

		// Slider for the normalised density; each change updates densityScale at once.
		densityPanel = new SliderBar(editor, itemLength * 0.75F, itemLength * 5.0F,
				Color.argb(255, 119, 156, 203), false, true) {
			@Override
			public void onValueChanged(float value) {
				DrawModePath.this.setNormalizedDensity(value);
				// Each change cancels the pending hide and schedules a new one 500 ms later, so
				// the slider stays while it is being moved and closes shortly after.
				Handler mainThreadHandler = App.getHandler();
				mainThreadHandler.removeCallbacks(hideDensityPanelTask);
				mainThreadHandler.postDelayed(hideDensityPanelTask, 500L);
			}

			@Override
			public void onValueChanging(float value) {
				onValueChanged(value);
			}
		};
		// The slider floats over the canvas and starts hidden until densityAction is selected.
		densityPanel.floating = true;
		densityPanel.getView().setVisibility(View.INVISIBLE);

		densityAction = new ChoiceItem(palette.next(), "Level of Detail (Node Density)") {
			@Override
			public void onSelected() {
				DrawModePath.this.densityPanel.getView().setVisibility(View.VISIBLE);
				// The panel hides itself again after 3 seconds.
				App.getHandler().postDelayed(hideDensityPanelTask, 3000L);
			}

			@Override
			public void onDeselected() {
				DrawModePath.this.densityPanel.getView().setVisibility(View.INVISIBLE);
			}
		};
		densityIndicator = new Indicator(itemLength, smallLength, indicatorScale) {
			@Override
			public void draw(ShapeDrawer g2) {
				g2.drawDensityIcon(getExtent() * sizeScale);
			}
		};

		// Sub-toolbars attached by the straight and freehand items and by onDown.
		nodeToolbarStraight = new ToolBar(0.0F, ToolBar.Orientation.BottomTop, App.panelColor);
		nodeToolbarStraight.setCornerRounding(false, false, true, true);
		nodeToolbarStraight.addAction(autoDeselect_Action, autoDeselect_Indicator);

		freehandToolbar = new ToolBar(0.0F, ToolBar.Orientation.BottomTop, App.panelColor);
		freehandToolbar.setCornerRounding(false, false, true, true);
		freehandToolbar.addAction(densityAction, densityIndicator);
		freehandToolbar.addAction(autoDeselect_Action, autoDeselect_Indicator);

		// Set initial edit state to match last saved state:
		if (editState == EditState.PlaceAdding) {
			// A null line type falls back to Freehand before the switch.
			if (lineType == null) {
				lineType = LineType.Freehand;
			}
			// Selecting an item runs its onSelected, which sets the line type and selects
			// addPointsItem. The tool is not active yet, so no sub-toolbar is attached.
			switch (lineType) {
				case Cubic:
					cubicItemX.select();
					break;
				case Freehand:
					freehandItemX.select();
					break;
				case Quad:
					quadItemX.select();
					break;
				case Straight:
					straightItemX.select();
					break;
				case PenTool:
					penToolItemX.select();
					break;
				default:
					break;
			}
		} else if (editState == EditState.MovePoints) {
			moveModeItem.select();
		} else {
			editModeItem.select();
		}
		// Runs last because it sets the slider's value, so densityPanel must already exist.
		loadDensity();
	}

	/**
	 * Builds an unattached item for a quadratic segment from three drawing points. It returns null
	 * when the segment's box, from BezierMath.addQuadExtrema, is no larger than the model's
	 * minimum item size in both directions. The path is stored relative to the box centre, and the
	 * item is placed at that centre.
	 */
	private ItemSingle createQuadItem(float srcX1, float srcY1, float srcX2, float srcY2, float srcX3, float srcY3,
	                                  boolean downDrag) {
		Bounds bounds = BezierMath.addQuadExtrema(new Bounds(), srcX1, srcY1, srcX2, srcY2, srcX3, srcY3);
		float w = bounds.getWidth();
		float h = bounds.getHeight();
		float selectionExt = model.getMinItemSize();
		// Example: with a minimum size of 4, a box of 3 by 3 gives null, while 3 by 5 passes
		// because only one side needs to exceed the minimum.
		if (w <= selectionExt && h <= selectionExt) {
			return null;
		}
		float midX = bounds.getCenterX();
		float midY = bounds.getCenterY();
		// Subtracting the centre puts the path in item-local coordinates: a span from 0 to 20 in x
		// has centre 10, so those points go to -10 and 10.
		LinePath path = new LinePath(srcX1 - midX, srcY1 - midY,
				srcX2 - midX, srcY2 - midY, srcX3 - midX, srcY3 - midY);
		path.setSettings(settings);
		// Auto smoothing is turned off on both nodes so the given control point is kept as placed.
		path.getNode(0).setAutoSmooth(false);
		path.getNode(1).setAutoSmooth(false);
		// When downDrag is false, the end node becomes a Corner node.
		if (!downDrag) {
			path.getNode(1).setType(ArrowTypes.ArrowStyle.Corner);
		}
		return wrapPath(path, midX, midY, w, h);
	}

	/**
	 * Moves the control handle at pathIndex to a point in drawing coordinates. The first call of a
	 * drag (dragActive true) executes and records a new CommandPathEdgeAnchor. Later calls change
	 * that recorded command through updateSegment, so one drag gives one undo step.
	 */
	private synchronized void moveControlPoint(boolean dragActive, int pathIndex, float endX, float endY) {
		if (currentItem != null && currentPathData != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			if (dragActive) {
				Action action = new CommandPathEdgeAnchor(this, currentItem, pathIndex, endX, endY);
				ArrowTypes.ArrowStyle nodeType;
				// Only in focus mode does the type chosen in the node type editor take part.
				if (isFocusMode()) {
					nodeType = nodeTypeEditor.getSelectedType();
				} else {
					nodeType = null;
				}
				// When that type can be applied at this handle, an EdgeLinkCommand runs before the
				// move inside one CompositeAction, so a single undo reverts both.
				if (nodeType != null && EdgeLinkCommand.isEdgeAvailable(currentItem, pathIndex, nodeType)) {
					EdgeLinkCommand firstMove = new EdgeLinkCommand(currentItem, pathIndex, nodeType);
					CompositeAction group = new CompositeAction();
					group.add(firstMove);
					group.add(action);
					group.setIndex(model.getCurrentIndex());
					history.executeAndRecord(group);
					model.invalidate();
					model.updateSelection();
				} else {
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
				}
				model.notifyModified();
			} else {
				// getRecentNotBatch should return the command recorded by the first call; anything
				// else means there is no command to update, and the case is only logged.
				Action action = history.getRecentNotBatch();
				if (action instanceof CommandPathEdgeAnchor) {
					// Repaints only when updateSegment reports a change.
					if (((CommandPathEdgeAnchor) action).updateSegment(currentItem, pathIndex, endX, endY)) {
						model.invalidate();
						model.updateSelection();
					}
				} else {
					Log.w("DrawModePath", "MoveControlPoint, Command History doesn't contain recent");
				}
			}
		}
	}

	/**
	 * @param dragActive whether this is the first input of the drag.
	 * @param pathIndex the index of the point to move.
	 * @param endX moved point x coordinate
	 * @param endY moved point y coordinate
	 */
	private synchronized void movePoint(boolean dragActive, int pathIndex, float endX, float endY) {
		if (currentItem != null && currentPathData != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			if (dragActive) {
				Action action = new CommandPathEdgeMarker(this, currentItem, pathIndex, endX, endY);
				action.setIndex(model.getCurrentIndex());
				history.executeAndRecord(action);
				model.invalidate();
				model.notifyModified();
			} else {
				// Uses getRecent, whereas moveControlPoint uses getRecentNotBatch.
				Action action = history.getRecent();
				if (!(action instanceof CommandPathEdgeMarker)) {
					Log.w("DrawModePath", "MovePoint, Command History doesn't contain recent");
					return;
				}
				// Stops without a repaint or selection update when updatePoint reports no change.
				if (!((CommandPathEdgeMarker) action).updatePoint(currentItem, pathIndex, endX, endY)) {
					return;
				}
				model.invalidate();
			}
			model.updateSelection();
		}
	}

	/**
	 * Like movePoint, but the first call attaches a LinePath.Length constraint for the focused
	 * edge, built from the item's transform scale and the grid. Later calls update the command and
	 * show its measurement label.
	 */
	private synchronized void movePointWithLength(boolean dragActive, int focusEdgeIndex, int pathIndex,
	                                              float endX, float endY) {
		if (currentItem != null && currentPathData != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			if (dragActive) {
				LinePath.Length newExpr = new LinePath.Length(focusEdgeIndex,
						LengthScale.of(currentItem.getTransform()), model.getGrid());
				Action action = new CommandPathEdgeMarker(this, currentItem, pathIndex, newExpr, endX, endY);
				action.setIndex(model.getCurrentIndex());
				history.executeAndRecord(action);
				model.invalidate();
				model.notifyModified();
				model.updateSelection();
			} else {
				Action action = history.getRecent();
				if (action instanceof CommandPathEdgeMarker) {
					CommandPathEdgeMarker mixedExpr = (CommandPathEdgeMarker) action;
					if (mixedExpr.updatePoint(currentItem, pathIndex, endX, endY)) {
						model.invalidate();
						model.updateSelection();
						model.showMeasurement(mixedExpr.getLabel());
					}
				} else {
					Log.w("DrawModePath", "MovePoint, Command History doesn't contain recent");
				}
			}
		}
	}

	/**
	 * Like movePointWithLength, but the constraint is a LinePath.Angle built from the item's
	 * rotation, its flip and the grid.
	 */
	private synchronized void movePointWithAngle(boolean dragActive, int focusEdgeIndex, int pathIndex,
	                                             float endX, float endY) {
		if (currentItem != null && currentPathData != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			if (dragActive) {
				double theta = currentItem.getRotation();
				ItemPlacement.Flip frame = currentItem.getFlip();
				LinePath.Angle newExpr = new LinePath.Angle(focusEdgeIndex, frame, theta, model.getGrid());
				Action action = new CommandPathEdgeMarker(this, currentItem, pathIndex, newExpr, endX, endY);
				action.setIndex(model.getCurrentIndex());
				history.executeAndRecord(action);
				model.invalidate();
				model.notifyModified();
				model.updateSelection();
			} else {
				Action action = history.getRecent();
				if (action instanceof CommandPathEdgeMarker) {
					CommandPathEdgeMarker mixedExpr = (CommandPathEdgeMarker) action;
					if (mixedExpr.updatePoint(currentItem, pathIndex, endX, endY)) {
						model.invalidate();
						model.updateSelection();
						model.showMeasurement(mixedExpr.getLabel());
					}
				} else {
					Log.w("DrawModePath", "MovePoint, Command History doesn't contain recent");
				}
			}
		}
	}

	/**
	 * Sets dragOffset so that touch position plus offset equals the grabbed control handle.
	 * Example: a handle at (100, 50) and a press at (96, 53) give (4, -3); a finger at (120, 60)
	 * then places the handle at (124, 57). When the handle cannot be read, the offset is zero.
	 */
	private synchronized void initControlPointDragOffset(float eventX, float eventY) {
		App.check(currentPathData != null && currentItem != null);
		if (currentPathData.getControlAt(currentItem, selectedPointIndex, dragOffset)) {
			dragOffset[0] -= eventX;
			dragOffset[1] -= eventY;
		} else {
			dragOffset[0] = 0.0F;
			dragOffset[1] = 0.0F;
		}
	}

	/**
	 * Same as initControlPointDragOffset, for the node in hoveredPointIndex, read with
	 * getHandleAt.
	 */
	private synchronized void initPointDragOffset(float eventX, float eventY) {
		App.check(currentPathData != null && currentItem != null);
		if (currentPathData.getHandleAt(currentItem, hoveredPointIndex, dragOffset)) {
			dragOffset[0] -= eventX;
			dragOffset[1] -= eventY;
		} else {
			dragOffset[0] = 0.0F;
			dragOffset[1] = 0.0F;
		}
	}

	/**
	 * Draws attention to the Path Mode button.
	 */
	private synchronized void showPathModeMenu() {
		pathEditToolbar.highlight(pathModeAction);
	}

	/** Commits the first points of the freehand stroke once enough have been collected. */
	private synchronized boolean commitFreehandPoints(int pointCount, float distanceThreshold) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null && currentPathData != null) {
			// A closed path takes no more points; the Deselect button is highlighted as the way to
			// start a new path.
			if (!isPathOpen()) {
				pathEditToolbar.highlight(deselectAction);
				return false;
			}
			// Simplifies the first pointCount samples in place using the given distance; false
			// means no edges are added yet.
			if (!pathPoints.simplifyPrefix(pointCount, distanceThreshold)) {
				return false;
			}
			// On an existing path, all simplified points of the chunk become appended edges in one
			// recorded command.
			Polyline.PointArray points = pathPoints.points(0, pointCount);
			if (points != null && points.size > 0) {
				Action action = new CommandPathEdgeSetting(this, currentItem, points);
				action.setIndex(model.getCurrentIndex());
				history.executeAndRecord(action);
				model.invalidate();
				model.updateSelection();
				model.notifyModified();
				return true;
			}
		} else {
			// Without a path, the first two points define the new item and its first cubic edge;
			// with fewer than two points nothing is created.
			if (!pathPoints.simplifyPrefix(pointCount, distanceThreshold)) {
				return false;
			}
			Polyline.Cursor cursor = pathPoints.cursor(0, pointCount);
			if (!cursor.next()) {
				return false;
			}
			float startX = cursor.x();
			float startY = cursor.y();
			if (!cursor.next()) {
				return false;
			}
			float endX = cursor.x();
			float endY = cursor.y();
			ShapeGroup source = model.getActiveLayer();
			// A minimum size of 0 means only two coinciding points give null.
			ItemSingle newPath = createPathItem(startX, startY, endX, endY, 0.0F,
					LinePath.EdgeType.Cubic, settings, fillSource, strokeStyle, effect);
			if (source != null && newPath != null && newPath.getPaintable() instanceof PaintablePath) {
				currentItem = newPath;
				currentPathData = (PaintablePath) newPath.getPaintable();
				// Adding the item, appending the remaining points from index 2 and switching the
				// active layer form one CompositeAction, so one undo removes the whole start of
				// the stroke.
				CompositeAction group = new CompositeAction();
				ElementAction add = new ElementAction(source, currentItem);
				LayerSwitchAction edgeLink = new LayerSwitchAction(new ItemChange(model.getSelectionState(), currentItem));
				group.setIndex(model.getCurrentIndex());
				group.add(add);
				Polyline.PointArray points = pathPoints.points(2, pointCount);
				if (points != null && points.size > 0) {
					group.add(new CommandPathEdgeSetting(this, currentItem, points));
				}
				group.add(edgeLink);
				model.setActiveLayer(edgeLink.getLayer());
				history.executeAndRecord(group);
				model.notifyModified();
				// From here the tool is adding to the new path, and later chunks go through the
				// existing-path branch.
				setPlacementState(PlacementState.Adding);
				placeStep = 2;
				if (deselectAction.setActive(true)) {
					pathEditToolbar.refresh();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the lines from an edge's nodes to its handles. The start handle line is hidden when
	 * the start node is auto smooth. A quadratic edge's single control is also joined to the end
	 * node unless that node is auto smooth. The end handle line is drawn whenever it exists.
	 */
	private void drawHandleLines(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			if (edgeData.hasHandle(0) && edgeData.startHandle != null) {
				if (!edgeData.startNode.isAutoSmooth()) {
					g2.drawLine(edgeData.startNode.getX(), edgeData.startNode.getY(),
							edgeData.startHandle.getX(), edgeData.startHandle.getY());
				}
				if (edgeData.getType() == LinePath.EdgeType.Quad && !edgeData.endNode.isAutoSmooth()) {
					g2.drawLine(edgeData.endNode.getX(), edgeData.endNode.getY(),
							edgeData.startHandle.getX(), edgeData.startHandle.getY());
				}
			}
			if (edgeData.hasHandle(1) && edgeData.endHandle != null) {
				g2.drawLine(edgeData.endNode.getX(), edgeData.endNode.getY(),
						edgeData.endHandle.getX(), edgeData.endHandle.getY());
			}
		}
	}

	private synchronized boolean isAutoDeselect() {
		return autoDeselect;
	}

	/**
	 * Draws the handle line that belongs to the end node of the given edge, used for the edge
	 * before the focused one. For a quadratic edge this is its single control, for a cubic edge
	 * its end handle. Nothing is drawn for linear edges, a missing handle, an auto smooth end node
	 * on a quadratic edge, or a null edge.
	 */
	private void drawEndHandleLine(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			float x1;
			float y1;
			float x2;
			LinePath.Edge.Handle handle;
			switch (edgeData.getType()) {
				case Quad:
					if (edgeData.hasHandle(0) && edgeData.startHandle != null && !edgeData.endNode.isAutoSmooth()) {
						x1 = edgeData.endNode.getX();
						y1 = edgeData.endNode.getY();
						x2 = edgeData.startHandle.getX();
						handle = edgeData.startHandle;
						break;
					}
					return;
				case Cubic:
					if (edgeData.hasHandle(1) && edgeData.endHandle != null) {
						x1 = edgeData.endNode.getX();
						y1 = edgeData.endNode.getY();
						x2 = edgeData.endHandle.getX();
						handle = edgeData.endHandle;
						break;
					}
					return;
				default:
					return;
			}
			g2.drawLine(x1, y1, x2, handle.getY());
		}
	}

	/**
	 * Counterpart for the start node of the given edge, used for the edge after the focused one. A
	 * cubic edge shows its start handle line even when the start node is auto smooth.
	 */
	private void drawStartHandleLine(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			switch (edgeData.getType()) {
				case Quad:
					if (edgeData.hasHandle(0) && edgeData.startHandle != null && !edgeData.startNode.isAutoSmooth()) {
						break;
					}
					return;
				case Cubic:
					if (edgeData.hasHandle(0) && edgeData.startHandle != null) {
						break;
					}
					return;
				default:
					return;
			}
			g2.drawLine(edgeData.startNode.getX(), edgeData.startNode.getY(),
					edgeData.startHandle.getX(), edgeData.startHandle.getY());
		}
	}

	/**
	 * Takes the freehand tolerance from DisplayUtil, converts it to drawing units and scales it by
	 * densityScale. Example: if it converts to 4 units at density 2, the tolerance is 4 × 0.25 =
	 * 1.
	 */
	private float getSimplifyTolerance() {
		float mid = DisplayUtil.getFreehandTolerance();
		return model.toDrawingScale(mid) * densityScale;
	}

	/**
	 * Draws a circle of the given radius at each handle the edge has, with no auto smooth test.
	 */
	private void drawHandlePoints(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			if (edgeData.hasHandle(0)) {
				LinePath.Edge.Handle startHandle = edgeData.startHandle;
				if (startHandle != null) {
					g2.drawCircle(startHandle.getX(), edgeData.startHandle.getY(), scale);
				}
			}
			if (edgeData.hasHandle(1)) {
				LinePath.Edge.Handle endHandle = edgeData.endHandle;
				if (endHandle != null) {
					g2.drawCircle(endHandle.getX(), edgeData.endHandle.getY(), scale);
				}
			}
		}
	}

	/** Only true if the freehand item is selected. */
	private synchronized boolean isFreehand() {
		return freehandItemX.isSelected();
	}

	/**
	 * Circle for the handle that drawEndHandleLine draws a line to, under the same conditions.
	 */
	private void drawEndHandlePoint(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			float x1;
			LinePath.Edge.Handle handle;
			switch (edgeData.getType()) {
				case Quad:
					if (edgeData.hasHandle(0) && edgeData.startHandle != null && !edgeData.endNode.isAutoSmooth()) {
						x1 = edgeData.startHandle.getX();
						handle = edgeData.startHandle;
						break;
					}
					return;
				case Cubic:
					if (edgeData.hasHandle(1)) {
						LinePath.Edge.Handle endHandle = edgeData.endHandle;
						if (endHandle != null) {
							x1 = endHandle.getX();
							handle = edgeData.endHandle;
							break;
						}
					}
					return;
				default:
					return;
			}
			g2.drawCircle(x1, handle.getY(), scale);
		}
	}

	/**
	 * Prepares the freehand buffer for a new stroke; returns false when the current path is
	 * closed. For an open path, PaintablePath.hitTestEndpoint receives the emptied buffer, and
	 * when it reports true the buffer is closed.
	 */
	private synchronized boolean beginFreehand(float eventX, float eventY) {
		pathPoints.clear();
		if (currentItem != null && currentPathData != null) {
			if (!isPathOpen()) {
				pathEditToolbar.highlight(deselectAction);
				return false;
			}
			if (currentPathData.hitTestEndpoint(currentItem, pathPoints)) {
				pathPoints.close();
			}
		} else {
			// Without a path, pan mode is turned off, and a start point already tapped (step 1 or
			// 2) seeds the buffer so the stroke begins there.
			model.setPanMode(false);
			int step = placeStep;
			if (step == 1) {
				pathPoints.add(strokeBaseX, strokeBaseY);
			} else if (step == 2) {
				pathPoints.add(strokeBaseX, strokeBaseY);
			}
		}
		return true;
	}

	/**
	 * Circle for the handle that drawStartHandleLine draws a line to, under the same conditions.
	 */
	private void drawStartHandlePoint(int edgeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Edge edgeData = editablePaths.getEdge(edgeIndex);
		if (edgeData != null) {
			LinePath.Edge.Handle handle;
			switch (edgeData.getType()) {
				case Quad:
					if (edgeData.hasHandle(0) && edgeData.startHandle != null && !edgeData.startNode.isAutoSmooth()) {
						handle = edgeData.startHandle;
						break;
					}
					return;
				case Cubic:
					if (edgeData.hasHandle(0)) {
						handle = edgeData.startHandle;
						if (handle != null) {
							break;
						}
					}
					return;
				default:
					return;
			}
			g2.drawCircle(handle.getX(), edgeData.startHandle.getY(), scale);
		}
	}

	/**
	 * Draws the collected freehand samples as a preview, only while the freehand item is selected
	 * and the buffer is not empty.
	 */
	private void drawFreehandStroke(ShapeDrawer g2, Viewport view) {
		if (isFreehand()) {
			g2.saveState();
			int count = pathPoints.size();
			if (count > 0) {
				Fill shaderFill = fillShader.getFill();
				int i = 1;
				boolean hasFill = shaderFill != null;
				// With a stroke in the painter, the samples form one Path drawn with that stroke's
				// paint; incReserve sizes the Path for the point count.
				if (strokePainter.getStroke() != null) {
					g2.setPaint(strokePainter.getPaint());
					Path path = g2.resetPath();
					path.incReserve(count);
					path.moveTo(pathPoints.xs[0], pathPoints.ys[0]);
					for (; i < count; i++) {
						path.lineTo(pathPoints.xs[i], pathPoints.ys[i]);
					}
					g2.drawPath(path);
				} else {
					if (hasFill) {
						g2.setPaint(fillShader.getPaint());
					} else {
						g2.setStrokeStyle(0.0F);
						g2.setPaintColor(Color.RED);
					}
					float startX = pathPoints.xs[0];
					float startY = pathPoints.ys[0];
					while (i < count) {
						float endX = pathPoints.xs[i];
						float endY = pathPoints.ys[i];
						g2.drawLine(startX, startY, endX, endY);
						i++;
						startY = endY;
						startX = endX;
					}
				}
				// Returns to the base paint before the saved state is restored.
				g2.useBasePaint();
			}
			g2.restoreState();
		}
	}

	/**
	 * Draws a circle at a node, or nothing when the index has no node.
	 */
	private void drawNodePoint(int nodeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Node nodeData = editablePaths.getNode(nodeIndex);
		if (nodeData != null) {
			g2.drawCircle(nodeData.getX(), nodeData.getY(), scale);
		}
	}

	/**
	 * Adds a drag sample to the freehand buffer; returns true when a chunk was committed to the
	 * path. A closed current path refuses input.
	 */
	private synchronized boolean continueFreehand(float endX, float endY) {
		if (currentItem != null && currentPathData != null && !isPathOpen()) {
			pathEditToolbar.highlight(deselectAction);
			return false;
		}
		// Past 50 samples, the first 50 are simplified and committed. removeFirst(49) keeps the
		// fiftieth sample as the first of the next chunk, so the committed and pending parts stay
		// joined. Example: at 51 samples, samples 0 to 49 are committed and samples 49 and 50
		// remain.
		if (pathPoints.size() == 0) {
			pathPoints.add(endX, endY);
		} else if (pathPoints.add(endX, endY) && pathPoints.size() > 50
				&& commitFreehandPoints(50, getSimplifyTolerance())) {
			pathPoints.removeFirst(49);
			pathPoints.close();
			return true;
		}
		return false;
	}

	/**
	 * Sets the paint colour by node type before drawing the node's circle; other types keep the
	 * colour already set.
	 */
	private void drawNodeTypePoint(int nodeIndex, float scale, LinePath editablePaths, ShapeDrawer g2) {
		LinePath.Node nodeData = editablePaths.getNode(nodeIndex);
		if (nodeData != null) {
			switch (nodeData.getType()) {
				case Corner:
					g2.setPaintColor(SymbolColors.colorOrange);
					break;
				case CornerLs:
					g2.setPaintColor(SymbolColors.colorDarkOrange);
					break;
				case Mirror:
					g2.setPaintColor(SymbolColors.colorLightGrey);
					break;
				case MirrorLs:
					g2.setPaintColor(SymbolColors.colorGrey);
					break;
				case Straight:
					g2.setPaintColor(Color.GREEN);
					break;
				case StraightLs:
					g2.setPaintColor(SymbolColors.colorGreen);
					break;
				default:
					break;
			}
			g2.drawCircle(nodeData.getX(), nodeData.getY(), scale);
		}
	}

	/**
	 * Finishes a freehand stroke at the end point; returns true unless the stroke was refused or
	 * too short. It either appends the simplified samples to the open current path, closing the
	 * path when the end lands on its start node, or creates a new path from the samples.
	 * Afterwards it deselects or refreshes, and empties the buffer.
	 */
	private synchronized boolean endFreehand(float ex, float ey) {
		CommandHistory history = model.getHistory();
		boolean grouped = false;
		App.check(history != null);
		// The tolerance is used to simplify the samples; snapDistance decides when the end counts
		// as touching the start.
		float hoverThreshold = getSimplifyTolerance();
		float snapDistance = strokeMetrics.snapDistance;
		if (currentItem != null && currentPathData != null) {
			if (!isPathOpen()) {
				pathEditToolbar.highlight(deselectAction);
				dropSelection();
				return false;
			}
			// Without a press, the last sample is replaced by the end point rather than kept.
			if (!isPressed()) {
				pathPoints.removeLast();
			}
			pathPoints.add(ex, ey);
			// Tested on the raw samples, before simplify changes the buffer.
			boolean areaClosed = currentPathData.hitTestNode(currentItem, pathPoints, snapDistance, ex, ey);
			if (pathPoints.simplify(hoverThreshold)) {
				if (areaClosed) {
					// With a press, every point except the last is appended and the path is
					// closed, all in one group. The last point lies at the start, so the closing
					// edge takes its place.
					if (isPressed()) {
						Polyline.PointArray points = pathPoints.points(0, pathPoints.size() - 1);
						if (points != null && points.size > 0) {
							CompositeAction group = new CompositeAction();
							CommandPathEdgeSetting append = new CommandPathEdgeSetting(this, currentItem, points);
							ClosePathCommand close = new ClosePathCommand(this, currentItem, LinePath.EdgeType.Cubic);
							group.add(append);
							group.add(close);
							group.setIndex(model.getCurrentIndex());
							history.executeAndRecord(group);
							grouped = true;
						}
					}
					// Otherwise the path is only closed, with a cubic closing edge.
					if (!grouped) {
						Action action = new ClosePathCommand(this, currentItem, LinePath.EdgeType.Cubic);
						action.setIndex(model.getCurrentIndex());
						history.executeAndRecord(action);
					}
				} else {
					// When the path is not being closed, every simplified point is appended.
					Polyline.PointArray points = pathPoints.points();
					if (points != null && points.size > 0) {
						Action action = new CommandPathEdgeSetting(this, currentItem, points);
						action.setIndex(model.getCurrentIndex());
						history.executeAndRecord(action);
					}
				}
			}
		} else {
			// Without a path the placement steps apply: a first gesture only records the start
			// point and moves to step 1, and a gesture at step 1 adds the end point to the
			// samples.
			if (isPressed()) {
				int step = placeStep;
				if (step == 0) {
					placeStep = 1;
					strokeBaseX = ex;
					strokeBaseY = ey;
				} else if (step == 1) {
					pathPoints.add(ex, ey);
				}
			} else {
				// Without a press, step 0 records the start and empties the buffer, while step 1
				// replaces the last sample with the end point.
				int step = placeStep;
				if (step == 0) {
					placeStep = 1;
					strokeBaseX = ex;
					strokeBaseY = ey;
					pathPoints.clear();
				} else if (step == 1) {
					pathPoints.removeLast();
					pathPoints.add(ex, ey);
				}
			}
			// Too few or unusable samples end the gesture with nothing created.
			if (!pathPoints.simplify(hoverThreshold)) {
				pathPoints.clear();
				return false;
			}
			// The returned flag decides below whether the new path is closed.
			boolean areaClosed = pathPoints.addSpacedFromStart(snapDistance, ex, ey);
			Polyline.Cursor cursor = pathPoints.iterator();
			if (!cursor.next()) {
				pathPoints.clear();
				return false;
			}
			float startX = cursor.x();
			float startY = cursor.y();
			if (!cursor.next()) {
				pathPoints.clear();
				return false;
			}
			float endX = cursor.x();
			float endY = cursor.y();
			// As in commitFreehandPoints, the item, its remaining points and the layer switch form
			// one group. For a closed stroke, the last sample is left out and a cubic closing edge
			// is added.
			ShapeGroup source = model.getActiveLayer();
			LinePath.EdgeType firstEdgeType = LinePath.EdgeType.Cubic;
			ItemSingle newPath = createPathItem(startX, startY, endX, endY, 0.0F, firstEdgeType,
					settings, fillSource, strokeStyle, effect);
			if (source != null && newPath != null && newPath.getPaintable() instanceof PaintablePath) {
				currentItem = newPath;
				currentPathData = (PaintablePath) newPath.getPaintable();
				CompositeAction group = new CompositeAction();
				ElementAction add = new ElementAction(source, currentItem);
				LayerSwitchAction edgeLink = new LayerSwitchAction(new ItemChange(model.getSelectionState(), currentItem));
				group.setIndex(model.getCurrentIndex());
				group.add(add);
				if (areaClosed) {
					Polyline.PointArray points = pathPoints.points(2, pathPoints.size() - 1);
					if (points != null && points.size > 0) {
						group.add(new CommandPathEdgeSetting(this, currentItem, points));
					}
					group.add(new ClosePathCommand(this, currentItem, firstEdgeType));
				} else {
					Polyline.PointArray points = pathPoints.points(2);
					if (points != null && points.size > 0) {
						group.add(new CommandPathEdgeSetting(this, currentItem, points));
					}
				}
				group.add(edgeLink);
				model.setActiveLayer(edgeLink.getLayer());
				history.executeAndRecord(group);
				setPlacementState(PlacementState.Adding);
				placeStep = 2;
				if (deselectAction.setActive(true)) {
					pathEditToolbar.refresh();
				}
			}
		}
		// Auto deselect drops the selection; otherwise the model repaints and is marked modified.
		if (isAutoDeselect()) {
			dropSelection();
		} else {
			model.invalidate();
			model.updateSelection();
			model.notifyModified();
		}
		// The buffer is emptied on every path that reaches this point.
		pathPoints.clear();
		return true;
	}

	/**
	 * Clears the model's selection. If anything was selected, it resets the tool with onUp and
	 * onDown(null) so it is placing a new path again. Returns whether a selection was cleared.
	 */
	private boolean dropSelection() {
		if (model.clearSelection(false)) {
			onUp();
			onDown(null);
			return true;
		}
		return false;
	}

	private synchronized void setAutoDeselect(boolean autoDeselect) {
		this.autoDeselect = autoDeselect;
	}

	/**
	 * Reads the saved line type from the "PathTool" preferences, falling back to Freehand when
	 * none is saved.
	 */
	public static LineType loadLineType() {
		String lineType = App.getContext().getSharedPreferences("PathTool", 0).getString("LineType", null);
		if (lineType == null) {
			return LineType.Freehand;
		}
		// valueOf throws IllegalArgumentException for a name that matches no constant, so renaming
		// a LineType constant affects stored values.
		LineType type = LineType.valueOf(lineType);
		return type == null ? LineType.Freehand : type;
	}

	/** Only true if the pen tool item is selected. */
	private synchronized boolean isPenTool() {
		return penToolItemX.isSelected();
	}

	/**
	 * Adds a pen-tool item to the active layer while placing. The add and a layer switch are
	 * grouped and begun as the active action instead of recorded, so later drags can still change
	 * the path before release commits it or cancel discards it. Returns false when not placing,
	 * with no active layer, or when the item is null, as for a segment below the minimum size.
	 */
	private synchronized boolean addNewItem(ItemSingle newItem) {
		boolean placing = isPlacing();
		boolean added = false;
		if (!placing) {
			return false;
		}
		CommandHistory history = model.getHistory();
		App.check(history != null);
		ShapeGroup source = model.getActiveLayer();
		if (source != null && newItem != null && newItem.getPaintable() instanceof PaintablePath) {
			this.currentItem = newItem;
			currentPathData = (PaintablePath) newItem.getPaintable();
			CompositeAction group = new CompositeAction();
			ElementAction add = new ElementAction(source, this.currentItem);
			LayerSwitchAction edgeLink = new LayerSwitchAction(new ItemChange(model.getSelectionState(), this.currentItem));
			group.add(add);
			group.add(edgeLink);
			group.setIndex(model.getCurrentIndex());
			model.setActiveLayer(edgeLink.getLayer());
			history.beginActive(group);
			if (deselectAction.setActive(true)) {
				pathEditToolbar.refresh();
			}
			added = true;
		}
		if (added) {
			placeStep = 2;
		}
		return added;
	}

	/**
	 * Pen tool placements: each one builds the item for its segment kind and passes it to
	 * addNewItem.
	 */
	private synchronized boolean addCubicPath(float x1, float y1, float x2, float y2, float x3, float y3,
	                                          float x4, float y4) {
		return addNewItem(createCubicItem(x1, y1, x2, y2, x3, y3, x4, y4));
	}

	/**
	 * Starts a new path from a drag or from two taps, with a first edge of the current edge type,
	 * or cubic while freehand. The item is begun as the active action, so dragNewPath can resize
	 * it until release commits it. A span no larger than the minimum item size in both directions
	 * creates nothing.
	 */
	private synchronized boolean addNewPath(float pressX, float pressY, float endX, float endY) {
		boolean placing = isPlacing();
		boolean added = false;
		if (!placing) {
			return false;
		}
		LinePath.EdgeType edgeType = isFreehand() ? LinePath.EdgeType.Cubic : this.edgeType;
		CommandHistory history = model.getHistory();
		App.check(history != null);
		ShapeGroup source = model.getActiveLayer();
		if (source != null) {
			ItemSingle newPath = createPathItem(pressX, pressY, endX, endY, model.getMinItemSize(), edgeType,
					settings, fillSource, strokeStyle, effect);
			if (newPath != null && newPath.getPaintable() instanceof PaintablePath) {
				currentItem = newPath;
				currentPathData = (PaintablePath) newPath.getPaintable();
				CompositeAction group = new CompositeAction();
				ElementAction add = new ElementAction(source, currentItem);
				LayerSwitchAction edgeLink = new LayerSwitchAction(new ItemChange(model.getSelectionState(), currentItem));
				group.add(add);
				group.add(edgeLink);
				group.setIndex(model.getCurrentIndex());
				model.setActiveLayer(edgeLink.getLayer());
				history.beginActive(group);
				if (deselectAction.setActive(true)) {
					pathEditToolbar.refresh();
				}
				added = true;
			}
		}
		if (added) {
			placeStep = 2;
		}
		return added;
	}

	/**
	 * Stores the line type by enum name; apply writes in the background.
	 */
	public static void saveLineType(LineType type) {
		SharedPreferences sp = App.getContext().getSharedPreferences("PathTool", 0);
		if (sp != null) {
			sp.edit().putString("LineType", type.name()).apply();
		}
	}

	private synchronized boolean addLinePath(float x1, float y1, float x2, float y2) {
		return addNewItem(createLineItem(x1, y1, x2, y2));
	}

	private synchronized boolean addQuadPath(float x1, float y1, float x2, float y2, float x3, float y3,
	                                         boolean downDrag) {
		return addNewItem(createQuadItem(x1, y1, x2, y2, x3, y3, downDrag));
	}

	/**
	 * Enables or disables Deselect and Object Properties. The non-short-circuit | makes both calls
	 * run, and the result is true if either state changed.
	 */
	private boolean updateActionStates(boolean enabled) {
		boolean result = deselectAction.setActive(enabled);
		return objectPropertiesAction.setActive(enabled) | result;
	}

	/**
	 * Resizes the uncommitted new path to the rectangle between the press and the current point,
	 * through tryResizeRect.
	 */
	private synchronized boolean dragNewPath(float pressX, float pressY, float endX, float endY) {
		ItemSingle item = this.currentItem;
		if (item != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null) {
				return pathData.tryResizeRect(item, pressX, pressY, endX, endY);
			}
		}
		return false;
	}

	/**
	 * Moves the end of the edge begun by addEdgeTo while the drag continues; returns false when
	 * the active action is not a CommandItemPathEdgeTo.
	 */
	private synchronized boolean updateEdgeTo(float step1X, float step1Y) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null && currentPathData != null) {
			Action action = history.getActive();
			if (action instanceof CommandItemPathEdgeTo && ((CommandItemPathEdgeTo) action).moveTo(step1X, step1Y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Switching mode refreshes the focus panel so it shows or clears the focus for the new state.
	 */
	private synchronized void activateMode(EditState state) {
		editState = state;
		updateFocusPanel();
		model.invalidate();
	}

	/**
	 * Pen helpers: each begins, without committing, a CommandPathEdgePenTo that appends a cubic,
	 * straight or quadratic edge to the open current path. Each returns false on a closed path or
	 * with no path. releasePen commits the action, and cancel can discard it.
	 */
	private synchronized boolean penToCubic(float c1x, float c1y, float c2x, float c2y, float endX, float endY) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null && !pathData.getPathData().isClosed()) {
				Action action = new CommandPathEdgePenTo(this, currentItem, c1x, c1y, c2x, c2y, endX, endY);
				action.setIndex(model.getCurrentIndex());
				history.beginActive(action);
				return true;
			}
		}
		return false;
	}

	/**
	 * Begins an edge to the given point, using the current edge type, as the active action;
	 * release commits it and cancel discards it.
	 */
	private synchronized boolean addEdgeTo(float pointX, float pointY) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null && !pathData.getPathData().isClosed()) {
				Action action = new CommandItemPathEdgeTo(this, currentItem, pointX, pointY, edgeType);
				action.setIndex(model.getCurrentIndex());
				history.beginActive(action);
				return true;
			}
		}
		return false;
	}

	private synchronized void setPlacementState(PlacementState state) {
		placementState = state;
	}

	private synchronized boolean penToLine(float pointX, float pointY) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null && !pathData.getPathData().isClosed()) {
				Action action = new CommandPathEdgePenTo(this, currentItem, pointX, pointY);
				action.setIndex(model.getCurrentIndex());
				history.beginActive(action);
				return true;
			}
		}
		return false;
	}

	/**
	 * adjustPerspective is passed to the command unchanged: addCurvePoint passes true and addPoint
	 * passes false.
	 */
	private synchronized boolean penToQuad(float c1x, float c1y, float outX, float outY, boolean adjustPerspective) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null && !pathData.getPathData().isClosed()) {
				Action action = new CommandPathEdgePenTo(this, currentItem, c1x, c1y, outX, outY, adjustPerspective);
				action.setIndex(model.getCurrentIndex());
				history.beginActive(action);
				return true;
			}
		}
		return false;
	}

	/**
	 * Changes the control of the active pen edge. firstControl is true when the anchor had no
	 * control yet, and type, which is Straight when snapped to the mirror and otherwise null, is
	 * passed to changeCurve unchanged.
	 */
	private synchronized boolean updatePenControl(boolean firstControl, float c1x, float c1y, ArrowTypes.ArrowStyle type) {
		CommandHistory history = model.getHistory();
		App.check(history != null);
		if (currentItem != null && currentPathData != null) {
			Action action = history.getActive();
			if (action instanceof CommandPathEdgePenTo
					&& ((CommandPathEdgePenTo) action).changeCurve(firstControl, c1x, c1y, type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the control of the uncommitted new path through tryMoveControl.
	 */
	private synchronized boolean updateNewPathControl(boolean downDrag, float outX, float outY) {
		ItemSingle item = this.currentItem;
		if (item != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null) {
				return pathData.tryMoveControl(item, downDrag, outX, outY);
			}
		}
		return false;
	}

	/**
	 * Creates an unattached path item between two points, with a first edge of the given type and
	 * the given settings and styles. Returns null when the span is no larger than selectionExt in
	 * both directions. Example: (10, 20) to (30, 20) gives a 20 by 0 item centred at (20, 20),
	 * whose path runs from (-10, 0) to (10, 0).
	 */
	private static ItemSingle createPathItem(float srcX1, float srcY1, float srcX2, float srcY2, float selectionExt,
	                                         LinePath.EdgeType firstLineType, LinePathSettings settings, Fill fillStyle,
	                                         Stroke lineStyle, Effect effect) {
		float w = Math.abs(srcX2 - srcX1);
		float h = Math.abs(srcY2 - srcY1);
		if (w <= selectionExt && h <= selectionExt) {
			return null;
		}
		float midX = (srcX1 + srcX2) * 0.5F;
		float midY = (srcY1 + srcY2) * 0.5F;
		LinePath smoothPath = new LinePath(srcX1 - midX, srcY1 - midY, srcX2 - midX, srcY2 - midY, firstLineType);
		smoothPath.setSettings(settings);
		PaintablePath pathData = new PaintablePath(w, h, smoothPath);
		ItemPlacement placement = new ItemPlacement();
		placement.setPosition(midX, midY);
		placement.setSize(w, h);
		ItemSingle item = new ItemSingle(placement, pathData);
		// Null styles are left unset on the item.
		if (fillStyle != null) {
			item.setFill(fillStyle);
		}
		if (lineStyle != null) {
			item.setStroke(lineStyle);
		}
		if (effect != null) {
			item.setEffect(effect);
		}
		return item;
	}

	/**
	 * Wraps a centred LinePath in an item placed at the given centre and size, with the tool's
	 * current fill, stroke and effect wherever they are not null.
	 */
	private ItemSingle wrapPath(LinePath path, float midX, float midY, float w, float h) {
		PaintablePath pathData = new PaintablePath(w, h, path);
		ItemPlacement placement = new ItemPlacement();
		placement.setPosition(midX, midY);
		placement.setSize(w, h);
		ItemSingle item = new ItemSingle(placement, pathData);
		Fill fillStyle = this.fillSource;
		if (fillStyle != null) {
			item.setFill(fillStyle);
		}
		Stroke lineStyle = strokeStyle;
		if (lineStyle != null) {
			item.setStroke(lineStyle);
		}
		Effect effect = this.effect;
		if (effect != null) {
			item.setEffect(effect);
		}
		return item;
	}

	/**
	 * Cubic counterpart of createQuadItem, sized by the box from BezierMath.addCubicExtrema.
	 */
	private ItemSingle createCubicItem(float srcX1, float srcY1, float srcX2, float srcY2, float srcX3, float srcY3,
	                                   float srcX4, float srcY4) {
		Bounds bounds = BezierMath.addCubicExtrema(new Bounds(), srcX1, srcY1, srcX2, srcY2, srcX3, srcY3, srcX4, srcY4);
		float w = bounds.getWidth();
		float h = bounds.getHeight();
		float selectionExt = model.getMinItemSize();
		if (w <= selectionExt && h <= selectionExt) {
			return null;
		}
		float midX = bounds.getCenterX();
		float midY = bounds.getCenterY();
		LinePath path = new LinePath(srcX1 - midX, srcY1 - midY, srcX2 - midX, srcY2 - midY,
				srcX3 - midX, srcY3 - midY, srcX4 - midX, srcY4 - midY);
		path.setSettings(settings);
		path.getNode(0).setAutoSmooth(false);
		path.getNode(1).setAutoSmooth(false);
		return wrapPath(path, midX, midY, w, h);
	}

	/**
	 * Straight counterpart: the box is the span of the two endpoints, and neither node is auto
	 * smooth.
	 */
	private ItemSingle createLineItem(float srcX1, float srcY1, float srcX2, float srcY2) {
		float w = Math.abs(srcX2 - srcX1);
		float h = Math.abs(srcY2 - srcY1);
		float selectionExt = model.getMinItemSize();
		if (w <= selectionExt && h <= selectionExt) {
			return null;
		}
		float midX = (srcX1 + srcX2) * 0.5F;
		float midY = (srcY1 + srcY2) * 0.5F;
		LinePath path = new LinePath(srcX1 - midX, srcY1 - midY, srcX2 - midX, srcY2 - midY);
		path.setSettings(settings);
		path.getNode(0).setAutoSmooth(false);
		path.getNode(1).setAutoSmooth(false);
		return wrapPath(path, midX, midY, w, h);
	}

	/**
	 * Focuses the next node, wrapping from the last node to the first; with nothing focused (-1)
	 * it starts at node 0. Example with 3 nodes: index 2 goes to 0, and index 0 goes to 1.
	 */
	public synchronized boolean focusNextPoint() {
		int count = getNodeCount();
		int index = focusedPointIndex;
		if (index >= count - 1) {
			return focusPoint(0);
		}
		index++;
		return focusPoint(index);
	}

	/**
	 * Steps backwards through nodes or edges, depending on focusTarget.
	 */
	public synchronized boolean focusPrevious() {
		switch (focusTarget) {
			case FocusPoints:
				return focusPreviousPoint();
			case FocusEdges:
				return focusPreviousEdge();
			default:
				return false;
		}
	}

	/**
	 * Wraps from the first edge, or from no focus, to the last edge; with no edges, focusEdge(-1)
	 * clears the focus.
	 */
	public synchronized boolean focusPreviousEdge() {
		int count = getEdgeCount();
		int index = focusedEdgeIndex;
		if (index <= 0) {
			count--;
			return focusEdge(count);
		}
		index--;
		return focusEdge(index);
	}

	/**
	 * The same wrap, for nodes.
	 */
	public synchronized boolean focusPreviousPoint() {
		int count = getNodeCount();
		int index = focusedPointIndex;
		if (index <= 0) {
			count--;
			return focusPoint(count);
		}
		index--;
		return focusPoint(index);
	}

	/**
	 * Pushes the current focus to the focus panel, or clears the panel when focus mode is off or
	 * the index is out of range. Does nothing while the tool is inactive.
	 */
	public synchronized void updateFocusPanel() {
		if (active) {
			if (editState == EditState.FocusMode) {
				FocusTarget target = focusTarget;
				if (target == FocusTarget.FocusPoints) {
					int count = getNodeCount();
					int index = focusedPointIndex;
					if (index >= 0 && index < count) {
						model.focusPanel.setFocusPoint2(index, getNodeType(index),
								hasPushedHandles(focusedPointIndex), !isAutoSmoothNode(focusedPointIndex));
						return;
					}
				} else if (target == FocusTarget.FocusEdges) {
					int count = getEdgeCount();
					int index = focusedEdgeIndex;
					if (index >= 0 && index < count) {
						model.focusPanel.setEdgeFocus(index, getEdgeType(index), isEdgeLocked(focusedEdgeIndex));
						return;
					}
				}
			}
			model.focusPanel.clearFocus();
		}
	}

	/**
	 * Focuses an edge and the node at its start; an index outside the edges clears both. Returns
	 * whether the focused edge changed.
	 */
	public synchronized boolean focusEdge(int index) {
		int prev = focusedEdgeIndex;
		int count = getEdgeCount();
		if (index >= 0 && index < count) {
			focusedEdgeIndex = index;
			focusedPointIndex = index;
			model.focusPanel.setEdgeFocus(index, getEdgeType(index), isEdgeLocked(index));
		} else {
			focusedPointIndex = -1;
			focusedEdgeIndex = -1;
			model.focusPanel.clearFocus();
		}
		return focusedEdgeIndex != prev;
	}

	/**
	 * Focuses a node and picks the edge that starts there. The last node of an open path starts no
	 * edge, so the last edge is used, or edge 0 if the path is closed. Example: in an open path
	 * with 4 nodes and 3 edges, node 3 focuses edge 2. Returns whether the focused node changed.
	 */
	public synchronized boolean focusPoint(int index) {
		int prev = focusedPointIndex;
		int count = getNodeCount();
		if (index >= 0 && index < count) {
			focusedPointIndex = index;
			focusedEdgeIndex = index;
			int edgeCount = getEdgeCount();
			if (focusedEdgeIndex >= edgeCount) {
				if (isClosed()) {
					focusedEdgeIndex = 0;
				} else {
					focusedEdgeIndex = edgeCount - 1;
				}
			}
			model.focusPanel.setFocusPoint2(index, getNodeType(index), hasPushedHandles(index), !isAutoSmoothNode(index));
		} else {
			focusedPointIndex = -1;
			focusedEdgeIndex = -1;
			model.focusPanel.clearFocus();
		}
		return focusedPointIndex != prev;
	}

	/**
	 * Loads the saved density, 1 by default, and moves the slider to match.
	 */
	public void loadDensity() {
		setDensity(App.getContext().getSharedPreferences("PathTool", 0).getFloat("Freehand_Density", 1.0F));
		densityPanel.setValue(getNormalizedDensity());
	}

	/**
	 * Maps the density range 0 to 5 onto the slider's scale.
	 */
	public float getNormalizedDensity() {
		return SliderBar.normalize(0.0, 5.0, freehandDensity);
	}

	/**
	 * Queries that read the current path take the model's drawing lock before the tool's monitor,
	 * the same order the editing commands below use. Returns null without a path.
	 */
	public LinePath.EdgeType getEdgeTypeAt(int index) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.getPathData().getEdgeTypeAt(index);
					}
				}
				return null;
			}
		}
	}

	/**
	 * Bakes the item's rotation into the path points with one recorded FlattenTransformCommand;
	 * nothing happens when there is no rotation.
	 */
	public void applyRotation() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null && hasRotation()) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new FlattenTransformCommand(this, currentItem);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.notifyModified();
					model.updateSelection();
				}
			}
		}
	}

	public boolean isEditingPath() {
		return model.isEditingPath();
	}

	/**
	 * Stores the density clamped to 0 to 5 and sets densityScale to 2 to the power of minus the
	 * density; a density of 1 gives 0.5, which halves the tolerance.
	 */
	public void setDensity(float density) {
		freehandDensity = Math.max(Math.min(density, 5.0F), 0.0F);
		double value = density;
		densityScale = (float) Math.pow(2.0, value * -1.0);
	}

	public boolean canJoin() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.getPathData().canJoin();
					}
				}
				return false;
			}
		}
	}

	/**
	 * Snapshot of the tool's style, mode and focus fields for restoreState. The settings object is
	 * stored by reference, and restoreState copies from it.
	 */
	public synchronized Object saveState() {
		SavedState state = new SavedState();
		state.editState = editState;
		state.settings = settings;
		state.lineType = lineType;
		state.edgeType = edgeType;
		state.solidFill = solidFill;
		state.fillPattern = fillPattern;
		state.fillImage = fillImage;
		state.fillSource = fillSource;
		state.fillFunction = fillFunction;
		state.gradientStroke = gradientStroke;
		state.strokeStyle = strokeStyle;
		state.blurEffect = blurEffect;
		state.glowEffect = glowEffect;
		state.shadowEffect = shadowEffect;
		state.effect = effect;
		state.focusTarget = focusTarget;
		state.focusedEdgeIndex = focusedEdgeIndex;
		state.focusedPointIndex = focusedPointIndex;
		state.nodeType = nodeTypeEditor.getSelectedType();
		state.autoDeselect = autoDeselect;
		return state;
	}

	/**
	 * Converts a slider position back to a density between 0 and 5.
	 */
	public void setNormalizedDensity(float normalizedRate) {
		setDensity(SliderBar.denormalize(0.0, 5.0, normalizedRate));
	}

	public boolean canSplit() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.getPathData().canSplit();
					}
				}
				return false;
			}
		}
	}

	public float getEdgeHitSize() {
		return DisplayUtil.getEdgeHitSize();
	}

	/**
	 * Edge count of the current path, or 0 when neither item nor path is set.
	 */
	public synchronized int getEdgeCount() {
		if (currentItem == null && currentPathData == null) {
			return 0;
		}
		return currentPathData.getPathData().getEdgeCount();
	}

	/**
	 * True only when there is a path and its item's rotation is not zero.
	 */
	public boolean hasRotation() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				ItemSingle item = this.currentItem;
				boolean rotated = false;
				if (item != null && currentPathData != null) {
					if (item.getRotation() != 0.0F) {
						rotated = true;
					}
					return rotated;
				}
				return false;
			}
		}
	}

	/**
	 * The drawn point size is 80% of the size returned by getPointHitSize, both in screen units
	 * before StrokeMetrics scales them by zoom.
	 */
	public float getPointSize() {
		return DisplayUtil.getPointSize() * 0.8F;
	}

	/**
	 * Node count of the current path, or 0 without one.
	 */
	public synchronized int getNodeCount() {
		if (currentItem == null && currentPathData == null) {
			return 0;
		}
		return currentPathData.getPathData().getNodeCount();
	}

	public boolean canClose() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.getPathData().canClose();
					}
				}
				return false;
			}
		}
	}

	public float getPointHitSize() {
		return DisplayUtil.getPointSize();
	}

	public synchronized boolean isClosed() {
		if (currentItem == null && currentPathData == null) {
			return false;
		}
		return currentPathData.getPathData().isClosed();
	}

	/**
	 * Answered by PaintablePath.hasPointAt for the current item; false without a path.
	 */
	public boolean isEdgeLocked(int edgeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				ItemSingle item = this.currentItem;
				if (item != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.hasPointAt(item, edgeIndex);
					}
				}
				return false;
			}
		}
	}

	/** Has a path ready for editing. */
	public synchronized boolean hasPath() {
		return currentItem != null && currentPathData != null;
	}

	public boolean canReverse() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.getPathData().canReverse();
					}
				}
				return false;
			}
		}
	}

	/**
	 * Adding means extending the current path and placing means starting a new one; both apply
	 * only in PlaceAdding.
	 */
	public synchronized boolean isAdding() {
		return editState == EditState.PlaceAdding && placementState == PlacementState.Adding;
	}

	/**
	 * Opens the settings dialog with the tool's own settings object.
	 */
	public void showSettingsDialog() {
		synchronized (this) {
			ActivityDrawingEditor activity = this.editor;
			if (activity != null) {
				activity.showLayerDialog(settings);
			}
		}
	}

	public synchronized boolean isMovingPoints() {
		return editState == EditState.MovePoints;
	}

	/**
	 * Starts a pen gesture at the snapped press point after clearing the snap flags. On an open
	 * path, penState is reloaded from the path; at the first placement step, the press becomes the
	 * anchor. Returns false when the current path is closed.
	 */
	public synchronized boolean beginPenStroke() {
		penState.clearSnaps();
		strokeBaseX = snappedDownX;
		strokeBaseY = snappedDownY;
		if (isAdding()) {
			if (!isPathOpen()) {
				pathEditToolbar.highlight(deselectAction);
				return false;
			}
			model.setPanMode(false);
			penState.syncWithPath();
		} else if (isPlacing() && placeStep == 0) {
			penState.setAnchor(snappedDownX, snappedDownY);
		}
		return true;
	}

	/** Closes the path with the edge type of the current tool. */
	public void closePath() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null && canClose()) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					boolean penTool = isPenTool();
					// The pen tool and the editing modes pass no closing edge type; freehand
					// closes with a cubic edge, and the other line types close with the current
					// edge type.
					LinePath.EdgeType connectionType = null;
					if (!penTool) {
						if (isFreehand()) {
							connectionType = LinePath.EdgeType.Cubic;
						} else if (!isMovingPoints() && !isFocusMode() && editState != EditState.EditMenu) {
							connectionType = edgeType;
						}
					}
					Action action = new ClosePathCommand(this, currentItem, connectionType);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	public synchronized boolean isPlacing() {
		return editState == EditState.PlaceAdding && placementState == PlacementState.Placing;
	}

	/**
	 * Draws the pen tool's preview. Returns false when the pen tool is not selected or the path
	 * being extended is closed. Otherwise it returns true, except when it is neither hovering nor
	 * at step 1 and no path is held; a true result makes drawOverlay stop.
	 */
	public boolean drawPenPreview(ShapeDrawer g2, Viewport view) {
		if (!isPenTool()) {
			return false;
		}
		if (isAdding() && !isPathOpen()) {
			return false;
		}
		StrokeMetrics metrics = strokeMetrics;
		float thinWidth = metrics.thinWidth;
		float thickWidth = metrics.thickWidth;
		float radius = metrics.penRadius;
		float innerWidth = metrics.penInnerWidth;
		float outerWidth = metrics.penOuterWidth;
		HoverType hover = this.hoverType;
		HoverType move = HoverType.MOVE;
		// Preview of the next edge following the cursor:
		if ((hover == move || isHovering() && !isPressed()) && (isAdding() && isPathOpen() || placeStep == 1)) {
			// With a control on the last anchor, the preview is a quadratic curve through that
			// control. Each shape is drawn twice, wide in blue, then thin in white.
			if (penState.hasControl) {
				Path path = g2.resetPath();
				path.moveTo(penState.anchorX, penState.anchorY);
				path.quadTo(penState.controlX, penState.controlY, hoverX, hoverY);
				g2.setPaintColor(Color.BLUE);
				g2.setRoundStroke(outerWidth);
				g2.drawPath(path);
				g2.setPaintColor(Color.WHITE);
				g2.setStrokeStyle(innerWidth);
				g2.drawPath(path);
			} else {
				g2.setPaintColor(Color.BLUE);
				g2.setRoundStroke(outerWidth);
				g2.drawLine(penState.anchorX, penState.anchorY, hoverX, hoverY);
				g2.setPaintColor(Color.WHITE);
				g2.setStrokeStyle(innerWidth);
				g2.drawLine(penState.anchorX, penState.anchorY, hoverX, hoverY);
			}
		}
		// Without hover, markers are drawn on the start and end nodes of the open path in item
		// space; the end marker is skipped during a hover move.
		if (isAdding() && isPathOpen() && !isHovering()) {
			g2.saveState();
			currentItem.drawTransformed(g2);
			currentPathData.translateCanvas(g2);
			LinePath path = currentPathData.getPathData();
			g2.setPaintColor(Color.BLUE);
			g2.setStrokeStyle(outerWidth);
			if (this.hoverType != move) {
				path.drawNodeMarker(path.getLastNodeIndex(), 1, g2, null, radius, false);
			}
			path.drawNodeMarker(0, 0, g2, null, radius, false);
			g2.setPaintColor(Color.WHITE);
			g2.setStrokeStyle(innerWidth);
			if (this.hoverType != move) {
				path.drawNodeMarker(path.getLastNodeIndex(), 1, g2, null, radius, false);
			}
			path.drawNodeMarker(0, 0, g2, null, radius, false);
			g2.restoreState();
			return true;
		}
		// When neither hovering nor at step 1, there is nothing more to draw.
		if (!isHovering() && placeStep != 1) {
			return currentItem != null && currentPathData != null;
		}
		// A start point without a control shows as a single circle at the stroke base.
		if (!penState.hasControl) {
			g2.setPaintColor(Color.BLUE);
			g2.setRoundStroke(outerWidth);
			g2.drawCircle(strokeBaseX, strokeBaseY, radius);
			g2.setPaintColor(Color.WHITE);
			g2.setStrokeStyle(innerWidth);
			g2.drawCircle(strokeBaseX, strokeBaseY, radius);
			return true;
		}
		accentPaint.setStrokeWidth(thinWidth);
		linePaint.setStrokeWidth(thickWidth);
		PenDragState state = penState;
		float anchorX = state.anchorX;
		float anchorY = state.anchorY;
		float controlX = state.controlX;
		float controlY = state.controlY;
		// The opposite handle mirrors the control through the anchor: anchor (10, 10) and control
		// (14, 13) give (6, 7).
		float outX = anchorX - (controlX - anchorX);
		float outY = anchorY - (controlY - anchorY);
		g2.setPaint(linePaint);
		g2.drawLine(outX, outY, controlX, controlY);
		g2.setPaint(accentPaint);
		int handleColor = SymbolColors.colorIvory;
		accentPaint.setColor(handleColor);
		g2.drawLine(outX, outY, controlX, controlY);
		g2.useBasePaint();
		g2.setPaintColor(Color.BLUE);
		g2.setStrokeStyle(outerWidth);
		g2.drawCircle(penState.anchorX, penState.anchorY, radius);
		g2.drawCircle(outX, outY, radius);
		g2.drawCircle(controlX, controlY, radius);
		g2.setPaintColor(Color.WHITE);
		g2.setStrokeStyle(innerWidth);
		g2.drawCircle(penState.anchorX, penState.anchorY, radius);
		g2.drawCircle(outX, outY, radius);
		g2.drawCircle(controlX, controlY, radius);
		// Snap markers appear only after the gesture has placed its point.
		if (pointPlaced) {
			// Snap markers for the start point and the mirrored control.
			if (penState.nearStart) {
				g2.setPaintColor(Color.WHITE);
				g2.setStrokeStyle(outerWidth);
				if (penState.hasStartControl) {
					g2.drawCircle(penState.startControlX, penState.startControlY, radius);
				}
				g2.drawCircle(anchorX, anchorY, radius);
				g2.setPaintColor(Color.MAGENTA);
				g2.setStrokeStyle(innerWidth);
				if (penState.hasStartControl) {
					g2.drawCircle(penState.startControlX, penState.startControlY, radius);
				}
				g2.drawCircle(anchorX, anchorY, radius);
			}
			// Marks the reflection of the stored mirror point through the anchor, which is the
			// position dragControl snaps to.
			if (penState.hasMirror) {
				float mirrorX = penState.anchorX + (penState.anchorX - penState.mirrorX);
				float mirrorY = penState.anchorY + (penState.anchorY - penState.mirrorY);
				g2.setPaintColor(Color.WHITE);
				g2.setStrokeStyle(outerWidth);
				g2.drawCircle(mirrorX, mirrorY, radius);
				g2.setPaintColor(Color.MAGENTA);
				g2.setStrokeStyle(innerWidth);
				g2.drawCircle(mirrorX, mirrorY, radius);
			}
			// The previous anchor keeps its handle line on screen while the new one is dragged.
			if (penState.prevHasControl) {
				float prevX = penState.prevAnchorX;
				float prevY = penState.prevAnchorY;
				float prevControlX = penState.prevControlX;
				float prevControlY = penState.prevControlY;
				float outX2 = prevX - (prevControlX - prevX);
				float outY2 = prevY - (prevControlY - prevY);
				g2.setPaint(linePaint);
				g2.drawLine(outX2, outY2, prevControlX, prevControlY);
				g2.setPaint(accentPaint);
				accentPaint.setColor(handleColor);
				g2.drawLine(outX2, outY2, prevControlX, prevControlY);
				g2.useBasePaint();
				g2.setPaintColor(Color.BLUE);
				g2.setStrokeStyle(outerWidth);
				g2.drawCircle(prevX, prevY, radius);
				g2.drawCircle(outX2, outY2, radius);
				g2.drawCircle(prevControlX, prevControlY, radius);
				g2.setPaintColor(Color.WHITE);
				g2.setStrokeStyle(innerWidth);
				g2.drawCircle(prevX, prevY, radius);
				g2.drawCircle(outX2, outY2, radius);
				g2.drawCircle(prevControlX, prevControlY, radius);
			}
		}
		return true;
	}

	/**
	 * Removes the edge at edgeIndex and breaks the path there, with one recorded
	 * RemoveAndBreakEdgeCommand.
	 */
	public void openAtEdge(int edgeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new RemoveAndBreakEdgeCommand(this, currentItem, edgeIndex);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Saves the line type and the density to the preferences.
	 */
	public void savePreferences() {
		saveLineType(lineType);
		saveDensity();
	}

	/**
	 * Aborts the current gesture in the way the mode needs and returns whether anything applied.
	 * Focus and move modes forget the grabbed indices, freehand drops its samples, placing
	 * discards the uncommitted new path, and adding discards a begun edge.
	 */
	public boolean cancel() {
		if (isFocusMode()) {
			selectedPointIndex = -1;
			hoveredIndex = -1;
			hoveredPointIndex = -1;
			dragActive = false;
			model.invalidate();
			return true;
		}
		if (isFreehand()) {
			pathPoints.clear();
			model.updateSelection();
			model.invalidate();
			return true;
		}
		if (editState == EditState.MovePoints) {
			selectedPointIndex = -1;
			hoveredIndex = -1;
			hoveredPointIndex = -1;
			dragActive = false;
			model.invalidate();
			return true;
		}
		if (isPlacing()) {
			if (currentItem != null && currentPathData != null) {
				// Discards the uncommitted path begun by addNewPath or addNewItem.
				model.getHistory().cancelActive();
				model.notifyModified();
				model.updateSelection();
				placeStep = 0;
				return true;
			}
			placeStep = 0;
			return true;
		}
		// Only a begun CommandItemPathEdgeTo is cancelled; true is returned either way.
		if (isAdding()) {
			if (pointPlaced) {
				CommandHistory history = model.getHistory();
				if (history.getActive() instanceof CommandItemPathEdgeTo) {
					history.cancelActive();
					model.notifyModified();
					model.updateSelection();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * For the pen tool, a hover entering the canvas reloads penState from the path; other hover
	 * types report true.
	 */
	public boolean updatePenHover() {
		if (!isPenTool()) {
			return false;
		}
		return hoverType != HoverType.ENTER || penState.syncWithPath();
	}

	/**
	 * Opens the path at the edge only if it is closed; returns whether it did.
	 */
	public boolean openIfClosed(int edgeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null && pathData.getPathData().isClosed()) {
						openAtEdge(edgeIndex);
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Restores the fields saved by saveState and selects the matching menu items, which runs their
	 * onSelected. The mode item is selected last, so its onSelected deselects the line type when a
	 * point editing mode is restored. PlaceAdding selects no mode item.
	 */
	public synchronized void restoreState(Object lastState) {
		if (lastState instanceof SavedState) {
			SavedState state = (SavedState) lastState;
			editState = state.editState;
			// Copies the values into the final settings object.
			settings.copyFrom(state.settings);
			lineType = state.lineType;
			edgeType = state.edgeType;
			solidFill = state.solidFill;
			fillPattern = state.fillPattern;
			fillImage = state.fillImage;
			fillSource = state.fillSource;
			fillFunction = state.fillFunction;
			gradientStroke = state.gradientStroke;
			strokeStyle = state.strokeStyle;
			blurEffect = state.blurEffect;
			glowEffect = state.glowEffect;
			shadowEffect = state.shadowEffect;
			effect = state.effect;
			focusTarget = state.focusTarget;
			focusedEdgeIndex = state.focusedEdgeIndex;
			focusedPointIndex = state.focusedPointIndex;
			autoDeselect = state.autoDeselect;
			nodeTypeEditor.setSelectedType(state.nodeType);

			// Update GUI state
			if (autoDeselect) {
				autoDeselect_Action.select();
			} else {
				autoDeselect_Action.deselect();
			}
			if (lineType == null) {
				lineType = LineType.Freehand;
			}
			switch (lineType) {
				case Cubic:
					cubicItemX.select();
					break;
				case Freehand:
					freehandItemX.select();
					break;
				case Quad:
					quadItemX.select();
					break;
				case Straight:
					straightItemX.select();
					break;
				case PenTool:
					penToolItemX.select();
					break;
				default:
					break;
			}
			EditState restored = editState;
			ChoiceItem modeItem;
			if (restored == EditState.MovePoints) {
				modeItem = moveModeItem;
			} else if (restored == EditState.FocusMode) {
				modeItem = editModeItem;
			} else {
				if (restored != EditState.EditMenu) {
					return;
				}
				modeItem = editMenuItem;
			}
			modeItem.select();
		}
	}

	/**
	 * Handles a pen drag and returns whether anything changed. On an open path, it drags the
	 * control of the placed point, or on the first drag adds a curve point at the press with its
	 * control at the finger. While placing, it drags the new path's control, sets the first
	 * anchor's control at step 0, or creates the first curved segment at step 1.
	 */
	public boolean dragPen() {
		penState.dragging = true;
		if (isAdding()) {
			if (isPathOpen()) {
				if (pointPlaced) {
					return penState.dragControl(snappedX, snappedY);
				}
				if (isPressed()) {
					pointPlaced = penState.addCurvePoint(snappedDownX, snappedDownY, snappedX, snappedY);
				}
				return pointPlaced;
			}
			// A closed path takes no pen points.
			pathEditToolbar.highlight(deselectAction);
		} else if (isPlacing()) {
			if (pointPlaced) {
				if (penState.dragNewControl(snappedX, snappedY)) {
					return true;
				}
			} else {
				int step = placeStep;
				if (step == 0) {
					if (isPressed()) {
						penState.setCurveAnchor(snappedDownX, snappedDownY, snappedX, snappedY);
						return true;
					}
				} else if (step == 1 && isPressed() && penState.placeCurveEnd(snappedDownX, snappedDownY, snappedX, snappedY)) {
					pointPlaced = true;
					return true;
				}
			}
		}
		return false;
	}

	public void splitEdge(int edgeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new SplitEdgeCommand(this, currentItem, edgeIndex);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Handles a pen release and returns whether it applied. On an open path, it places a straight
	 * or curved point, adds a close when the point snapped to the start, and commits. While
	 * placing, the first release only sets step 1; the second creates the first segment and
	 * switches to adding.
	 */
	public boolean releasePen() {
		penState.dragging = false;
		if (isAdding()) {
			if (isPathOpen()) {
				if (pointPlaced) {
					penState.dragControl(snappedX, snappedY);
				} else {
					pointPlaced = penState.addPoint(snappedX, snappedY);
				}
				PenDragState state = penState;
				if (state.nearStart) {
					// A start snap that also hit the start control closes with a Straight node,
					// otherwise with a Corner node; the close joins the same batch as the edge.
					ArrowTypes.ArrowStyle mirrorType = state.nearStartControl
							? ArrowTypes.ArrowStyle.Straight
							: ArrowTypes.ArrowStyle.Corner;
					model.getHistory().addToBatch(new ClosePathMergeCommand(this, currentItem, mirrorType));
				}
				// Commits the edge begun by addPoint or addCurvePoint.
				model.getHistory().commitActive();
				model.notifyModified();
				model.updateSelection();
				return true;
			}
			pathEditToolbar.highlight(deselectAction);
			dropSelection();
		} else if (isPlacing()) {
			if (pointPlaced) {
				penState.dragNewControl(snappedX, snappedY);
				model.getHistory().commitActive();
				model.notifyModified();
				model.updateSelection();
				setPlacementState(PlacementState.Adding);
			} else {
				int step = placeStep;
				if (step == 0) {
					if (isPressed()) {
						penState.setCurveAnchor(snappedDownX, snappedDownY, snappedX, snappedY);
					}
					// The first release moves to step 1 whether or not it ended a drag.
					placeStep = 1;
				} else if (step == 1 && penState.placeEnd(snappedDownX, snappedDownY)) {
					pointPlaced = true;
					model.getHistory().commitActive();
					model.notifyModified();
					model.updateSelection();
					setPlacementState(PlacementState.Adding);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Answered by PaintablePath.hasHandleAt; false without a path.
	 */
	public boolean hasPushedHandles(int index) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				ItemSingle item = this.currentItem;
				if (item != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						return pathData.hasHandleAt(item, index);
					}
				}
				return false;
			}
		}
	}

	@Override
	public synchronized boolean isActive() {
		boolean busy = super.isActive();
		if (busy) {
			return true;
		}
		if (isHovering() && isPressed()) {
			EditState state = editState;
			if (state == EditState.MovePoints) {
				return selectedPointIndex > -1 || hoveredPointIndex > -1;
			}
			if (state == EditState.FocusMode) {
				return selectedPointIndex > -1 || hoveredPointIndex > -1;
			}
			if (state == EditState.PlaceAdding) {
				return isAdding() && isPathOpen() || isPlacing();
			}
		}
		return false;
	}

	/**
	 * Writes the clamped density to the preferences.
	 */
	public void saveDensity() {
		SharedPreferences sp = App.getContext().getSharedPreferences("PathTool", 0);
		if (sp != null) {
			sp.edit().putFloat("Freehand_Density", freehandDensity).apply();
		}
	}

	/**
	 * Takes only the tool's monitor. Callers must pass an existing node index, because getNode's
	 * result is used without a null test.
	 */
	public boolean isAutoSmoothNode(int index) {
		synchronized (this) {
			if (currentItem != null) {
				PaintablePath pathData = currentPathData;
				if (pathData != null) {
					return pathData.getPathData().getNode(index).isAutoSmooth();
				}
			}
			return false;
		}
	}

	/**
	 * Falls back to Linear when there is no path or no edge at that index.
	 */
	public LinePath.EdgeType getEdgeType(int edgeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						LinePath.Edge edgeData = pathData.getPathData().getEdge(edgeIndex);
						if (edgeData != null) {
							return edgeData.getType();
						}
					}
				}
				return LinePath.EdgeType.Linear;
			}
		}
	}

	/**
	 * Called when the tool becomes active or the selection changes. It resets gesture and focus
	 * state and attaches the sub-toolbar of the current mode. When the history state names a path,
	 * it takes that path as the current item and adopts its styles.
	 */
	@Override
	public synchronized void onDown(HistoryState state) {
		active = true;
		setPlacementState(PlacementState.Placing);
		boolean changed = false;
		placeStep = 0;
		hoveredIndex = -1;
		// clearFocus also clears the focus panel.
		clearFocus();
		hoveredPointIndex = -1;
		selectedPointIndex = -1;
		if (isFocusMode()) {
			model.toolbarHolder.attachToolBar(pathToolbar);
		} else if (isFreehand()) {
			model.toolbarHolder.attachToolBar(freehandToolbar);
		} else if (straightItemX.isSelected()) {
			model.toolbarHolder.attachToolBar(nodeToolbarStraight);
		}
		// Only an ItemChange that reports a path becomes the current item; other states leave the
		// tool placing a new path.
		if (state instanceof ItemChange) {
			if (((ItemChange) state).isPath()) {
				currentItem = (ItemSingle) ((ItemChange) state).getElement();
				changed = syncStylesFromItem();
				(currentPathData = (PaintablePath) currentItem.getPaintable()).getPathData().applySettings(settings);
				setPlacementState(PlacementState.Adding);
				model.invalidate();
			}
			// Returns without refreshing the toolbar when neither the button states nor the styles
			// changed.
			if (!updateActionStates(true) && !changed) {
				return;
			}
		} else {
			if (!updateActionStates(false)) {
				return;
			}
		}
		pathEditToolbar.refresh();
	}

	/**
	 * Falls back to ArrowTypes.DEFAULT when there is no path or no node.
	 */
	public ArrowTypes.ArrowStyle getNodeType(int nodeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						LinePath.Node nodeData = pathData.getPathData().getNode(nodeIndex);
						if (nodeData != null) {
							return nodeData.getType();
						}
					}
				}
				return ArrowTypes.DEFAULT;
			}
		}
	}

	/**
	 * Drops the current path and all gesture and focus indices; the path itself stays in the
	 * drawing.
	 */
	@Override
	public synchronized void onUp() {
		active = false;
		currentItem = null;
		currentPathData = null;
		hoveredIndex = -1;
		clearFocus();
		hoveredPointIndex = -1;
		selectedPointIndex = -1;
		model.invalidate();
	}

	/** Opens a closed path by removing its closing edge. */
	public void openPath() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null && isClosed()) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new CommandPathOpen(this, currentItem);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Reverses the path with one recorded PathAddCommand when canReverse allows it.
	 */
	public void reversePath() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null && canReverse()) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new PathAddCommand(this, currentItem);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Routes a press by mode. Returns true when the base tool declines, so the event counts as
	 * handled; only the first pointer acts, and only while the tool is active.
	 */
	@Override
	public synchronized boolean press(int pointerId, int pointerCount, float touchX, float touchY,
	                                   float canvasX, float canvasY, boolean locked) {
		if (!super.press(pointerId, pointerCount, touchX, touchY, canvasX, canvasY, locked)) {
			return true;
		}
		if (pointerId == 0 && active) {
			if (!locked && locked) {
				strokeMetrics.update(model.toDrawingScale(1.0F));
			}
			// A press ends a pan started by an earlier drag that grabbed nothing.
			if (dragStarted) {
				dragStarted = false;
				model.setPanMode(false);
			}
			StrokeMetrics metrics = strokeMetrics;
			float pointHit = metrics.pointHitDistance;
			float edgeHit = metrics.edgeHitDistance;
			pointPlaced = false;
			// Move mode looks for a control handle first, then a node; the one found is grabbed
			// with its drag offset.
			if (editState == EditState.MovePoints) {
				ItemSingle item = this.currentItem;
				if (item != null) {
					PaintablePath pathData = currentPathData;
					if (pathData != null) {
						dragActive = false;
						if ((selectedPointIndex = pathData.indexOfNearPoint(item, canvasX, canvasY, pointHit)) >= 0) {
							dragActive = true;
							initControlPointDragOffset(canvasX, canvasY);
							model.invalidate();
							return true;
						}
						if ((hoveredPointIndex = currentPathData.indexOfHitPoint(this.currentItem, canvasX, canvasY, pointHit)) >= 0) {
							dragActive = true;
							initPointDragOffset(canvasX, canvasY);
							model.invalidate();
							return true;
						}
					}
				}
				return true;
			}
			// The pen tool starts its gesture here; the rest happens in drag and release.
			if (isPenTool()) {
				if (beginPenStroke()) {
					model.invalidate();
					return true;
				}
			} else {
				if (isFocusMode()) {
					if (this.currentItem != null && currentPathData != null) {
						boolean focusingEdges = isFocusingEdges();
						int none = -1;
						// When focusing edges, a control of the focused edge wins, then an end
						// node of that edge, then an edge joint, which only sets hoveredIndex so
						// release can focus that edge.
						if (focusingEdges) {
							dragActive = false;
							if (getFocusedEdge() >= 0) {
								selectedPointIndex = currentPathData.indexOfNearestControl(this.currentItem,
										canvasX, canvasY, pointHit, getFocusedEdge());
							} else {
								selectedPointIndex = -1;
							}
							if (selectedPointIndex >= 0) {
								dragActive = true;
								initControlPointDragOffset(canvasX, canvasY);
								model.invalidate();
								return true;
							}
							if (getFocusedEdge() >= 0) {
								hoveredPointIndex = currentPathData.indexOfNearestEnd(this.currentItem,
										canvasX, canvasY, pointHit, getFocusedEdge());
							} else {
								hoveredPointIndex = -1;
							}
							if (hoveredPointIndex >= 0) {
								dragActive = true;
								initPointDragOffset(canvasX, canvasY);
								model.invalidate();
								return true;
							}
							if ((hoveredIndex = currentPathData.indexOfNearestJoint(this.currentItem, canvasX, canvasY,
									pointHit, getFocusedEdge())) >= 0) {
								model.invalidate();
								return true;
							}
						} else if (isFocusingPoints()) {
							dragActive = false;
							boolean dragTarget = hasFocusedPoint();
							int focusedIndex = getFocusedPoint();
							selectedPointIndex = dragTarget
									? currentPathData.indexOfNearestHandle(this.currentItem, canvasX, canvasY,
									pointHit, focusedIndex)
									: none;
							if (selectedPointIndex >= 0) {
								dragActive = true;
								initControlPointDragOffset(canvasX, canvasY);
								model.invalidate();
								return true;
							}
							int foundPoint;
							if (dragTarget) {
								if ((hoveredPointIndex = currentPathData.indexOfNearestAnchor(this.currentItem,
										canvasX, canvasY, pointHit, focusedIndex)) >= 0) {
									dragActive = true;
									initPointDragOffset(canvasX, canvasY);
									model.invalidate();
									return true;
								}
								foundPoint = currentPathData.indexOfHitPoint(this.currentItem, canvasX, canvasY, pointHit);
							} else {
								foundPoint = currentPathData.indexOfHitPoint(this.currentItem, canvasX, canvasY, pointHit);
							}
							hoveredPointIndex = foundPoint;
						}
					}
					return true;
				}
				// Freehand starts its sample buffer at the snapped press point.
				if (isFreehand()) {
					beginFreehand(snappedX, snappedY);
					model.invalidate();
					return true;
				}
				// The old edit mode records a node hit, or failing that an edge start within the
				// edge hit distance, for release to open the matching menu.
				if (editState == EditState.EditMenu) {
					ItemSingle item = this.currentItem;
					if (item != null) {
						PaintablePath pathData = currentPathData;
						if (pathData != null) {
							if ((hoveredPointIndex = pathData.indexOfHitPoint(item, canvasX, canvasY, pointHit)) < 0) {
								if ((hoveredIndex = currentPathData.indexOfNearestStart(this.currentItem, canvasX, canvasY,
										edgeHit, -1)) < 0) {
									return true;
								}
							}
							model.invalidate();
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Records one GroupCommand on the current path.
	 */
	public void resetHandles() {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new GroupCommand(this, currentItem);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.notifyModified();
					model.updateSelection();
				}
			}
		}
	}

	/**
	 * Stores the new effect and the remembered effect of each kind. With a current item, it
	 * records a ReplaceItemAction carrying the effect. Runs without the tool's monitor.
	 */
	public void setEffect(Effect effectSet, EdgeBlurEffect blurEffect, GlowEffect glowEffect,
	                      ShadowEffect shadowEffect) {
		this.effect = effectSet;
		this.blurEffect = blurEffect;
		this.glowEffect = glowEffect;
		this.shadowEffect = shadowEffect;
		if (currentItem != null) {
			CommandHistory history = model.getHistory();
			Action action = new ReplaceItemAction(currentItem, effectSet);
			action.setIndex(model.getCurrentIndex());
			history.executeAndRecord(action);
			model.invalidate();
			model.notifyModified();
			model.updateSelection();
		}
	}

	/**
	 * Draws the editing overlay for the current mode over the drawing; nothing is drawn while the
	 * tool is inactive.
	 */
	@Override
	public synchronized void drawOverlay(ShapeDrawer g2, Viewport view, boolean selected) {
		if (!active) {
			return;
		}
		// Metrics are refreshed each frame from the view, so sizes follow the zoom.
		strokeMetrics.update(view.toWorldLength(1.0F));
		float thinWidth = view.toWorldLength(DisplayUtil.lineWidth(0.65F));
		float thickWidth = view.toWorldLength(DisplayUtil.lineWidth(0.95F));
		int dimmedColor = Color.argb(150, 255, 100, 100);
		StrokeMetrics metrics = strokeMetrics;
		float radius = metrics.radius;
		float lineWidth = metrics.thinLineWidth;
		float outlineWidth = metrics.thickLineWidth;
		// When the pen tool preview applies, it replaces the rest of the overlay.
		if (drawPenPreview(g2, view)) {
			return;
		}
		// After the first tap of a two-tap placement, a red ring marks the start point.
		if (isPlacing() && placeStep == 1) {
			accentPaint.setStrokeWidth(lineWidth);
			linePaint.setStrokeWidth(outlineWidth);
			g2.drawCircleWithPaint(strokeBaseX, strokeBaseY, radius, linePaint);
			accentPaint.setColor(Color.RED);
			g2.drawCircleWithPaint(strokeBaseX, strokeBaseY, radius, accentPaint);
		}
		// The freehand preview is drawn before the path markers, so the markers sit on top.
		drawFreehandStroke(g2, view);
		if (currentItem != null) {
			PaintablePath pathData = currentPathData;
			if (pathData != null) {
				LinePath path = pathData.getPathData();
				int edgeCount = path.getEdgeCount();
				int nodeCount = path.getNodeCount();
				path.isClosed();
				EditState state = editState;
				int i = 0;
				// Old edit mode draws all edges and nodes wide and then in green, auto smooth
				// nodes as circles and others as squares, with the hovered node or edge in red.
				if (state == EditState.EditMenu) {
					g2.saveState();
					currentItem.drawTransformed(g2);
					currentPathData.translateCanvas(g2);
					accentPaint.setColor(Color.GREEN);
					accentPaint.setStrokeWidth(thinWidth);
					linePaint.setStrokeWidth(thickWidth);
					// The first loop gives every edge the wide under-stroke; the second draws the
					// green stroke on all edges except the hovered one, which is drawn in red
					// afterwards.
					for (int j = 0; j < edgeCount; j++) {
						path.drawEdge(j, g2, linePaint);
					}
					for (int j = 0; j < edgeCount; j++) {
						if (j != hoveredIndex) {
							path.drawEdge(j, g2, accentPaint);
						}
					}
					accentPaint.setColor(Color.GREEN);
					g2.setPaint(linePaint);
					for (int j = 0; j < nodeCount; j++) {
						if (j != hoveredPointIndex) {
							LinePath.Node node = path.getNode(j);
							if (node != null) {
								if (node.isAutoSmooth()) {
									g2.drawCircle(node.getX(), node.getY(), radius);
								} else {
									g2.drawCenteredRect(node.getX(), node.getY(), 2.0F * radius, 2.0F * radius);
								}
							}
						}
					}
					g2.setPaint(accentPaint);
					for (; i < nodeCount; i++) {
						if (i != hoveredPointIndex) {
							LinePath.Node node = path.getNode(i);
							if (node != null) {
								if (node.isAutoSmooth()) {
									g2.drawCircle(node.getX(), node.getY(), radius);
								} else {
									g2.drawCenteredRect(node.getX(), node.getY(), 2.0F * radius, 2.0F * radius);
								}
							}
						}
					}
					if (hoveredPointIndex >= 0) {
						accentPaint.setColor(Color.RED);
						LinePath.Node node = path.getNode(hoveredPointIndex);
						if (node != null) {
							if (node.isAutoSmooth()) {
								g2.drawCircle(node.getX(), node.getY(), radius);
							} else {
								g2.drawCenteredRect(node.getX(), node.getY(), 2.0F * radius, 2.0F * radius);
							}
						}
					} else if (hoveredIndex >= 0) {
						accentPaint.setColor(Color.RED);
						path.drawEdge(hoveredIndex, g2, accentPaint);
						path.drawEdgeHighlight(hoveredIndex, g2, accentPaint);
					}
					g2.useBasePaint();
				} else if (isFocusMode()) {
					g2.saveState();
					currentItem.drawTransformed(g2);
					currentPathData.translateCanvas(g2);
					boolean focusingEdges = isFocusingEdges();
					LinePath.Edge edgeData = null;
					if (focusingEdges) {
						int edgeIndex = getFocusedEdge();
						if (edgeIndex >= 0) {
							edgeData = path.getEdge(edgeIndex);
						}
						if (edgeData != null) {
							accentPaint.setStrokeWidth(lineWidth);
							linePaint.setStrokeWidth(outlineWidth);
							LinePath.EdgeType type = edgeData.getType();
							LinePath.EdgeType linear = LinePath.EdgeType.Linear;
							// Handle lines of the neighbouring edges are shown as well, because
							// they meet at the focused edge's end nodes.
							if (type != linear) {
								g2.setPaint(linePaint);
								int prevIndex = edgeIndex - 1;
								drawEndHandleLine(prevIndex, radius, path, g2);
								drawHandleLines(edgeIndex, radius, path, g2);
								int nextIndex = edgeIndex + 1;
								drawStartHandleLine(nextIndex, radius, path, g2);
								g2.setPaint(accentPaint);
								accentPaint.setColor(SymbolColors.colorIvory);
								drawEndHandleLine(prevIndex, radius, path, g2);
								drawHandleLines(edgeIndex, radius, path, g2);
								drawStartHandleLine(nextIndex, radius, path, g2);
							}
							g2.setPaint(linePaint);
							drawNodePoint(edgeIndex, radius, path, g2);
							int nextIndex = edgeIndex + 1;
							drawNodePoint(nextIndex, radius, path, g2);
							accentPaint.setColor(Color.GREEN);
							g2.setPaint(accentPaint);
							drawNodeTypePoint(edgeIndex, radius, path, g2);
							drawNodeTypePoint(nextIndex, radius, path, g2);
							if (edgeData.getType() != linear) {
								g2.setPaint(linePaint);
								int prevIndex = edgeIndex - 1;
								drawEndHandlePoint(prevIndex, radius, path, g2);
								drawHandlePoints(edgeIndex, radius, path, g2);
								drawStartHandlePoint(nextIndex, radius, path, g2);
								g2.setPaint(accentPaint);
								accentPaint.setColor(Color.CYAN);
								drawEndHandlePoint(prevIndex, radius, path, g2);
								drawHandlePoints(edgeIndex, radius, path, g2);
								drawStartHandlePoint(nextIndex, radius, path, g2);
							}
							accentPaint.setColor(Color.RED);
							path.drawEdgeHighlight(edgeIndex, g2, accentPaint);
							// During a drag of an end node in free mode, the whole non-linear edge
							// is redrawn in red.
							if (hoveredPointIndex >= 0 && model.focusPanel.getEdgeType() != linear
									&& model.focusPanel.isFreelySelected()) {
								path.drawEdge(edgeIndex, g2, accentPaint);
							}
						} else {
							// With no edge focused, every edge is highlighted in dimmed red as a
							// choice.
							accentPaint.setStrokeWidth(strokeMetrics.legacyThinWidth);
							accentPaint.setColor(dimmedColor);
							for (; i < edgeCount; i++) {
								path.drawEdgeHighlight(i, g2, accentPaint);
							}
						}
					} else if (isFocusingPoints()) {
						g2.setPaint(accentPaint);
						accentPaint.setColor(dimmedColor);
						boolean hasFocus = hasFocusedPoint();
						int focusedIndex = getFocusedPoint();
						// With no node focused, every node is drawn dimmed.
						if (!hasFocus) {
							accentPaint.setStrokeWidth(strokeMetrics.legacyThinWidth);
							for (; i < nodeCount; i++) {
								drawNodePoint(i, radius, path, g2);
							}
						}
						accentPaint.setStrokeWidth(lineWidth);
						linePaint.setStrokeWidth(outlineWidth);
						LinePath.Node focusedNode = hasFocus ? path.getNode(focusedIndex) : null;
						if (focusedNode != null) {
							g2.setPaint(linePaint);
							int prevIndex = focusedIndex - 1;
							drawEndHandleLine(prevIndex, radius, path, g2);
							drawStartHandleLine(focusedIndex, radius, path, g2);
							g2.setPaint(accentPaint);
							accentPaint.setColor(SymbolColors.colorIvory);
							drawEndHandleLine(prevIndex, radius, path, g2);
							drawStartHandleLine(focusedIndex, radius, path, g2);
							g2.setPaint(linePaint);
							drawNodePoint(focusedIndex, radius, path, g2);
							g2.setPaint(accentPaint);
							drawNodeTypePoint(focusedIndex, radius, path, g2);
							g2.setPaint(linePaint);
							drawEndHandlePoint(prevIndex, radius, path, g2);
							drawStartHandlePoint(focusedIndex, radius, path, g2);
							g2.setPaint(accentPaint);
							accentPaint.setColor(Color.CYAN);
							drawEndHandlePoint(prevIndex, radius, path, g2);
							drawStartHandlePoint(focusedIndex, radius, path, g2);
						}
					}
					// The grabbed handle, node or joint is marked in red.
					if (selectedPointIndex >= 0) {
						accentPaint.setColor(Color.RED);
						LinePath.Edge.Handle handle = path.getHandle(selectedPointIndex);
						if (handle != null) {
							g2.drawCircle(handle.getX(), handle.getY(), radius);
						}
					} else if (hoveredPointIndex < 0) {
						if (hoveredIndex >= 0) {
							accentPaint.setColor(Color.RED);
							path.drawEdgeHighlight(hoveredIndex, g2, accentPaint);
						}
					} else {
						accentPaint.setColor(Color.RED);
						LinePath.Node node = path.getNode(hoveredPointIndex);
						if (node != null) {
							g2.drawCircle(node.getX(), node.getY(), radius);
						}
					}
					g2.useBasePaint();
				} else if (editState == EditState.MovePoints) {
					g2.saveState();
					currentItem.drawTransformed(g2);
					currentPathData.translateCanvas(g2);
					accentPaint.setStrokeWidth(lineWidth);
					linePaint.setStrokeWidth(outlineWidth);
					g2.setPaint(linePaint);
					for (int j = 0; j < edgeCount; j++) {
						drawHandleLines(j, radius, path, g2);
					}
					g2.setPaint(accentPaint);
					accentPaint.setColor(SymbolColors.colorIvory);
					for (int j = 0; j < edgeCount; j++) {
						drawHandleLines(j, radius, path, g2);
					}
					g2.setPaint(linePaint);
					for (int j = 0; j < nodeCount; j++) {
						drawNodePoint(j, radius, path, g2);
					}
					g2.setPaint(accentPaint);
					for (int j = 0; j < nodeCount; j++) {
						drawNodeTypePoint(j, radius, path, g2);
					}
					g2.setPaint(linePaint);
					for (int j = 0; j < edgeCount; j++) {
						drawHandlePoints(j, radius, path, g2);
					}
					g2.setPaint(accentPaint);
					accentPaint.setColor(Color.CYAN);
					for (; i < edgeCount; i++) {
						drawHandlePoints(i, radius, path, g2);
					}
					if (selectedPointIndex >= 0) {
						accentPaint.setColor(Color.RED);
						LinePath.Edge.Handle handle = path.getHandle(selectedPointIndex);
						if (handle != null) {
							g2.drawCircle(handle.getX(), handle.getY(), radius);
						}
					} else if (hoveredPointIndex < 0) {
						if (hoveredIndex >= 0) {
							accentPaint.setColor(Color.RED);
							path.drawEdge(hoveredIndex, g2, accentPaint);
							path.drawEdgeHighlight(hoveredIndex, g2, accentPaint);
						}
					} else {
						accentPaint.setColor(Color.RED);
						LinePath.Node node = path.getNode(hoveredPointIndex);
						if (node != null) {
							g2.drawCircle(node.getX(), node.getY(), radius);
						}
					}
					g2.useBasePaint();
				} else {
					// Otherwise, only an open path being extended, outside hover, gets markers on
					// its first and last nodes.
					if (!isAdding() || !isPathOpen() || isHovering()) {
						return;
					}
					accentPaint.setStrokeWidth(lineWidth);
					linePaint.setStrokeWidth(outlineWidth);
					g2.saveState();
					currentItem.drawTransformed(g2);
					currentPathData.translateCanvas(g2);
					path.drawNodeMarker(0, 0, g2, linePaint, radius, false);
					path.drawNodeMarker(path.getLastNodeIndex(), 1, g2, linePaint, radius, false);
					accentPaint.setColor(Color.RED);
					path.drawNodeMarker(0, 0, g2, accentPaint, radius, false);
					path.drawNodeMarker(path.getLastNodeIndex(), 1, g2, accentPaint, radius, false);
				}
				// Restores the state saved by whichever branch drew.
				g2.restoreState();
			}
		}
	}

	/**
	 * Sets the auto smoothing of one node with one recorded command.
	 */
	public void setAutoSmooth(int nodeIndex, boolean autoSmooth) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new SetAutoSmoothCommand(this, currentItem, nodeIndex, autoSmooth);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Stores the new fill and the remembered fills, and empties the badge painter so it is
	 * rebuilt. With a current item, it records a ReplaceStyleAction applying the fill.
	 */
	public synchronized void setFill(Fill fill, SolidFill solidEnsign, FillGradient gradientEnsign,
	                                 PictureFill imageEnsign) {
		this.fillSource = fill;
		this.solidFill = solidEnsign;
		this.fillPattern = gradientEnsign;
		this.fillImage = imageEnsign;
		fillShader.setFill(null, 0.0F, 0.0F);
		if (currentItem != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			Action action = new ReplaceStyleAction(currentItem, fill);
			action.setIndex(model.getCurrentIndex());
			history.executeAndRecord(action);
			model.invalidate();
			model.notifyModified();
		}
	}

	/**
	 * Forwards the hover to the base tool; for the pen tool it returns updatePenHover's result,
	 * otherwise false.
	 */
	@Override
	public synchronized boolean hover(HoverType type, float eventX, float eventY, float pressX, float pressY,
	                                    boolean touch) {
		boolean wasHovering = this.hovering;
		super.hover(type, eventX, eventY, pressX, pressY, touch);
		// On the first touch hover entry, metrics are recomputed, because the hovering flag
		// chooses which size set is active.
		if (type == HoverType.ENTER && touch && !wasHovering) {
			strokeMetrics.update(model.toDrawingScale(1.0F));
			model.invalidate();
		}
		if (isPenTool()) {
			return updatePenHover();
		}
		return false;
	}

	/**
	 * Sets the auto smoothing of all nodes with one recorded command.
	 */
	public void setAutoSmoothAll(boolean autoSmooth) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new SetAutoSmoothAllCommand(this, currentItem, autoSmooth);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Routes a drag by mode and returns true when it moved something; a drag that grabbed nothing
	 * turns on pan mode and returns false. Only the first pointer acts, and only while the tool is
	 * active.
	 */
	@Override
	public synchronized boolean drag(int pointerId, int pointerCount, float touchX, float touchY,
	                                   float canvasX, float canvasY) {
		if (!super.drag(pointerId, pointerCount, touchX, touchY, canvasX, canvasY)) {
			return true;
		}
		if (pointerId == 0 && active) {
			EditState state = editState;
			// In the point editing modes without a path, the Path Mode button is highlighted.
			if ((state == EditState.EditMenu || state == EditState.MovePoints || isFocusMode())
					&& (currentItem == null || currentPathData == null)) {
				showPathModeMenu();
			}
			if (editState == EditState.MovePoints) {
				if (selectedPointIndex >= 0) {
					// Adds the drag offset, snaps to the grid when snapping is enabled, then moves
					// the handle. dragActive is cleared after the first call, so later events
					// update the same command.
					float translateX = canvasX + dragOffset[0];
					float translateY = canvasY + dragOffset[1];
					GridSettings grid = model.getGrid();
					if (grid != null && grid.isSnapToGrid()) {
						translateX = grid.snapX(translateX);
						translateY = grid.snapY(translateY);
					}
					moveControlPoint(dragActive, selectedPointIndex, translateX, translateY);
					dragActive = false;
					return true;
				}
				if (hoveredPointIndex >= 0) {
					float translateX = canvasX + dragOffset[0];
					float translateY = canvasY + dragOffset[1];
					GridSettings grid = model.getGrid();
					if (grid != null && grid.isSnapToGrid()) {
						translateX = grid.snapX(translateX);
						translateY = grid.snapY(translateY);
					}
					movePoint(dragActive, hoveredPointIndex, translateX, translateY);
					dragActive = false;
					return true;
				}
				// The first drag of a press that grabbed nothing sets dragStarted and falls
				// through to pan mode; later events of that drag return false.
				if (!isPressed() || dragStarted) {
					return false;
				}
				dragStarted = true;
			} else {
				// The pen tool repaints only when dragPen changed something.
				if (isPenTool()) {
					if (dragPen()) {
						model.invalidate();
						return true;
					}
					return false;
				}
				if (!isFocusMode()) {
					// Freehand collects samples; a repaint is needed only when a chunk was
					// committed.
					if (isFreehand()) {
						if (continueFreehand(this.snappedX, this.snappedY)) {
							model.invalidate();
						}
						return true;
					}
					if (isAdding()) {
						if (isPathOpen()) {
							boolean actionTaken;
							// The first drag begins an edge at the finger; later drags move its
							// end.
							if (pointPlaced) {
								actionTaken = updateEdgeTo(this.snappedX, this.snappedY);
							} else if (isPressed()) {
								pointPlaced = true;
								actionTaken = addEdgeTo(this.snappedX, this.snappedY);
							} else {
								actionTaken = false;
							}
							if (actionTaken) {
								model.invalidate();
								model.updateSelection();
								return true;
							}
							return false;
						}
						pathEditToolbar.highlight(deselectAction);
						return false;
					}
					if (isPlacing()) {
						// An uncommitted path exists after the first drag, so later drags resize
						// it from the press point.
						if (currentItem != null && currentPathData != null) {
							if (dragNewPath(snappedDownX, snappedDownY, this.snappedX, this.snappedY)) {
								model.invalidate();
								model.updateSelection();
								return true;
							}
							return false;
						}
						float startX;
						float startY;
						// At step 1 the drag starts at the tapped start point, which also replaces
						// the press point so that dragNewPath and release use the same start.
						if (placeStep == 1) {
							startX = strokeBaseX;
							snappedDownX = startX;
							startY = strokeBaseY;
							snappedDownY = startY;
						} else {
							startX = snappedDownX;
							startY = snappedDownY;
						}
						if (addNewPath(startX, startY, this.snappedX, this.snappedY)) {
							model.invalidate();
							model.updateSelection();
						}
						return true;
					}
					return false;
				}
				// Handle drag in focus mode, handled the same way as in move mode.
				if (selectedPointIndex >= 0) {
					float translateX = canvasX + dragOffset[0];
					float translateY = canvasY + dragOffset[1];
					GridSettings grid = model.getGrid();
					if (grid != null && grid.isSnapToGrid()) {
						translateX = grid.snapX(translateX);
						translateY = grid.snapY(translateY);
					}
					moveControlPoint(dragActive, selectedPointIndex, translateX, translateY);
					dragActive = false;
					return true;
				}
				if (hoveredPointIndex >= 0) {
					// When focusing points, only the focused node can be dragged.
					if (isFocusingPoints()) {
						if (hoveredPointIndex == getFocusedPoint()) {
							float translateX = canvasX + dragOffset[0];
							float translateY = canvasY + dragOffset[1];
							GridSettings grid = model.getGrid();
							if (grid != null && grid.isSnapToGrid()) {
								translateX = grid.snapX(translateX);
								translateY = grid.snapY(translateY);
							}
							movePoint(dragActive, hoveredPointIndex, translateX, translateY);
							dragActive = false;
							return true;
						}
					} else if (isFocusingEdges()) {
						float translateX = canvasX + dragOffset[0];
						float translateY = canvasY + dragOffset[1];
						GridSettings grid = model.getGrid();
						if (grid != null && grid.isSnapToGrid()) {
							translateX = grid.snapX(translateX);
							translateY = grid.snapY(translateY);
						}
						// When focusing edges, the panel chooses the constraint: orbit keeps a
						// length, along keeps an angle, and otherwise the end moves freely.
						if (model.focusPanel.isOrbitSelected()) {
							movePointWithLength(dragActive, focusedEdgeIndex, hoveredPointIndex, translateX, translateY);
						} else if (model.focusPanel.isAlongSelected()) {
							movePointWithAngle(dragActive, focusedEdgeIndex, hoveredPointIndex, translateX, translateY);
						} else {
							movePoint(dragActive, hoveredPointIndex, translateX, translateY);
						}
						dragActive = false;
						return true;
					}
				}
				if (!isPressed() || dragStarted) {
					return false;
				}
				dragStarted = true;
			}
			// Nothing was grabbed, so the canvas pans with this drag.
			model.setPanMode(true);
			return false;
		}
		return false;
	}

	/**
	 * Changes one edge's type with one recorded command.
	 */
	public void setEdgeType(int edgeIndex, LinePath.EdgeType toType) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new ChangeEdgeTypeCommand(this, currentItem, edgeIndex, toType);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * This tool does not use tracking.
	 */
	@Override
	public synchronized boolean track(float x1, float y1, float x2, float y2) {
		return false;
	}

	/**
	 * Changes one node's type with one recorded CommandPathFill.
	 */
	public void setNodeType(int nodeIndex, ArrowTypes.ArrowStyle type) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					Action action = new CommandPathFill(currentItem, nodeIndex, type);
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Copies the settings into the tool's own object and, with a current item, records a
	 * ChangeStyleCommand applying them.
	 */
	public synchronized void setPathSettings(LinePathSettings pathSettings) {
		settings.copyFrom(pathSettings);
		if (currentItem != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			Action format = new ChangeStyleCommand(currentItem, pathSettings);
			format.setIndex(model.getCurrentIndex());
			history.executeAndRecord(format);
			model.invalidate();
			model.notifyModified();
		}
	}

	/**
	 * Routes a release by mode and returns true when it was handled. A multi-touch gesture ending
	 * with one pointer or none leaves pan mode first.
	 */
	@Override
	public synchronized boolean release(int pointerId, int pointerCount, float touchX, float touchY,
	                                 float canvasX, float canvasY) {
		boolean multiTouch = model.isMultiTouch();
		if (pointerCount <= 1 && multiTouch) {
			dragStarted = false;
			model.setPanMode(false);
		}
		if (!super.release(pointerId, pointerCount, touchX, touchY, canvasX, canvasY)) {
			return true;
		}
		if (pointerId == 0 && active) {
			StrokeMetrics metrics = strokeMetrics;
			float pointHit = metrics.pointHitDistance;
			float edgeHit = metrics.edgeHitDistance;
			if (isFocusMode()) {
				// A release after a handle drag only ends the drag. Otherwise, a tap on a node
				// other than the focused one focuses it if press and release hit the same node,
				// and a tap on empty space clears the focus.
				if (this.currentItem != null || currentPathData != null) {
					if (isFocusingPoints()) {
						if (selectedPointIndex >= 0) {
							selectedPointIndex = -1;
						} else {
							if (!multiTouch) {
								int hovered = hoveredPointIndex;
								if (hovered >= 0) {
									if (getFocusedPoint() != hoveredPointIndex) {
										int found = currentPathData.indexOfHitPoint(this.currentItem, canvasX, canvasY, pointHit);
										int current = hoveredPointIndex;
										if (found == current) {
											focusPoint(current);
										}
									}
								} else if (hovered != getFocusedPoint()) {
									focusPoint(-1);
								}
							}
							hoveredPointIndex = -1;
						}
						model.invalidate();
						return true;
					}
					if (isFocusingEdges()) {
						if (selectedPointIndex >= 0) {
							selectedPointIndex = -1;
						} else if (hoveredPointIndex >= 0) {
							hoveredPointIndex = -1;
						} else {
							// A tap focuses an edge only when the release hits the same joint as
							// the press.
							if (!multiTouch) {
								int found = currentPathData.indexOfNearestJoint(this.currentItem, canvasX, canvasY, pointHit,
										getFocusedEdge());
								int hoveredIndex = this.hoveredIndex;
								if (found == hoveredIndex) {
									focusEdge(hoveredIndex);
								}
							}
							this.hoveredIndex = -1;
						}
						model.invalidate();
						return true;
					}
				}
			} else if (isPenTool()) {
				// releasePen commits points; when it returns false, the method falls through to
				// return false.
				if (releasePen()) {
					model.invalidate();
					return true;
				}
			} else {
				EditState state = editState;
				// A move mode release only forgets the grabbed index.
				if (state == EditState.MovePoints) {
					if (selectedPointIndex >= 0) {
						selectedPointIndex = -1;
						model.invalidate();
						return true;
					}
					if (hoveredPointIndex >= 0) {
						hoveredPointIndex = -1;
						model.invalidate();
						return true;
					}
					return true;
				}
				// The old edit mode opens the node or edge menu when the release hits what the
				// press hit.
				if (state == EditState.EditMenu) {
					if (hoveredPointIndex >= 0) {
						ItemSingle item = this.currentItem;
						if (item != null || currentPathData != null) {
							int found = currentPathData.indexOfHitPoint(item, canvasX, canvasY, pointHit);
							if (found == hoveredPointIndex) {
								PathMenus.showNodeMenu(this, found);
							}
						}
						hoveredPointIndex = -1;
						this.hoveredIndex = -1;
						model.invalidate();
						return true;
					}
					if (this.hoveredIndex >= 0) {
						ItemSingle item = this.currentItem;
						if (item != null || currentPathData != null) {
							int found = currentPathData.indexOfNearestStart(item, canvasX, canvasY, edgeHit, -1);
							int hoveredIndex = this.hoveredIndex;
							if (found == hoveredIndex) {
								PathMenus.showEdgeMenu(this, hoveredIndex);
							}
						}
						hoveredPointIndex = -1;
						this.hoveredIndex = -1;
						model.invalidate();
						return true;
					}
				} else {
					// Freehand ends the stroke at the snapped release point.
					if (isFreehand()) {
						if (endFreehand(snappedX, snappedY)) {
							model.invalidate();
						}
						return true;
					}
					if (isAdding()) {
						if (isPathOpen()) {
							boolean actionTaken;
							// A tap without a drag adds an edge to the release point; after a
							// drag, the begun edge is moved to it.
							if (pointPlaced) {
								actionTaken = updateEdgeTo(snappedX, snappedY);
							} else {
								pointPlaced = true;
								actionTaken = addEdgeTo(snappedX, snappedY);
							}
							if (actionTaken) {
								float snapDistance = strokeMetrics.snapDistance;
								// Releasing within snapDistance of the start node closes the path
								// with a Straight node, in the same batch.
								if (currentPathData.hitTestHandle(this.currentItem, 0, snapDistance, snappedX, snappedY)) {
									model.getHistory().addToBatch(new ClosePathMergeCommand(this, this.currentItem,
											ArrowTypes.ArrowStyle.Straight));
								}
								model.getHistory().commitActive();
								model.notifyModified();
								model.updateSelection();
								return true;
							}
						} else {
							pathEditToolbar.highlight(deselectAction);
							dropSelection();
						}
					} else if (isPlacing()) {
						// A release after a drag that created a path commits it, then either
						// deselects or switches to adding.
						if (dragNewPath(snappedDownX, snappedDownY, snappedX, snappedY)) {
							if (model.getHistory().commitActive()) {
								model.notifyModified();
								model.updateSelection();
								model.invalidate();
							}
							if (shouldAutoDeselect()) {
								dropSelection();
							} else {
								setPlacementState(PlacementState.Adding);
							}
							return true;
						}
						// Two-tap placement: the first tap records the start and moves to step 1;
						// the second creates and commits the path from that start to the release
						// point.
						int step = placeStep;
						if (step == 0) {
							placeStep = 1;
							strokeBaseX = snappedX;
							strokeBaseY = snappedY;
							model.invalidate();
							return true;
						}
						if (step == 1) {
							if (addNewPath(strokeBaseX, strokeBaseY, snappedX, snappedY)) {
								if (model.getHistory().commitActive()) {
									model.updateSelection();
								}
								if (shouldAutoDeselect()) {
									dropSelection();
								} else {
									setPlacementState(PlacementState.Adding);
								}
							}
							model.invalidate();
							return true;
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Opens the editor's dialog for a node's type, passing its current type.
	 */
	public void showNodeTypeDialog(int nodeIndex) {
		editor.selectLayer(nodeIndex, getNodeType(nodeIndex));
	}

	/**
	 * Resets a pending two-tap placement and stores the line type. Freehand and PenTool return
	 * before edgeType is changed, so it keeps the last straight, quadratic or cubic choice.
	 */
	public synchronized void setLineType(LineType type) {
		if (placeStep != 0) {
			placeStep = 0;
			model.invalidate();
		}
		lineType = type;
		LinePath.EdgeType chosenEdge;
		switch (type) {
			case Cubic:
				chosenEdge = LinePath.EdgeType.Cubic;
				break;
			case Quad:
				chosenEdge = LinePath.EdgeType.Quad;
				break;
			case Straight:
				chosenEdge = LinePath.EdgeType.Linear;
				break;
			default:
				return;
		}
		edgeType = chosenEdge;
	}

	/**
	 * Reacts to an undo or redo. Another element restarts the tool on that element, the same
	 * element gets the settings and styles reapplied, and no element drops the current path.
	 */
	@Override
	public synchronized void onCancel(HistoryState directHistory) {
		if (directHistory instanceof ItemChange) {
			DrawableNode source = ((ItemChange) directHistory).getElement();
			if (currentItem != source) {
				onUp();
				onDown(directHistory);
			} else {
				currentPathData.getPathData().applySettings(settings);
				boolean update = syncStylesFromItem();
				if (updateActionStates(true) || update) {
					pathEditToolbar.refresh();
				}
			}
		} else if (currentItem != null) {
			onUp();
			onDown(null);
		}
	}

	/**
	 * Deletes one node with one recorded DeletePointCommand. Example: an open path with 4 nodes
	 * has 3 edges, so deleting node 3 takes the type of edge min(3, 2) = 2.
	 */
	public void deleteNode(int nodeIndex) {
		synchronized (model.getDrawingLock()) {
			synchronized (this) {
				if (currentItem != null && currentPathData != null) {
					CommandHistory history = model.getHistory();
					App.check(history != null);
					// Undo gives the restored node the type of its outgoing edge (incoming for the last node of an open path).
					Action action = new DeletePointCommand(this, currentItem, nodeIndex,
							getEdgeType(Math.min(nodeIndex, getEdgeCount() - 1)));
					action.setIndex(model.getCurrentIndex());
					history.executeAndRecord(action);
					model.invalidate();
					model.updateSelection();
					model.notifyModified();
				}
			}
		}
	}

	/**
	 * Draws the freehand and pen previews, for use outside drawOverlay.
	 */
	@Override
	public void drawExtras(ShapeDrawer g2, Viewport view) {
		drawFreehandStroke(g2, view);
		drawPenPreview(g2, view);
	}

	public void selectMoveMode() {
		EditState state = editState;
		if (state != EditState.MovePoints || state != EditState.FocusMode) {
			moveModeItem.select();
		}
	}

	/**
	 * Clears both focus indices and the focus panel.
	 */
	public synchronized void clearFocus() {
		focusedEdgeIndex = -1;
		focusedPointIndex = -1;
		model.focusPanel.clearFocus();
	}

	/**
	 * Switches between focusing nodes and edges, refreshes the panel, and returns whether the new
	 * target has a focus.
	 */
	public synchronized boolean toggleFocusTarget() {
		switch (focusTarget) {
			case FocusPoints:
				focusTarget = FocusTarget.FocusEdges;
				updateFocusPanel();
				return focusedEdgeIndex >= 0;
			case FocusEdges:
				focusTarget = FocusTarget.FocusPoints;
				updateFocusPanel();
				return focusedPointIndex >= 0;
			default:
				return false;
		}
	}

	/**
	 * Stores frozen copies of the strokes and empties the badge painter. With a current item, it
	 * records a SwapStyleAction with the stroke as passed.
	 */
	public synchronized void setStroke(Stroke stroke, SolidStroke solidStroke, GradientStroke gradient) {
		this.strokeStyle = Copyable.toFrozen(stroke);
		this.fillFunction = Copyable.toFrozen(solidStroke);
		this.gradientStroke = Copyable.toFrozen(gradient);
		strokePainter.setStroke(null, 0.0F, 0.0F);
		if (currentItem != null) {
			CommandHistory history = model.getHistory();
			App.check(history != null);
			Action action = new SwapStyleAction(currentItem, stroke);
			action.setIndex(model.getCurrentIndex());
			history.executeAndRecord(action);
			model.invalidate();
			model.notifyModified();
			model.updateSelection();
		}
	}

	/** Index of the focused edge. */
	public synchronized int getFocusedEdge() {
		return focusedEdgeIndex;
	}

	/** Takes the styles of the current item; true if any were changed. */
	public synchronized boolean syncStylesFromItem() {
		boolean ret = false;
		ItemSingle item = this.currentItem;
		if (item != null) {
			// A fill that differs from the one in the badge painter counts as a change: the
			// painter is emptied and the fill is remembered under its kind.
			if ((this.fillSource = item.getFillPaint()) != fillShader.getFill()) {
				fillShader.setFill(null, 0.0F, 0.0F);
				Fill fill = this.fillSource;
				if (fill instanceof SolidFill) {
					solidFill = (SolidFill) fill;
				} else if (fill instanceof FillGradient) {
					fillPattern = (FillGradient) fill;
				} else if (fill instanceof PictureFill) {
					fillImage = (PictureFill) fill;
				}
				ret = true;
			}
			// The stroke is compared with the one in the stroke painter in the same way.
			if ((strokeStyle = this.currentItem.getStroke()) != strokePainter.getStroke()) {
				strokePainter.setStroke(null, 0.0F, 0.0F);
				Stroke stroke = strokeStyle;
				if (stroke instanceof SolidStroke) {
					fillFunction = (SolidStroke) stroke;
				} else if (stroke instanceof GradientStroke) {
					gradientStroke = (GradientStroke) stroke;
				}
				ret = true;
			}
			// Effects are compared with the item's effect directly.
			if (effect != this.currentItem.getEffect()) {
				Effect itemEffect = this.currentItem.getEffect();
				effect = itemEffect;
				if (itemEffect instanceof EdgeBlurEffect) {
					blurEffect = (EdgeBlurEffect) itemEffect;
				} else if (itemEffect instanceof GlowEffect) {
					glowEffect = (GlowEffect) itemEffect;
				} else if (itemEffect instanceof ShadowEffect) {
					shadowEffect = (ShadowEffect) itemEffect;
				}
				ret = true;
			}
		}
		return ret;
	}

	/** Index of the focused point. */
	public synchronized int getFocusedPoint() {
		return focusedPointIndex;
	}

	/**
	 * True when a point editing mode is active without a path; drag answers this case by
	 * highlighting the Path Mode button.
	 */
	public synchronized boolean isMissingPath() {
		ItemSingle item = this.currentItem;
		if (item == null && currentPathData == null) {
			EditState state = editState;
			return state == EditState.MovePoints || state == EditState.EditMenu || isFocusMode();
		}
		return false;
	}

	/**
	 * Checks the focused node index against the node count.
	 */
	public synchronized boolean hasFocusedPoint() {
		int index = focusedPointIndex;
		return index >= 0 && index < getNodeCount();
	}

	/**
	 * Auto deselect applies only to freehand and to new linear edges.
	 */
	boolean shouldAutoDeselect() {
		if (isFreehand()) {
			return isAutoDeselect();
		}
		if (edgeType == LinePath.EdgeType.Linear) {
			return isAutoDeselect();
		}
		return false;
	}

	/**
	 * Focus mode also requires a focus target.
	 */
	public synchronized boolean isFocusMode() {
		return editState == EditState.FocusMode && focusTarget != null;
	}

	/** True if points can be added to the current path. */
	public synchronized boolean isPathOpen() {
		ItemSingle item = this.currentItem;
		if (item != null) {
			PaintablePath pathData = currentPathData;
			// PaintablePath.isOpen decides; false without a path.
			if (pathData != null && pathData.isOpen(item)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isFocusingEdges() {
		return focusTarget == FocusTarget.FocusEdges;
	}

	public synchronized boolean isFocusingPoints() {
		return focusTarget == FocusTarget.FocusPoints;
	}

	/**
	 * Steps forwards through nodes or edges, depending on focusTarget.
	 */
	public synchronized boolean focusNext() {
		switch (focusTarget) {
			case FocusPoints:
				return focusNextPoint();
			case FocusEdges:
				return focusNextEdge();
			default:
				return false;
		}
	}

	/**
	 * Focuses the next edge, wrapping from the last edge to edge 0.
	 */
	public synchronized boolean focusNextEdge() {
		int count = getEdgeCount();
		int index = focusedEdgeIndex;
		if (index >= count - 1) {
			return focusEdge(0);
		}
		index++;
		return focusEdge(index);
	}

	/**
	 * Modes chosen from the path mode menu; PlaceAdding covers both starting and extending a path,
	 * which PlacementState tells apart.
	 */
	public enum EditState {
		PlaceAdding,
		MovePoints,
		EditMenu,
		FocusMode
	}

	/**
	 * Stored by name in the preferences.
	 */
	public enum LineType {
		Straight,
		Quad,
		Cubic,
		Freehand,
		PenTool
	}

	/**
	 * Placing starts a new path and Adding extends currentItem; setPlacementState and onDown
	 * switch between them.
	 */
	public enum PlacementState {
		Placing,
		Adding
	}

	/**
	 * Snapshot built by saveState; nodeType holds the node type editor's selection.
	 */
	private static class SavedState {
		EditState editState;
		LinePathSettings settings;
		LineType lineType;
		LinePath.EdgeType edgeType;
		SolidFill solidFill;
		FillGradient fillPattern;
		PictureFill fillImage;
		Fill fillSource;
		SolidStroke fillFunction;
		GradientStroke gradientStroke;
		Stroke strokeStyle;
		EdgeBlurEffect blurEffect;
		GlowEffect glowEffect;
		ShadowEffect shadowEffect;
		Effect effect;
		FocusTarget focusTarget;
		int focusedEdgeIndex;
		int focusedPointIndex;
		ArrowTypes.ArrowStyle nodeType;
		boolean autoDeselect;
	}

	/**
	 * The part of the path that focus mode steps through.
	 */
	private enum FocusTarget {
		FocusPoints,
		FocusEdges
	}

	/** Sizes of handles, lines and hit areas at the current zoom. */
	private class StrokeMetrics {
		/**
		 * Holds three sets of sizes: pen sizes for hover input, legacy sizes for touch, and the
		 * active set, which update copies from one of the other two.
		 */
		public float baseSize;
		public float thinWidth;
		public float thickWidth;
		public float penRadius;
		public float penInnerWidth;
		public float penOuterWidth;
		public float penHitRadius;
		public float penEdgeHitRadius;
		public float penSnapRadius;
		public float legacyRadius;
		public float legacyThinWidth;
		public float legacyThickWidth;
		public float pointHitRadius;
		public float edgeHitRadius;
		public float legacySnapRadius;
		public float radius;
		public float thinLineWidth;
		public float thickLineWidth;
		public float pointHitDistance;
		public float edgeHitDistance;
		public float snapDistance;

		/**
		 * Recomputes all sizes for zoom, which is the drawing length of one screen unit. Example:
		 * getPointSize 20 and zoom 0.5 give base 10, thin 0.9, thick 1.8, pen radius 3.6, and a
		 * pen hit and snap radius of 5.4.
		 */
		public void update(float zoom) {
			float size = DrawModePath.this.getPointSize() * zoom;
			baseSize = size;
			legacyRadius = size;
			legacyThinWidth = 0.125F * size;
			legacyThickWidth = size * 0.25F;
			pointHitRadius = DrawModePath.this.getPointHitSize() * zoom;
			float edgeHit = zoom * DrawModePath.this.getEdgeHitSize();
			edgeHitRadius = edgeHit;
			float pointHit = pointHitRadius;
			legacySnapRadius = pointHit;
			float base = baseSize;
			float thin = 0.09F * base;
			thinWidth = thin;
			float thick = base * 0.18F;
			thickWidth = thick;
			float pen = 2.0F * thick;
			penRadius = pen;
			penInnerWidth = thin;
			penOuterWidth = thick;
			float penHit = penHitRadius = pen + thick;
			penEdgeHitRadius = edgeHit;
			float penSnap = penSnapRadius = pen + thick;
			// Hovering selects the pen sizes, and touch the legacy ones; the edge hit distance is
			// the same for both.
			if (DrawModePath.this.hovering) {
				radius = pen;
				thinLineWidth = thin;
				thickLineWidth = thick;
				pointHitDistance = penHit;
				edgeHitDistance = edgeHit;
				snapDistance = penSnap;
			} else {
				radius = legacyRadius;
				thinLineWidth = legacyThinWidth;
				thickLineWidth = legacyThickWidth;
				pointHitDistance = pointHit;
				edgeHitDistance = edgeHit;
				snapDistance = pointHit;
			}
		}
	}

	/** State of the pen tool while placing anchors and dragging their controls. */
	public class PenDragState {
		/**
		 * Set during a pen drag and cleared on release.
		 */
		boolean dragging;
		/**
		 * Last placed anchor and its outgoing control in drawing coordinates; NaN while unset,
		 * with hasControl telling whether the control is valid.
		 */
		float anchorX = Float.NaN;
		float anchorY = Float.NaN;
		float controlX = Float.NaN;
		float controlY = Float.NaN;
		boolean hasControl = false;
		/**
		 * The anchor and control before the last one, kept by savePrevious for the preview.
		 */
		float prevAnchorX = Float.NaN;
		float prevAnchorY = Float.NaN;
		float prevControlX = Float.NaN;
		float prevControlY = Float.NaN;
		boolean prevHasControl = false;
		/**
		 * Point whose reflection through the anchor is a snap target for the control.
		 */
		float mirrorX = Float.NaN;
		float mirrorY = Float.NaN;
		boolean hasMirror = false;
		boolean nearMirror = false;
		/**
		 * Start of the path and its control, the targets that close a path.
		 */
		float startX = Float.NaN;
		float startY = Float.NaN;
		float startControlX = Float.NaN;
		float startControlY = Float.NaN;
		boolean nearStart = false;
		boolean nearStartControl = false;
		boolean hasStartControl = false;

		/**
		 * Copies the current anchor into the previous one before it is replaced.
		 */
		private void savePrevious() {
			prevAnchorX = anchorX;
			prevAnchorY = anchorY;
			prevControlX = controlX;
			prevControlY = controlY;
			prevHasControl = hasControl;
		}

		/**
		 * A control snaps to the start control only while the point has already snapped to the
		 * start.
		 */
		private boolean checkNearStartControl(float x, float y) {
			nearStartControl = hasStartControl && nearStart
					&& VectorMath.distance(x, y, startControlX, startControlY) < DrawModePath.this.strokeMetrics.snapDistance;
			return nearStartControl;
		}

		/**
		 * The snap target is the mirror point reflected through the anchor: anchor (5, 5) and
		 * mirror (2, 1) give (8, 9).
		 */
		private boolean checkNearMirror(float x, float y) {
			boolean near;
			if (hasMirror) {
				near = VectorMath.distance(x, y, anchorX + (anchorX - mirrorX), anchorY + (anchorY - mirrorY))
						< DrawModePath.this.strokeMetrics.snapDistance;
			} else {
				near = false;
			}
			nearMirror = near;
			return near;
		}

		/**
		 * Distance test against snapDistance; it also sets nearStart for the preview.
		 */
		private boolean checkNearStart(float x, float y) {
			nearStart = VectorMath.distance(x, y, startX, startY) < DrawModePath.this.strokeMetrics.snapDistance;
			return nearStart;
		}

		/**
		 * Adds a point on a release without a drag, snapped to the start when close. The edge is
		 * quadratic through the previous anchor's control if there is one, otherwise straight; the
		 * new anchor has no control.
		 */
		public boolean addPoint(float x, float y) {
			if (checkNearStart(x, y)) {
				x = startX;
				y = startY;
			}
			boolean added;
			if (hasControl) {
				added = DrawModePath.this.penToQuad(controlX, controlY, x, y, false);
			} else {
				added = DrawModePath.this.penToLine(x, y);
			}
			if (added) {
				setAnchor(x, y);
			}
			return added;
		}

		/**
		 * Adds a point whose handle was dragged to (cx, cy). The incoming handle is the reflection
		 * of the drag through the point: point (10, 0) and drag (12, 0) give (8, 0). The edge is
		 * cubic when the previous anchor has a control, otherwise quadratic.
		 */
		public boolean addCurvePoint(float x, float y, float cx, float cy) {
			if (checkNearStart(x, y)) {
				x = startX;
				y = startY;
				if (checkNearStartControl(cx, cy)) {
					cx = startControlX;
					cy = startControlY;
				}
			}
			if (checkNearMirror(cx, cy)) {
				cx = anchorX + (anchorX - mirrorX);
				cy = anchorY + (anchorY - mirrorY);
			}
			float inX = x + (x - cx);
			float inY = y + (y - cy);
			boolean added;
			if (hasControl) {
				added = DrawModePath.this.penToCubic(controlX, controlY, inX, inY, x, y);
			} else {
				added = DrawModePath.this.penToQuad(inX, inY, x, y, true);
			}
			if (added) {
				setCurveAnchor(x, y, cx, cy);
			}
			return added;
		}

		/**
		 * Clears the snap flags at the start of a gesture.
		 */
		public void clearSnaps() {
			nearStart = false;
			nearStartControl = false;
			nearMirror = false;
		}

		/**
		 * Creates the first segment of a new path from the anchor to (x, y), quadratic when the
		 * anchor has a control and straight otherwise.
		 */
		public boolean placeEnd(float x, float y) {
			boolean added;
			if (hasControl) {
				added = DrawModePath.this.addQuadPath(anchorX, anchorY, controlX, controlY, x, y, false);
			} else {
				added = DrawModePath.this.addLinePath(anchorX, anchorY, x, y);
			}
			if (added) {
				setAnchor(x, y);
			}
			return added;
		}

		/**
		 * Creates a first curved segment, reflecting the dragged control through the end point as
		 * addCurvePoint does; it is cubic when the anchor has a control, otherwise quadratic.
		 */
		public boolean placeCurveEnd(float x, float y, float cx, float cy) {
			float inX = x - cx + x;
			float inY = y + (y - cy);
			boolean added;
			if (hasControl) {
				added = DrawModePath.this.addCubicPath(anchorX, anchorY, controlX, controlY, inX, inY, x, y);
			} else {
				added = DrawModePath.this.addQuadPath(anchorX, anchorY, inX, inY, x, y, true);
			}
			if (added) {
				setCurveAnchor(x, y, cx, cy);
			}
			return added;
		}

		/**
		 * Moves to a new anchor without a control, keeping the old anchor as the previous one.
		 */
		public void setAnchor(float x, float y) {
			savePrevious();
			anchorX = x;
			anchorY = y;
			controlX = Float.NaN;
			controlY = Float.NaN;
			hasControl = false;
		}

		/**
		 * Same as setAnchor, but with a control.
		 */
		public void setCurveAnchor(float x, float y, float cx, float cy) {
			savePrevious();
			anchorX = x;
			anchorY = y;
			controlX = cx;
			controlY = cy;
			hasControl = true;
		}

		/**
		 * Clears the mirror and lets the current PaintablePath report its segments into this
		 * state; returns false without a path.
		 */
		public boolean syncWithPath() {
			clearMirror();
			if (DrawModePath.this.currentItem != null && DrawModePath.this.currentPathData != null) {
				DrawModePath.this.currentPathData.emitSegments(DrawModePath.this.currentItem, this);
				return true;
			}
			return false;
		}

		/**
		 * Sets the path start without a control and clears the start snap.
		 */
		public void setStart(float x, float y) {
			startX = x;
			startY = y;
			startControlX = Float.NaN;
			startControlY = Float.NaN;
			hasStartControl = false;
			nearStart = false;
		}

		/**
		 * Sets the path start with a control; it also saves the previous anchor.
		 */
		public void setCurveStart(float x, float y, float cx, float cy) {
			savePrevious();
			startX = x;
			startY = y;
			startControlX = cx;
			startControlY = cy;
			hasStartControl = true;
			nearStart = false;
		}

		/**
		 * Removes the mirror snap target.
		 */
		public void clearMirror() {
			mirrorX = Float.NaN;
			mirrorY = Float.NaN;
			hasMirror = false;
			nearMirror = false;
		}

		/**
		 * Sets the mirror snap target.
		 */
		public void setMirror(float x, float y) {
			mirrorX = x;
			mirrorY = y;
			hasMirror = true;
			nearMirror = false;
		}

		/**
		 * Drags the control of the last anchor, snapping to the start control first and to the
		 * mirror point second. The command receives the reflection through the anchor as the
		 * incoming control, plus a Straight node type when snapped to the mirror. The stored
		 * control changes only when the command accepts it.
		 */
		public boolean dragControl(float cx, float cy) {
			if (checkNearStartControl(cx, cy)) {
				cx = startControlX;
				cy = startControlY;
			} else if (checkNearMirror(cx, cy)) {
				cx = anchorX + (anchorX - mirrorX);
				cy = anchorY + (anchorY - mirrorY);
			}
			float ax = anchorX;
			float ay = anchorY;
			boolean firstControl = !hasControl;
			if (DrawModePath.this.updatePenControl(firstControl, ax + (ax - cx), ay + (ay - cy),
					nearMirror ? ArrowTypes.ArrowStyle.Straight : null)) {
				controlX = cx;
				controlY = cy;
				hasControl = true;
				return true;
			}
			return false;
		}

		/**
		 * Same as dragControl, for the uncommitted new path and without snapping.
		 */
		public boolean dragNewControl(float cx, float cy) {
			float ax = anchorX;
			float ay = anchorY;
			boolean firstControl = !hasControl;
			if (DrawModePath.this.updateNewPathControl(firstControl, ax + (ax - cx), ay + (ay - cy))) {
				controlX = cx;
				controlY = cy;
				hasControl = true;
				return true;
			}
			return false;
		}
	}
}
