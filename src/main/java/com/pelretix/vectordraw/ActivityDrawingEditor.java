/*
 * Hosts the drawing editor screen. It decides what to open: a background-save restore, a retained
 * controller snapshot, a page size, or a document file named by the launching intent. For that
 * input it builds a DrawingView with an EditorController, then lays the controller's bars,
 * buttons, zoom controls and layer panel over the canvas in a RelativeLayout. Loading normally
 * runs in a LoadingTask that stores its result in retainedState, and applyPendingLoad opens it,
 * coordinating with pauseContent and resumeContent through the stopped and loadPending flags.
 * Dialogs are opened with numeric request codes, and receiveResult routes each returned object by
 * the same code to the matching controller call.
 */
package com.pelretix.vectordraw;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.pelretix.vectordraw.activites.PictureSelectionActivity;
import com.pelretix.vectordraw.cache2.LoadingDialog;
import com.pelretix.vectordraw.cache2.LoadingTask;
import com.pelretix.vectordraw.dialog.DialogItemState;
import com.pelretix.vectordraw.dialog.DisplayOptionsDialog;
import com.pelretix.vectordraw.dialog.FillResult;
import com.pelretix.vectordraw.dialog.FillStyleDialog;
import com.pelretix.vectordraw.dialog.GridDialog;
import com.pelretix.vectordraw.dialog.LinePathDialog;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.dialog.PathCornerTypeDialog;
import com.pelretix.vectordraw.dialog.ShapesDialog;
import com.pelretix.vectordraw.dialog.ShareImageDialog;
import com.pelretix.vectordraw.dialog.SpecialEffectDialog;
import com.pelretix.vectordraw.dialog.StamperDialog;
import com.pelretix.vectordraw.dialog.StrokeDialog;
import com.pelretix.vectordraw.dialog.SvgExportDialog;
import com.pelretix.vectordraw.dialog.TextDialogFragment;
import com.pelretix.vectordraw.drawing.DrawingView;
import com.pelretix.vectordraw.drawing.ExportSettings;
import com.pelretix.vectordraw.drawing.ImageFormat;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.layer.LayerPanel;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.DocFileChooserActivity;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.icon.ExportOptions;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.EditorSettings;
import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.menu.Stamper;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.share.SvgShareHelper;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.Notice;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ViewContainer;

import java.io.File;
import java.io.IOException;

public class ActivityDrawingEditor extends AppActivity implements BannerAdController.BannerAdHost {

	/**
	 * Created only on the background-load path of setupContent, so after a snapshot restore it
	 * stays null and every banner pause or resume is skipped.
	 */
	private BannerAdController lifecycleHelper = null;
	/**
	 * Holds the DrawingView built by openDocument; the layout methods read control placement
	 * (grid, zoom and layer panel sides) from it.
	 */
	private DrawingView settings = null;
	/**
	 * Created together with the view in openDocument and null until a document opens;
	 * onBackPressed also clears it when leaving without unsaved changes, so callers check it for
	 * null.
	 */
	private EditorController presenter = null;
	/**
	 * Layer above the canvas that holds every bar and button, so changing its visibility shows or
	 * hides all controls at once.
	 */
	private RelativeLayout canvasLayout = null;
	/**
	 * Root container set as the content view; openDocument empties it and adds the canvas before
	 * canvasLayout, so the controls are stacked on top.
	 */
	private ViewContainer layoutHost = null;
	private ViewContainer.ChildView topBinder = null, canvasBinder = null;

	/**
	 * Cleared only when the user confirms discarding changes, which stops pauseContent from
	 * starting a background save of the abandoned drawing.
	 */
	boolean persistOnStop = true;
	/**
	 * Stays true until a document has been opened; resumeContent clears the saved restore state
	 * only once this is false, so the restore data survives until it has been used.
	 */
	private boolean loadPending = true;
	/**
	 * True while paused and before the first resume; a finishing load task opens the document only
	 * when this is false, and applyPendingLoad resumes the controller itself only in that case.
	 */
	private boolean stopped = true;
	/**
	 * Launch data resolved on the load task's background thread, then opened and cleared by
	 * applyPendingLoad.
	 */
	private Object retainedState = null;
	/**
	 * The single view accepted by attachView, or null; while it is set, every top-anchored control
	 * is placed below it.
	 */
	View overlayView = null;
	  
	public ActivityDrawingEditor() {
		super("ActivityDrawingEditor");
	}

	/**
	 * Builds a fresh DrawingView and EditorController for the kind of object given. A RestoreState
	 * loads its drawing and reports whether it was recovered, and a Snapshot rebuilds the
	 * controller from that state. A PageSize starts a new document, and a DrawingDocument is
	 * loaded and added to recent files unless it is a backup. Any other object, such as the
	 * Boolean.FALSE that readIntentData returns without an intent, finishes the activity.
	 */
	private void openDocument(Object obj) {
		DrawingDocument doc;

		if (obj instanceof ServiceBackgroundSave.RestoreState) {
			ServiceBackgroundSave.RestoreState state;
			state = (ServiceBackgroundSave.RestoreState) obj;
			settings = new DrawingView(this);
			presenter = new EditorController(this, settings);
			presenter.loadDrawing(state.drawing);
			String msg = (state.restored) ? "Recovered Last Drawing" : "Loaded Last Drawing";
			if (state.restored) presenter.markRecovered();
			App.showMessage(msg, true);
		} else if (obj instanceof EditorController.Snapshot) {
			EditorController.Snapshot snapshot;
			snapshot = (EditorController.Snapshot) obj;
			settings = new DrawingView(this);
			presenter = new EditorController(this, settings, snapshot);
		} else if (obj instanceof PageSize) {
			PageSize size;
			size = (PageSize) obj;
			settings = new DrawingView(this);
			presenter = new EditorController(this, settings);
			presenter.newDocument(size);
		} else if (obj instanceof DrawingDocument) {
			doc = (DrawingDocument) obj;
			settings = new DrawingView(this);
			presenter = new EditorController(this, settings);
			presenter.loadDocument(doc);
			if (!doc.isBackup()) App.getRecentFiles().add(doc.getPath());
		} else {
			finish();
		}
		// Emptying the container first means a repeated call replaces the previous canvas and
		// overlay instead of stacking a second set.
		ViewGroup content = layoutHost.getLayout();
		content.removeAllViews();
		// The canvas is added before canvasLayout, so the controls are drawn above it.
		topBinder = layoutHost.addView(settings);
		topBinder.matchParent();
		topBinder.makeVisible();
		canvasLayout = new RelativeLayout(this);
		// A non-clickable group with no handling child does not consume a touch, so taps on empty
		// parts of the overlay reach the canvas below.
		canvasLayout.setClickable(false);
		enableLayoutTransitions(canvasLayout);
		canvasBinder = layoutHost.addView(canvasLayout);
		canvasBinder.matchParent();
		canvasBinder.makeVisible();
		final View bottomBar = presenter.bottomBar.getView();
		final View secondBar = presenter.secondaryBar.getView();
		final View footerBar = presenter.footer.getView();
		final View topBar = presenter.topBar.getView();
		
		// Generated ids are needed because the ABOVE rules refer to these views by id. The chain
		// runs from the bottom bar at the parent bottom, to the second bar above it, to the footer
		// above that, and ends with the toolbar state view above the footer.
		bottomBar.setId(newViewId());
		secondBar.setId(newViewId());
		footerBar.setId(newViewId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		canvasLayout.addView(bottomBar, params);
		
		params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		canvasLayout.addView(secondBar, params);
		
		params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, secondBar.getId());
		canvasLayout.addView(footerBar, params);

		params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, footerBar.getId());
		canvasLayout.addView(presenter.toolbarState.getView(), params);

		// The zoom controls and the top row are placed by their own methods, which are shared with
		// the display-options result and with the overlay attach and detach paths.
		layoutZoomBars();
		layoutBottomViews();
		
		// The top bar is centred at the top with a 10 pixel top margin.
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params3.addRule(RelativeLayout.ALIGN_TOP);
		params3.setMargins(0, 10, 0, 0); 
		canvasLayout.addView(topBar, params3);
		// Called last, so the layer panel is added after, and therefore above, the other controls.
		layoutLayerPanel();
	}
	
	/**
	 * Linear identity search over the direct children that returns -1 when the view is not a
	 * child; the layout methods use the result to choose between updating a view's rules in place
	 * and adding the view.
	 */
	private static int indexOfChild(ViewGroup vg, View view) {
		final int count = vg.getChildCount();
		for (int i=0; i<count; i++) {
			if (vg.getChildAt(i) == view) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Fixed id given to the overlay view so that BELOW rules in the layout methods can anchor to
	 * it.
	 */
	private int getOverlayId() {
		return 1234;
	}
	
	private boolean hasOverlay() {
		return overlayView != null;
	}

	/**
	 * LayoutTransition exists only from Honeycomb on, so older versions get no animation; setting
	 * the APPEARING start delay to zero makes added controls animate in at once.
	 */
	@SuppressLint("NewApi")
	private void enableLayoutTransitions(ViewGroup group) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LayoutTransition transition = new LayoutTransition();
			transition.setStartDelay(LayoutTransition.APPEARING, 0L);
			group.setLayoutTransition(transition);
		}
	}

	/**
	 * A ServiceBackgroundSave restore state that holds a drawing wins over the intent. Otherwise
	 * the intent's data is used, and a null result leaves nothing for applyPendingLoad to open.
	 */
	private Object resolveLaunchData(Bundle savedInstanceState) {
		Object obj;
		ServiceBackgroundSave.RestoreState state = null;
		state = ServiceBackgroundSave.readRestoreState(this);
		if (state != null && (state.drawing != null)) {
			return state;
		}
		obj = readIntentData();
		if (obj != null) return obj;
		return null;
	}

	/**
	 * Stores the page size twice, as a saved Bundle and as plain width and height extras;
	 * readIntentData tries the Bundle first and falls back to the two numbers.
	 */
	public static boolean startWithPageSize(Activity activity, PageSize pageSize) {
		Intent intent = new Intent(activity, ActivityDrawingEditor.class);
		Bundle b = new Bundle();
		pageSize.save("PageSize", b);
		intent.putExtra("PageSizeBundle", b);
		intent.putExtra("width", pageSize.getWidth());
		intent.putExtra("height", pageSize.getHeight());
		activity.startActivity(intent);
		return true;
	}
	
	/**
	 * The path extra is read by readIntentData whenever the intent has neither the VIEW nor the
	 * EDIT action.
	 */
	public static boolean startWithPath(Activity activity, String path) {
		Intent intent = new Intent(activity, ActivityDrawingEditor.class);
		intent.putExtra("path", path);
		activity.startActivity(intent);
		return true;
	}

	/**
	 * With no extras, readIntentData finds no path, no Bundle and zero sizes, and returns null, so
	 * no document is resolved from the intent.
	 */
	public static boolean startBlank(Activity activity) {
		Intent intent = new Intent(activity, ActivityDrawingEditor.class);
		activity.startActivity(intent);
		return true;
	}
	
	/**
	 * Resolves the intent to a loaded DrawingDocument or a PageSize. It returns null when the
	 * intent names neither, and Boolean.FALSE when there is no intent at all.
	 */
	private Object readIntentData() {
		String path;
		Object data;
		Intent intent;
		data = null;
		intent = getIntent();
		if (intent == null) return Boolean.FALSE;
		final String action = intent.getAction();
		// VIEW and EDIT intents carry the file as the data URI, and the path part of that URI is
		// used; a null URI gives a null path and falls through to the page-size branch.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			path = (uri == null) ? null : uri.getPath();
		} else if (Intent.ACTION_EDIT.equals(action)) {
			Uri uri = intent.getData();
			path = (uri == null) ? null : uri.getPath();
		} else {
			path = intent.getStringExtra("path");
		}
		if (path != null) {
			final DrawingDocument Doc = new DrawingDocument();
			Doc.setPath(path);
			// Load failures are caught and the drawing is cleared, so the hasDrawing check below
			// decides the outcome and a failed load only shows a message and yields null.
			try {
				Doc.loadDrawing();
			} catch (IOException e1) {
				e1.printStackTrace();
				Doc.setDrawing(null);
			} catch (Exception e) {
				App.logException(e);
				Doc.setDrawing(null);
			}
			if (Doc.hasDrawing()) {
				data = Doc;
			} else {
				App.showMessage("The drawing could not be loaded", true);
			}
		} else {
			Bundle bundle = intent.getBundleExtra("PageSizeBundle");
			Object obj = (bundle == null) ? null : PageSize.restore("PageSize", bundle);
			if (obj != null) {
				data = obj;
			} else {
				// Both dimensions must be positive: width 595 and height 842 give
				// PageSize.ofPoints(595, 842), while a missing height reads as 0 and yields no
				// page size.
				float width = intent.getFloatExtra("width", 0);
				float height = intent.getFloatExtra("height", 0);
				if (width > 0 && height > 0) {
					data = PageSize.ofPoints(width, height);
				}
			}
		}
		return data;
	}
	
	/**
	 * Static counter that gives each load task a distinct name (DrawingEditorLoad0,
	 * DrawingEditorLoad1 and so on) across all instances.
	 */
	static int loadCounter;
	
	@Override
	protected void setupContent(final Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);
		// A window feature must be requested before content is added, so this call comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		layoutHost = new ViewContainer(this);
		ViewGroup content;
		content = layoutHost.getLayout();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(content, layoutParams);
		// A retained EditorController.Snapshot opens the document synchronously. The
		// applyPendingLoad call that follows then finds retainedState null and returns at once.
		Object Obj = getRetainedObject();
		if (Obj != null && Obj instanceof EditorController.Snapshot) {
			App.setClosing(!AppStartup.isBusy());
			openDocument(Obj);
			loadPending = false;
			applyPendingLoad();
		} else {
			lifecycleHelper = new BannerAdController(this, this);
			int id = loadCounter;
			++loadCounter;
			String name = "DrawingEditorLoad" + id;
			// On its background thread the task waits for app startup, then resolves the launch
			// data into retainedState. onComplete opens the data only while the activity is
			// resumed; otherwise resumeContent picks it up through applyPendingLoad.
			LoadingTask task = new LoadingTask(name) {
				@Override
				public void onPrepare() {}
				@Override
				public void runInBackground() {
					AppStartup.waitUntilLoaded();
					retainedState = resolveLaunchData(savedInstanceState);
				}
				@Override
				public void onComplete() {
					if (!stopped) applyPendingLoad();
				}
				@Override
				public void onCancelled() {}};
			LoadingDialog dialog = new LoadingDialog(LoadingDialog.DialogStyle.Spinner,
				"Loading, please wait", 0, 0, false);
			task.start(dialog);
		}
	}
	
	/**
	 * Tracks the requested visibility immediately while the actual change is posted to the
	 * handler; the flag keeps repeated calls from posting the same task again.
	 */
	boolean toolbarShown = true;
	Runnable showToolbarTask = new Runnable() {
		@Override
		public void run() {
			canvasLayout.setVisibility(View.VISIBLE);
		}};
	Runnable hideToolbarTask = new Runnable() {
		@Override
		public void run() {
			canvasLayout.setVisibility(View.GONE);
		}};
		
	public void showToolbar() {
		if (!toolbarShown) {
			toolbarShown = true;
			App.getHandler().post(showToolbarTask);
		}
	}

	public void hideToolbar() {
		if (toolbarShown) {
			toolbarShown = false;
			App.getHandler().post(hideToolbarTask);
		}
	}
	
	/**
	 * Only refreshes the interstitial ad state; the editor itself is left unchanged.
	 */
	public void dismissHelp() {
		BannerAdController.refreshInterstitial();
	}
	
	/**
	 * The request code given to each dialog helper is how receiveResult later recognises its
	 * result; code 59 here goes to applyPageArguments.
	 */
	public void showResizeDialog(PageSize size) {
		PageSizeDialog.show(getActivityRequest(), 59, 
			PageSizeDialog.Mode.RESIZE, size, true);
	}
	
	/**
	 * The chosen shape comes back as code 10 and is passed to applyShape.
	 */
	public void showSwatchDialog(Shape shape) {
		ShapesDialog.show(getActivityRequest(), 10, shape);
	}

	/**
	 * Uses request code 60 and does nothing until a controller exists.
	 */
	public void showDrawingMenu() {
		if (presenter != null) presenter.showMenu(getActivityRequest(), 60);
	}
	
	/**
	 * Both stamper variants use code 51, whose result is passed to applyStamper.
	 */
	public void showImageDialog(Stamper stamper) {
		StamperDialog.showStamper(getActivityRequest(), 51, stamper);
	}
	
	public void showImageDialogAt(Stamper stamper, int x, int y, int forceAspect) {
		StamperDialog.showStamperWithSelection(getActivityRequest(), 51, 
			stamper, x, y, forceAspect);
	}

	/**
	 * The dialog's result comes back as code 57, where it is written back to the canvas view and
	 * triggers a full re-layout.
	 */
	public void showDisplayOptions() {
		if (settings != null) {
			EditorSettings options;
			options = settings.getDisplayOptions();
			DisplayOptionsDialog.show(getActivityRequest(), 57, options);
		} 
	}

	/**
	 * The result comes back as code 50 and goes to applyGridSettings.
	 */
	public void showGridDialog(GridSettings grid) {
		GridDialog.show(getActivityRequest(), 50, grid);
	}

	/**
	 * The edited text box comes back as code 20 and goes to applyText.
	 */
	public void showTextEditor(TextBox box) {
		TextDialogFragment.show(getActivityRequest(), 20, box);
	}

	/**
	 * Nothing is shown without storage permission; this overload uses the drawings directory as
	 * the starting folder.
	 */
	public void chooseFile(String filename) {
		if (!AppStorage.hasStoragePermission()) return;
		chooseFile(filename, AppStorage.getDrawingsDir().toString());
	}
	
	public void chooseFile(String filename, final String path) {
		if (!AppStorage.hasStoragePermission()) return;
		// Opens the chooser with code 53, whose result receiveResult passes to importFile.
		DocFileChooserActivity.startSaveAs(getActivityRequest(), 53, path);
	}

	public void chooseImport(String path) {
		if (!AppStorage.hasStoragePermission()) return;
		// Opens the chooser with code 61, whose result receiveResult passes to importPath.
		DocFileChooserActivity.startImport(getActivityRequest(), 61);
	}
	
	/**
	 * Back is first offered to the canvas view, which may consume it, after which the toolbar is
	 * shown again. Next, unsaved changes open a confirm dialog; otherwise the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		App.log("ActivityDrawingEditor", "onBackPressed");
		EditorController p = presenter;
		boolean cancelFirst = false;
		if (p != null) {
			if (settings.handleBackPressed()) {
				showToolbar();
				return;
			}
			// The method returns right after showing the dialog, so leaving happens only from the
			// dialog's Ok handler.
			if (presenter.hasUnsavedChanges()) {
				final DialogBuilder builder = new DialogBuilder(this);
				Labels.plain("Discard changes?");
				builder.addLabel("Discard changes?");
				Labels.plain("Unsaved changes will be lost, are you sure wish to continue?");
				builder.addHeader("Unsaved changes will be lost, are you sure wish to continue?");
				ItemListLayout buttons = new ItemListLayout(this, false);
				// A user preference may put Cancel first; the two words also get different
				// capitalisation.
				AppSettings prefs = App.getSettings();
				if (prefs != null) {
					cancelFirst = prefs.isOkCancelSwap();
				}
				Labels.Word lastButton;
				Labels.Capitalisation lastCase;
				if (cancelFirst) {
					buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
					lastButton = Labels.Word.Ok;
					lastCase = Labels.Capitalisation.Capital;
				} else {
					buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
					lastButton = Labels.Word.Cancel;
					lastCase = Labels.Capitalisation.CapitalFirst;
				}
				buttons.addTextItem(Labels.wordWithCase(lastButton, lastCase));
				// The Ok button's position depends on the preferred button order
				final int okIndex = cancelFirst ? 1 : 0;
				buttons.setListener(new ItemListLayout.OnItemActionListener() {
					@Override
					public boolean onItemClick(ItemListLayout.Item item) {
						if (item.getIndex() == okIndex) {
							// Clearing persistOnStop before leaving stops the pause that follows
							// from saving the discarded drawing in the background.
							persistOnStop = false;
							ActivityDrawingEditor.super.onBackPressed();
							if (!isFinishing()) {
								finish();
							}
							// The closing flag records whether finishing actually started.
							App.setClosing(isFinishing());
						}
						builder.dismiss();
						return true;
					}
				});
				builder.addView(buttons);
				builder.show();
				return;
			}
			// With the controller dropped, a pauseContent that follows skips both the controller
			// pause and the background save, since each tests presenter for null.
			presenter = null;
		}
		super.onBackPressed();
		// super.onBackPressed may not finish the activity, so finish is called when it has not.
		if (!isFinishing()) {
			finish();
		}
		App.setClosing(isFinishing());
	}
	
	/**
	 * The last child of a ViewGroup is drawn on top, so the panel is moved to the end unless it is
	 * already there. The layout methods call this after adding views that would otherwise cover
	 * it.
	 */
	public void raiseLayerPanel() {
		LayerPanel panel = presenter.layerPanel;
		View panelView = panel.getPanelView();
		if (panelView != null) {
			final int index = indexOfChild(canvasLayout, panelView);
			if (index < canvasLayout.getChildCount() - 1) {
				canvasLayout.bringChildToFront(panelView);
			}
		}
	}
	
	/**
	 * Places the top-row controls: grid button, mode button and controller toolbar, each below the
	 * overlay when one is attached and at the parent top otherwise. The mode button and toolbar
	 * are always removed and re-added with fresh rules. The grid button is updated in place when
	 * present, added when missing and removed when it should be hidden.
	 */
	public void layoutBottomViews() {
		EditorController p = presenter;
		View gridButton = p.gridButton;
		ModeButton modeButton = p.modeButton;
		final boolean gridLeft = settings.getGridButtonOnLeft();
		final boolean gridShown = settings.getGridButtonIsShown();
		int index;
		
		if (modeButton != null) {
			if ((index = indexOfChild(canvasLayout, modeButton)) >= 0) {
				canvasLayout.removeViewAt(index);
			}
		}
		
		if (gridButton != null) {
			if (gridShown) {
				if ((index = indexOfChild(canvasLayout, gridButton)) >= 0) {
					ViewGroup.LayoutParams temp = gridButton.getLayoutParams();
					if (temp instanceof RelativeLayout.LayoutParams) {
						RelativeLayout.LayoutParams rParams = 
							(RelativeLayout.LayoutParams) temp;
						// Passing 0 as the anchor clears a rule, so both vertical anchors are
						// reset before one is set again; otherwise a stale BELOW or
						// ALIGN_PARENT_TOP from the previous overlay state would remain.
						rParams.addRule(RelativeLayout.BELOW, 0);
						rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						if (hasOverlay()) {
							rParams.addRule(RelativeLayout.BELOW, getOverlayId());
						} else {
							rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
						// Both horizontal sides are cleared for the same reason before the chosen
						// side is set.
						rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
						rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						rParams.addRule((gridLeft) ? 
							RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
						canvasLayout.requestLayout();
						canvasLayout.invalidate();
					}
				} else {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (hasOverlay()) {
						params.addRule(RelativeLayout.BELOW, getOverlayId());
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					params.addRule((gridLeft) ? 
						RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
					params.setMargins(0, 0, 10, 0);
					canvasLayout.addView(gridButton, params);
				}
			} else {
				if ((index = indexOfChild(canvasLayout, gridButton)) >= 0) {
					canvasLayout.removeViewAt(index);
				}
			}
		}
		
		if (modeButton != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (hasOverlay()) {
				params.addRule(RelativeLayout.BELOW, getOverlayId());
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			// The mode button takes the side opposite the grid button: with the grid on the left
			// it aligns right.
			params.addRule((gridLeft) ? 
				RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(0, 0, 10, 0);
			canvasLayout.addView(modeButton, params);
		}
		
		View toolbar = presenter.toolbarHolder.getView(); 
		if (toolbar != null) {
			if ((index = indexOfChild(canvasLayout, toolbar)) >= 0) {
				canvasLayout.removeViewAt(index);
			}
		}
		
		if (toolbar != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (hasOverlay()) {
				params.addRule(RelativeLayout.BELOW, getOverlayId());
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The toolbar's top margin is the metrics height minus the truncated offset; a height
			// of 120 with an offset of 40.7 gives 120 - 40 = 80 pixels.
			int offset = presenter.metrics.getHeight();
			offset -= (int) presenter.metrics.getOffset();
			params.setMargins(0, offset, 0, 0);
			canvasLayout.addView(toolbar, params);
		}
		
		// Re-added views follow the layer panel in child order, so the panel is raised again.
		raiseLayerPanel();
	}
	
	/**
	 * Re-adds the layer panel on the side chosen in the canvas settings, and returns at once when
	 * the panel has no view.
	 */
	public void layoutLayerPanel() {
		final EditorController p = presenter;
		final LayerPanel panel = p.layerPanel;
		final View panelView = panel.getPanelView();
		if (panelView == null) return;
		boolean isRight = settings.getLayerPanelUIOnRight();
		panel.setLeftToRight(isRight);
		int index = indexOfChild(canvasLayout, panelView);
		if (index >= 0) {
			canvasLayout.removeViewAt(index);
		}
		// A height of 0 combined with a top anchor and ALIGN_PARENT_BOTTOM makes RelativeLayout
		// stretch the panel from below the overlay (or from the parent top) to the bottom edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		if (hasOverlay()) {
			params.addRule(RelativeLayout.BELOW, getOverlayId());
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		final int rule = (isRight) ? RelativeLayout.ALIGN_PARENT_RIGHT : 
			RelativeLayout.ALIGN_PARENT_LEFT;
		params.addRule(rule);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Added last, so the panel becomes the top child without a call to raiseLayerPanel.
		canvasLayout.addView(panelView, params);
	}
	
	/**
	 * Positions the zoom bar, the zoom slider beside it and the optional zoom window; views
	 * already in canvasLayout get their rules updated in place and the rest are added. When
	 * getZoomBarOnLeft is true, the bar aligns to the parent's right edge, the slider goes LEFT_OF
	 * it, and the window goes to the parent's left edge. When it is false, all three are mirrored.
	 */
	public void layoutZoomBars() {
		View zoomBar, zoomWindow, zoomSlider;
		zoomBar = presenter.zoomBar.getView();
		zoomWindow = presenter.zoomWindow.getView();
		final boolean zoomLeft = settings.getZoomBarOnLeft();
		final boolean windowShown = settings.getZoomBarIsShown();
		int index, id;
		// A new id is taken on every call, but it is only given to the zoom bar when the bar is
		// first added. The slider's LEFT_OF or RIGHT_OF rule refers to the zoom bar's id.
		id = newViewId();
		presenter.setZoomOnRight(!zoomLeft);
		
		// For a bar that is already present, its existing id is used, so the slider rule below
		// keeps pointing at it.
		if ((index = indexOfChild(canvasLayout, zoomBar)) >= 0) {
			id = zoomBar.getId();
			ViewGroup.LayoutParams temp = zoomBar.getLayoutParams();
			if (temp instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams rParams = 
					(RelativeLayout.LayoutParams) temp;
				rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				rParams.addRule((zoomLeft) ? 
					RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
				canvasLayout.requestLayout();
				canvasLayout.invalidate();
			}
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule((zoomLeft) ? 
				RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(0, 0, 10, 0);
			zoomBar.setId(id);
			canvasLayout.addView(zoomBar, params);
		}
		
		
		zoomSlider = presenter.getZoomSlider();
		// LEFT_OF and RIGHT_OF are both cleared first, so switching sides leaves only one
		// horizontal rule.
		if ((index = indexOfChild(canvasLayout, zoomSlider)) >= 0) {
			ViewGroup.LayoutParams temp = zoomSlider.getLayoutParams();
			if (temp instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams rParams = 
					(RelativeLayout.LayoutParams) temp;
				rParams.addRule(RelativeLayout.LEFT_OF, 0);
				rParams.addRule(RelativeLayout.RIGHT_OF, 0);
				rParams.addRule((zoomLeft) ? RelativeLayout.LEFT_OF : 
					RelativeLayout.RIGHT_OF, id);
				canvasLayout.requestLayout();
				canvasLayout.invalidate();
			}
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule((zoomLeft) ? RelativeLayout.LEFT_OF : 
				RelativeLayout.RIGHT_OF, id);
			canvasLayout.addView(zoomSlider, params);
		}

		// A hidden window is removed if present and simply not added if absent.
		if ((index = indexOfChild(canvasLayout, zoomWindow)) >= 0) {
			if (windowShown) { 
				ViewGroup.LayoutParams temp = zoomWindow.getLayoutParams();
				if (temp instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams rParams = 
						(RelativeLayout.LayoutParams) temp;
					rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					rParams.addRule((zoomLeft) ? 
						RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
					canvasLayout.requestLayout();
					canvasLayout.invalidate();
				}
			} else {
				canvasLayout.removeViewAt(index);
			}
		} else if (windowShown){
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			params1.addRule((zoomLeft) ? 
				RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			params1.setMargins(0, 0, 10, 0);
			canvasLayout.addView(zoomWindow, params1);
		}
		
		// The zoom views may now come after the layer panel in child order, so the panel is raised
		// again.
		raiseLayerPanel();
	}
	
	/**
	 * Effects chosen here come back as code 13 and go to updateEffects.
	 */
	public void showTextDialog(boolean fixed, Effect effect, EdgeBlurEffect blur, 
		GlowEffect glow, ShadowEffect shadow) {
		
		SpecialEffectDialog.showWithCallbacks(getActivityRequest(), 13, 
			fixed, effect, blur, glow, shadow); 
	}
	
	/**
	 * The result comes back as code 34 and goes to applyLinePath.
	 */
	public void showLayerDialog(LinePathSettings settings) {
		LinePathDialog.show(getActivityRequest(), 34, 
			settings);
	}
	
	/**
	 * The index is kept in activeLayerIndex until the arrow-style result (code 35) arrives, where
	 * it tells applyArrowStyle which index to change.
	 */
	public void selectLayer(int index, ArrowTypes.ArrowStyle style) {
		activeLayerIndex = index;
		PathCornerTypeDialog.show(getActivityRequest(), 35, 
			style);
	}
	
	/**
	 * The result comes back as code 43, and only its current effect is passed to applyEffectOnly.
	 */
	public void showEffectDialog(boolean fixed, Effect effect) {
		SpecialEffectDialog.show(getActivityRequest(), 43, fixed, effect);
	}
	
	/**
	 * The edited placement comes back as code 44 and goes to applyPlacement.
	 */
	public void showPageDialog(final ItemPlacement item, PageSize size, 
		boolean isFixed, boolean autoSetFixed) {
		DialogItemState.show(getActivityRequest(), 44, 
			item, size, isFixed, autoSetFixed);
	}
	
	/**
	 * The dialog needs the controller's drawing context and callback, so it does not open without
	 * a controller; its result (code 41) goes to applyFill.
	 */
	public void showFillDialog(boolean fixed, Fill fill) {
		if (presenter != null) {
			FillStyleDialog.show(getActivityRequest(), 41, 
				presenter.getDrawingContext(), fixed, fill, presenter.getDialogCallback(false));
		}
	}
	
	/**
	 * The result comes back as code 42, and only the current stroke goes to applyStrokeOnly.
	 */
	public void showStrokeDialog(boolean fixed, Stroke stroke) {
		if (presenter != null) {
		StrokeDialog.showWithStroke(getActivityRequest(), 42, 
			fixed, stroke, presenter.getDialogCallback(false));
		}
	}
		
	/**
	 * Holds -1 until selectLayer stores an index.
	 */
	int activeLayerIndex = -1;
	
	/**
	 * Accepts one overlay at a time, returning false for null or when another view is already
	 * attached. The view spans the full width at 50 dp high and takes the fixed overlay id. The
	 * top-row controls and layer panel are then laid out again so they anchor below it.
	 */
	@Override
	public boolean attachView(View view) {
		if (view == null) return false;
		if (overlayView != null) return false;
		overlayView = view;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(50.0F));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_TOP);
		params.setMargins(0, 0, 0, 12); 
		overlayView.setId(getOverlayId());
		canvasLayout.addView(view, params);
		layoutBottomViews();
		layoutLayerPanel();
		return true;
	}
	
	/**
	 * Only the view that was attached can be detached; the re-layout afterwards anchors the
	 * controls to the parent top again.
	 */
	@Override
	public boolean detachView(View view) {
		if (overlayView == null) return false;
		if (overlayView != view) return false;
		canvasLayout.removeView(overlayView);
		overlayView = null;
		layoutBottomViews();
		layoutLayerPanel();
		return true;
	}

	/**
	 * Effects chosen here come back as code 33 and go to applyEffects.
	 */
	public void showOpacityDialog(boolean fixed, Effect effect, EdgeBlurEffect blur,
		GlowEffect glow, ShadowEffect shadow) {
		SpecialEffectDialog.showWithCallbacks(getActivityRequest(), 33, 
			fixed, effect, blur, glow, shadow);
	}
	
	/**
	 * Routes a dialog or activity result to the controller by its request code. Results that
	 * arrive before a controller exists are dropped, and each case checks the data type, which
	 * also rejects null, before using it.
	 */
	@Override
	public void receiveResult(int requestCode, Object data) {
		EditorController p = presenter;
		if (p == null) return;
		LoadingTask task;
		LoadingDialog dialog;
		// Code 70 comes from pickPicture and carries an Integer for handleResult.
		if (requestCode == 70) {
			if (data instanceof Integer) {
				p.handleResult((Integer) data);
			}
			return;
		}
		switch (requestCode) {
			case 10:
				if (data instanceof Shape) {
					Shape shape = (Shape) data;
					p.applyShape(shape);
				}
				break;
			// Fill-state results 11, 21 and 31 come from showPenDialog, showFillPicker and
			// showMoveDialog and go to updateFillState, moveFillState and applyFillState
			// respectively.
			case 11:
				if (data instanceof FillStyleDialog.FillState) {
					FillStyleDialog.FillState state = (FillStyleDialog.FillState) data;
					p.updateFillState(state.fill, state.solid, 
						state.gradient, state.picture);
				}
				break;
			// Stroke results 12, 22 and 32 come from showShapeDialog, showStrokePicker and
			// showStyleDialog and go to applyStroke, moveStroke and updateStroke respectively.
			case 12:
				if (data instanceof StrokeDialog.StrokeState) {
					StrokeDialog.StrokeState state = (StrokeDialog.StrokeState) data;
					p.applyStroke(state.currentStroke, state.solidStroke, state.gradientStroke);
				}
				break;
			// Effect results 13, 23 and 33 come from showTextDialog, showLayerPicker and
			// showOpacityDialog and go to updateEffects, moveEffects and applyEffects
			// respectively.
			case 13:
				if (data instanceof SpecialEffectDialog.FxState) {
					SpecialEffectDialog.FxState state = (SpecialEffectDialog.FxState) data;
					p.updateEffects(state.getCurrent(), state.getEdgeBlur(), state.getGlow(), state.getShadow());
				}
				break;
			case 20:
				if (data != null && data instanceof TextBox) {
					p.applyText((TextBox) data);
				}
				break;
			case 21:
				if (data instanceof FillStyleDialog.FillState) {
					FillStyleDialog.FillState state = (FillStyleDialog.FillState) data;
					p.moveFillState(state.fill, state.solid, 
						state.gradient, state.picture);
				}
				break;
			case 22:
				if (data instanceof StrokeDialog.StrokeState) {
					StrokeDialog.StrokeState state = (StrokeDialog.StrokeState) data;
					p.moveStroke(state.currentStroke, state.solidStroke, state.gradientStroke);
				}
				break;
			case 23:
				if (data instanceof SpecialEffectDialog.FxState) {
					SpecialEffectDialog.FxState state = (SpecialEffectDialog.FxState) data;
					p.moveEffects(state.getCurrent(), state.getEdgeBlur(), state.getGlow(), state.getShadow());
				}
				break;
			case 31:
				if (data instanceof FillStyleDialog.FillState) {
					FillStyleDialog.FillState state = (FillStyleDialog.FillState) data;
					p.applyFillState(state.fill, state.solid, 
						state.gradient, state.picture);
				}
				break;
			case 32:
				if (data instanceof StrokeDialog.StrokeState) {
					StrokeDialog.StrokeState state = (StrokeDialog.StrokeState) data;
					p.updateStroke(state.currentStroke, state.solidStroke, state.gradientStroke);
				}
				break;
			case 33:
				if (data instanceof SpecialEffectDialog.FxState) {
					SpecialEffectDialog.FxState state = (SpecialEffectDialog.FxState) data;		
					p.applyEffects(state.getCurrent(), state.getEdgeBlur(), state.getGlow(), state.getShadow());
				}
				break;
			case 34:
				if (data instanceof LinePathSettings) {
					p.applyLinePath((LinePathSettings) data);
				}
				break;
			// Uses the index stored by selectLayer, which is -1 if none was stored.
			case 35:
				if (data instanceof ArrowTypes.ArrowStyle) {
					p.applyArrowStyle(activeLayerIndex, (ArrowTypes.ArrowStyle) data);
				}
				break;
			case 41:
				if (data instanceof FillStyleDialog.FillState) {
					FillStyleDialog.FillState state = (FillStyleDialog.FillState) data;
					p.applyFill(state.fill);
				}
				break;
			case 42:
				if (data instanceof StrokeDialog.StrokeState) {
					StrokeDialog.StrokeState state = (StrokeDialog.StrokeState) data;
					p.applyStrokeOnly(state.currentStroke);
				}
				break;
			case 43: 
				if (data instanceof SpecialEffectDialog.FxState) {
					SpecialEffectDialog.FxState state = (SpecialEffectDialog.FxState) data;
					p.applyEffectOnly(state.getCurrent());
				}
				break;
			case 44:
				if (data instanceof ItemPlacement) {
					p.applyPlacement((ItemPlacement) data);
				}
				break;
			case 50:
				if (data == null) break;
				if (!(data instanceof GridSettings)) {
					break;
				}
				GridSettings grid = (GridSettings) data;
				p.applyGridSettings(grid);
				break;
			case 51:
				if (data == null) break;
				if (!(data instanceof Stamper)) {
					break;
				}
				p.applyStamper((Stamper) data);
				break;
			// A Notice result is shown through App.showNotice.
			case 52:
				if (data != null && data instanceof Notice) {
					Notice n = (Notice) data;
					App.showNotice(n);
				}
				break;
			// A String result is turned into a File first, so both forms reach importFile.
			case 53:
				if (data == null) break;
				if (data instanceof String) {
					File f = new File((String) data);
					p.importFile(f);
				} else if (data instanceof File) {
					p.importFile((File) data);
				}
				break;
			// Exporting runs on the task's background thread behind a spinner dialog; ok is
			// volatile because it is written there and read in onComplete.
			case 54:
				if (data != null && data instanceof ExportSettings) {
					final ExportSettings export = (ExportSettings) data;
					task = new LoadingTask("ImageExport") {
						volatile boolean ok = false;
						@Override
						public void onPrepare() {
						}
						@Override
						public void runInBackground() {
							ok = presenter.exportImage(export);
						}
						@Override
						public void onComplete() {
							App.showMessage(ok ? "Export Successfull" : "Export Failed", false);
						}
						@Override
						public void onCancelled() {
						}
					};
					dialog = new LoadingDialog(LoadingDialog.DialogStyle.Spinner,
						"Exporting, please wait...", 0, 0, false);
					task.start(dialog);
				}
				break;
			// Action 2 builds a preview. The export is prepared and saved as a temporary PNG when
			// lossless, or as a JPEG at the chosen quality otherwise, then reloaded and shown with
			// Back and Share buttons whose choice returns as code 56. Action 1 saves the same way
			// and shares at once; other action values do nothing.
			case 55:
				if (data != null && data instanceof ShareImageDialog.ShareAction) {
					final ShareImageDialog.ShareAction shareAction = (ShareImageDialog.ShareAction) data;
					switch (shareAction.action) {
						case 2: {
							task = new LoadingTask("PreviewTask") {
								volatile boolean ok = false;
								@Override
								public void onPrepare() {
								}
								@Override
								public void runInBackground() {
									// Each step runs only if the previous one succeeded, so any
									// failure leaves ok false and onComplete opens nothing.
									ok = presenter.prepareExport(shareAction.settings, true);
									if (ok) {
										ImageFormat fmt;
										fmt = (shareAction.settings.isLossless()) ? ImageFormat.PNG :
											ImageFormat.JPEG;
										ok = TemporaryBitmapActivity.saveTempImage(fmt, shareAction.settings.getQuality());
									}
									if (ok) ok = TemporaryBitmapActivity.loadTempImage();
								}
								@Override
								public void onComplete() {
									if (ok) {
										TemporaryBitmapActivity.startRequestWithButtons(
											getActivityRequest(), 56,
											"Back", "Share");
									}
								}
								@Override
								public void onCancelled() {
								}
							};
							dialog = new LoadingDialog(LoadingDialog.DialogStyle.Spinner,
								"Creating Preview, please wait...", 0, 0, false);
							task.start(dialog);
							break;
						}
						case 1: {
							task = new LoadingTask("ShareTask") {
								volatile boolean ok = false;
								@Override
								public void onPrepare() {
								}
								@Override
								public void runInBackground() {
									ok = presenter.prepareExport(shareAction.settings, true);
									if (ok) {
										ImageFormat fmt;
										fmt = (shareAction.settings.isLossless()) ? ImageFormat.PNG :
											ImageFormat.JPEG;
										ok = TemporaryBitmapActivity.saveTempImage(fmt, shareAction.settings.getQuality());
									}
								}
								@Override
								public void onComplete() {
									if (ok) TemporaryBitmapActivity.shareTempImage(ActivityDrawingEditor.this);
								}
								@Override
								public void onCancelled() {
								}
							};
							String msg = "Creating Image, please wait...";
							dialog = new LoadingDialog(LoadingDialog.DialogStyle.Spinner, msg, 0, 0, false);
							task.start(dialog);
							break;
						}
						default:
							break;
					}
				}
				break;
			// The image is shared only for the Share button and only with storage permission; any
			// other button does nothing here.
			case 56:
				if (data != null && data instanceof String) {
					String btn = (String) data;
					if (AppStorage.hasStoragePermission()) {
						if ("Share".equals(btn)) {
							TemporaryBitmapActivity.shareTempImage(this);
						}
					}
				}
				break;
			// The layout methods read control placement from the canvas settings, so all three run
			// after the new options are set.
			case 57:
				if (data != null && data instanceof EditorSettings) {
					DrawingView s = settings;
					if (s != null) {
						s.setDisplayOptions((EditorSettings) data);
						layoutZoomBars();
						layoutBottomViews();
						layoutLayerPanel();
					}
				}
				break;
			// Codes 58 and 60 both end in applyFillOnly, 58 with a FillResult selection and 60
			// with a fill state's fill.
			case 58:
				if (data instanceof FillResult) {
					p.applyFillOnly(((FillResult) data).selection);
				}
				break;
			case 59:
				if (data instanceof PageSizeDialog.Arguments) {
					PageSizeDialog.Arguments args = (PageSizeDialog.Arguments) data;
					p.applyPageArguments(args);
				}
				break;
			case 60:
				if (data instanceof FillStyleDialog.FillState) {
					FillStyleDialog.FillState state = (FillStyleDialog.FillState) data;
					p.applyFillOnly(state.fill);
				}
				break;
			// A File result is converted to its path string, so both forms reach importPath.
			case 61:
				if (data instanceof String) {
					p.importPath((String) data);
				} else if (data instanceof File) {
					p.importPath(((File) data).toString());
				}
				break;
			// exportSvg returns the written file or null. On success, the path and a readable size
			// are shown and the file is passed to SvgShareHelper for sharing.
			case 62:
				if (data instanceof ExportOptions) {
					final ExportOptions options = (ExportOptions) data;
					task = new LoadingTask("ShareTask") {
						volatile File exported = null;
						@Override
						public void onPrepare() {
						}
						@Override
						public void runInBackground() {
							exported = presenter.exportSvg(options);
						}
						@Override
						public void onComplete() {
							if (exported != null) {
								App.showMessage("SVG Exported to:" + exported.toString() + " (size: "
									+ EnumParser.formatFileSize(exported.length(), true) + ")", true);
								SvgShareHelper.shareFile(ActivityDrawingEditor.this, exported);
							} else {
								App.showMessage("Error: No file created", true);
							}
						}
						@Override
						public void onCancelled() {
						}
					};
					dialog = new LoadingDialog(LoadingDialog.DialogStyle.Spinner, 
						"Exporting SVG, please wait...", 0, 0, false);
					task.start(dialog);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Hands the controller's retained state to the base class; setupContent opens the editor
	 * directly when getRetainedObject yields an EditorController.Snapshot.
	 */
	@Override
	protected Object getExtraState() {
		if (presenter != null) {
			App.log("ActivityDrawingEditor", "OnRetainObject");
			return presenter.getRetainedState();
		}
		App.log("ActivityDrawingEditor", "OnRetainObject null");
		return null;
	}
	
	@Override
	protected void saveExtraState(Bundle outState) {
	}
	
	/**
	 * Marks the activity stopped first, so a load task finishing now leaves the opening to
	 * resumeContent. It then pauses the controller, persists view settings and pauses the banner.
	 * Unless discarding was confirmed, it also starts a background save of the controller.
	 */
	@Override
	protected void pauseContent() {
		super.pauseContent();
		stopped = true;
		final EditorController p;
		p = presenter;
		if (p != null) p.pause();
		if (settings != null) settings.persist();
		final BannerAdController r = lifecycleHelper;
		if (r != null) r.pauseBanner();
		if (p != null && persistOnStop) {
			ServiceBackgroundSave.startSave(this, p);
		}
	}
	
	/**
	 * Applies any pending load before clearing stopped, so applyPendingLoad skips its own resume
	 * branch and the resume steps below run only once. The restore state is cleared only after a
	 * document has opened.
	 */
	@Override
	protected void resumeContent() {
		super.resumeContent();
		applyPendingLoad();
		stopped = false;
		if (!loadPending) {
			ServiceBackgroundSave.clearRestoreState(this);
		}
		if (settings != null) settings.restore();
		if (presenter != null) {
			presenter.resume();
			if (lifecycleHelper != null) lifecycleHelper.resumeBanner();
		}
	}
	
	/**
	 * Removing the window background drawable means nothing is painted under the full-size
	 * content.
	 */
	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		super.onAttachedToWindow();
		window.setBackgroundDrawable(null);
	}
	
	@Override
	public AppActivity getHostActivity() {
		return this;
	}

	/**
	 * Forwards the memory-trim level to the controller when one exists.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (presenter != null) {
			presenter.trimMemory(level);
		}
	}

	/**
	 * Opens the resolved launch data once. It returns early while nothing is pending or the
	 * activity is finishing, and clears retainedState afterwards. When called from the load task
	 * while resumed, it also does what resumeContent would: it clears the restore state and
	 * resumes the view, controller and banner.
	 */
	private void applyPendingLoad() {
		if (retainedState == null) return;
		if (isFinishing()) return;
		loadPending = false;
		openDocument(retainedState);
		if (!stopped) {
			ServiceBackgroundSave.clearRestoreState(this);
			if (settings != null) settings.restore();
			if (presenter != null) {
				presenter.resume();
				if (lifecycleHelper != null) lifecycleHelper.resumeBanner();
			}
		}
		retainedState = null;
	}

	/**
	 * Opens the stroke dialog with code 12 and only while a controller exists; its result goes to
	 * applyStroke.
	 */
	public void showShapeDialog(boolean solid, Stroke stroke,
		SolidStroke solidStroke, GradientStroke gradientStroke) {
		
		if (presenter != null) {
			StrokeDialog.showWithSolidAndGradient(getActivityRequest(),
				12, solid, stroke,
				solidStroke, gradientStroke, 
				presenter.getDialogCallback(false));
		}
	}
	
	/**
	 * Uses request code 32 and the default solid stroke width; its result goes to updateStroke.
	 */
	public void showStyleDialog(boolean solid, Stroke stroke,
		SolidStroke solidStroke, GradientStroke gradientStroke) {
		
		StrokeDialog.showWithStyles(getActivityRequest(),
			32, solid, 
			SolidStroke.defaultWidth(),
			stroke, solidStroke, gradientStroke, 
			presenter.getDialogCallback(false));
	}

	/**
	 * The pen, fill picker and move dialogs open the same fill dialog and differ only by request
	 * code (11, 21, 31), which selects the controller call in receiveResult.
	 */
	public void showPenDialog(boolean solid, Fill fill, SolidFill solidFill, 
		FillGradient gradient, PictureFill picture) {
	
		if (presenter != null) {
			FillStyleDialog.showWithListeners(getActivityRequest(),
				11, presenter.getDrawingContext(), 
				solid, fill, solidFill, gradient, picture,
				presenter.getDialogCallback(false));
		}
	}
	
	public void showFillPicker(boolean solid, Fill fill, SolidFill solidFill, 
		FillGradient gradient, PictureFill picture) {
	
		if (presenter != null) {
			FillStyleDialog.showWithListeners(getActivityRequest(),
				21, presenter.getDrawingContext(), 
				solid, fill, solidFill, gradient, picture,
				presenter.getDialogCallback(false));
		}
	}
	
	/**
	 * Effects chosen here, with the given width, come back as code 23 and go to moveEffects.
	 */
	public void showLayerPicker(boolean fixed, int width, Effect effect, 
		EdgeBlurEffect edgeBlur, GlowEffect glow, ShadowEffect shadow) {
		SpecialEffectDialog.showSizedWithCallbacks(getActivityRequest(), 23, 
			fixed, width, effect, edgeBlur, glow, shadow);
	}
	
	/**
	 * The result comes back as code 22 and goes to moveStroke.
	 */
	public void showStrokePicker(boolean fixed, int width, Stroke stroke,
		SolidStroke solidStroke, GradientStroke gradientStroke) {
		if (presenter != null) {
			StrokeDialog.showWithStyles(getActivityRequest(),
				22, fixed, width, stroke, 
				solidStroke, gradientStroke, 
				presenter.getDialogCallback(false));
		}
	}
	
	/**
	 * The chosen share action comes back as code 55, where it starts either a preview or a direct
	 * share.
	 */
	public void showImageOptions(final com.pelretix.vectordraw.drawing.ExportOptions options, int scale, int progress) {
		ShareImageDialog.showShareImage(getActivityRequest(), 55, 
			options, scale, progress);
	}
	
	public void showMoveDialog(boolean solid, Fill fill, 
		SolidFill solidFill, FillGradient gradient, PictureFill picture) {
	
		if (presenter != null) {
			FillStyleDialog.showWithListeners(getActivityRequest(),
				31, presenter.getDrawingContext(), 
				solid, fill, solidFill, gradient, picture,
				presenter.getDialogCallback(false));
		}
	}
	
	/**
	 * When an export directory is available it becomes the default file path; the dialog's result
	 * returns as code 62 for the SVG export task.
	 */
	public void exportSvgToFile(ExportOptions options) {
		File loc = AppStorage.loadExportDir();
		if (loc != null) options.setFilepath(loc.toString());
		SvgExportDialog.show3(getActivityRequest(), 62, options);
	}

	/**
	 * The picture result comes back as code 70 and is handled before the switch in receiveResult.
	 */
	public void pickPicture() {
		PictureSelectionActivity.launchForReplace(this, getActivityRequest(), 
			70, presenter.getDrawingContext());
	}
}
