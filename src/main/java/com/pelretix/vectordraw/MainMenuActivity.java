/*
 * Builds the start screen: a scroll view holding a vertically centred column with the title, a row
 * of link buttons, and menu buttons for new drawing, load drawing, settings and, in the free
 * version, upgrade. Each menu-button handler launches through getActivityRequest() and sets
 * launchPending, which blocks further launches until resumeContent() or a DialogStateHolder result
 * clears it. Results reach handleResult(), which matches the request id given at launch and opens
 * the drawing editor. Each resume refreshes the title and the upgrade button, and reopens the
 * editor when a background-save restore state exists.
 */
package com.pelretix.vectordraw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.common.GoogleApiAvailability;

import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.activites.AppSettingsActivity;
import com.pelretix.vectordraw.controls.CircleMarker;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.DocFileChooserActivity;
import com.pelretix.vectordraw.font.FontEntry;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.util.Shapes;
import com.pelretix.vectordraw.BaseDialogFragment.DialogStateHolder;
import com.pelretix.vectordraw.view.TextLabel;

import java.io.File;

public class MainMenuActivity extends AppActivity {

    /**
     * These sizes are derived in setupContent from unitSize, and updateUpgradeButton reads them
     * too, so they must be set before that method builds a button.
     */
    private int buttonWidth;
    private int buttonMargin;
    private int buttonPadding;
    private float unitSize;
    private float textScale;
    /**
     * Set only when a launcher reports success, and cleared by resumeContent() or a
     * DialogStateHolder result; while it is true every open method returns without launching.
     */
    private boolean launchPending= false;

    /**
     * titleView and content stay null until setupContent builds them, and they stay null when
     * setupContent finishes early, which is why refreshTitle and updateUpgradeButton test for
     * null.
     */
    private TitleView titleView= null;
    /**
     * Non-null exactly while an upgrade button is a child of content.
     */
    private MenuButton upgradeButton= null;
    private LinearLayout content= null;

    public MainMenuActivity() {
        super("MainMenuActivity",false);
    }

    /**
     * Wraps a TextLabel that shows the app name from the version manager, in an asset font at 1.5
     * times the normal text scale.
     */
    public static class TitleView {

        private final TextLabel label;

        public TitleView(Context context) {
            label= new TextLabel(context);
            label.setText(App.getVersionManager().getAppName());
            final FontEntry fe= new FontEntry(
                    FontEntry.FontLocation.Asset,
                    "Lobster",
                    "myFonts/Lobster/Lobster.ttf"
                    );
            final Typeface typeface= App.getFontManager().getTypeface(fe);
            // If no typeface is returned for the asset font, the label falls back to the default
            // typeface in bold italic.
            if (typeface != null) {
                label.getTextView().setTypeface(typeface, Typeface.NORMAL);

            } else {
                label.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
            }
            label.setTextScale(1.5f);
        }

        public View getView() {
            return label.getView();
        }

        /**
         * Re-reads the name from the version manager, so the title can change after the version is
         * refreshed.
         */
        public void refreshLabel() {
            label.setText(App.getVersionManager().getAppName());
        }
    }

    /**
     * A horizontal row holding an icon shape and a fixed-width label inside a rounded border; the
     * border changes colour while pressed, and a click passes the constructor's id to the
     * listener.
     */
    public static class MenuButton {

        private final int buttonId;
        private final LinearLayout container;
        private final TextLabel labelView;
        private final ThingView iconView;
        private final Paint borderPaint;

        public MenuButton(
                final Context context,
                final int button,
                final String name,
                final int buttonWidth,
                final int buttonPadding,
                final ShapeThing shape,
                final ButtonListener listener) {

            super();

            buttonId= button;


            final float border_width= DisplayUtil.dpToPx(5.0F);
            // The corner radius is half the stroke width; a 15 px stroke, for example, gives a 7.5
            // px radius.
            final float border_radius= border_width / 2.0F;
            // This single Paint is shared by onDraw and onTouchEvent, so a colour set on touch
            // shows at the next draw.
            borderPaint= PaintFactory.createStroke(border_width,0xff000000);

            container = new LinearLayout(context) {
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The rectangle is inset by the stroke width on every side; a 300 by 100 view
                    // with a 15 px stroke draws from (15,15) to (285,85).
                    Shapes.drawRoundRect(
                            canvas,
                            borderPaint,
                            new Path(),
                            border_width,
                            border_width,
                            this.getWidth() - border_width,
                            this.getHeight() - border_width,
                            border_radius);
                }

                // A press sets the pressed colour, and a release or cancel restores the starting
                // colour; invalidate() forces the redraw that shows the change.
                public boolean onTouchEvent(MotionEvent event) {

                    final int action= event.getActionMasked();

                    final Paint border_paint= borderPaint;

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            border_paint.setColor(0xff00ff00);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            border_paint.setColor(0xff000000);
                            invalidate();
                            break;
                    }



                    // Returning the superclass result keeps normal click handling, so the
                    // OnClickListener set below still fires.
                    return super.onTouchEvent(event);
                }
            };

            container.setPadding(
                    buttonPadding,
                    buttonPadding,
                    buttonPadding,
                    buttonPadding);
            // A LinearLayout is a ViewGroup, which skips onDraw by default; clearing this flag is
            // what makes the border appear.
            container.setWillNotDraw(false);

            container.setOrientation(LinearLayout.HORIZONTAL);

            iconView = new ThingView(
                    context,
                    ThingView.SizeMode.WrapThing);

            iconView.setThing(shape);

            labelView= new TextLabel(context);
            labelView.setText(name);
            labelView.setTextColor(0xff000000);
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
            labelView.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);

            LinearLayout.LayoutParams buttonParams= new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            buttonParams.gravity= Gravity.CENTER_VERTICAL;
            container.addView(iconView,buttonParams);

            // Only the label gets the fixed buttonWidth, so buttons with icons of the same size
            // come out the same width.
            buttonParams= new LinearLayout.LayoutParams(
                    buttonWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            buttonParams.gravity= Gravity.CENTER_VERTICAL;
            container.addView(
                    labelView.getTextView(),
                    buttonParams
                    );

            container.setGravity(Gravity.CENTER_HORIZONTAL);

            container.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // When the listener is null, the click is ignored.
                    if (listener != null) {
                        listener.onClick2(buttonId);
                    }
                }
            });
        }

        public View getView() {
            return container;
        }
    }

    /**
     * Called with the id given to MenuButton when its container is clicked.
     */
    public interface ButtonListener {

        public void onClick2(final int buttonId);
    }

    @Override
    public void setupContent(Bundle s) {

        // When a launcher MAIN intent opens this activity on top of an existing task, the activity
        // finishes at once and skips the rest of setup. The task's current screen stays in front,
        // and content, titleView and upgradeButton stay null.
        if (!isTaskRoot()) {
            final Intent intent= getIntent();
            final String intent_action= intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intent_action != null
                    && intent_action.equals(Intent.ACTION_MAIN)) {
                Log.w("MainMenuActivity","Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        AppLifecycle.onActivityCreated();
        ScrollView scrollView;
        final LinearLayout content;
        scrollView= new ScrollView(this);
        content= new LinearLayout(this);

        // Kept as a field so that updateUpgradeButton can later add or remove the upgrade button.
        this.content= content;

        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);

        // fillViewport stretches content to at least the scroll view's height, which gives the
        // weighted spacers room to centre the buttons. When the buttons are taller, the spacers
        // get nothing and the column scrolls.
        scrollView.setFillViewport(true);

        LinearLayout.LayoutParams buttonParams;
        LinearLayout.LayoutParams titleParams;
        LinearLayout.LayoutParams barParams;
        LinearLayout.LayoutParams spacerParams;
        FrameLayout.LayoutParams contentParams;

        // upper spacer
        spacerParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // A zero height with weight 1 makes this spacer take half of any leftover height; the
        // bottom spacer takes the other half.
        spacerParams.weight= 1.0F;
        spacerParams.height= 0;
        content.addView(new View(this), spacerParams);


        // All sizes scale from a sixth of App.getDisplaySize(). For example, 1080 gives a unitSize
        // of 180, so buttonWidth is 540, padding and margin are 36 each, and the link bar is 720
        // wide.
        unitSize= App.getDisplaySize() / 6.0F;


        // Icon drawings receive unitSize times this factor, for example 144 when unitSize is 180.
        textScale= 0.8F;

        buttonWidth= (int)(unitSize * 3.0F);
        buttonPadding= (int)(unitSize * 0.2F);
        buttonMargin= (int)(unitSize * 0.2F);

        titleView = new TitleView(this);
        titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity= Gravity.CENTER_HORIZONTAL;

        titleParams.bottomMargin= titleParams.topMargin= buttonMargin;
        content.addView(titleView.getView(), titleParams);

        // The bar gets half the button padding by integer division; a padding of 36 gives 18.
        final ButtonBar bar= new ButtonBar(this, buttonPadding / 2);

        // The notes button is added first, so it sits at index 0, the index that setHighlight uses
        // here and in onNotesClicked.
        bar.addButton(v -> onNotesClicked(bar, v),
                getResources().getDrawable(R.drawable.icon_notes_144)
        );
        bar.setHighlight(0,ExternalLinks.shouldShowPatchNotes());

        bar.addButton(
                this::onRateClicked,
                getResources().getDrawable(R.drawable.icon_star_144));

        bar.addButton(
                this::onEmailClicked,
                getResources().getDrawable(R.drawable.icon_email_144));

        bar.addButton(
                this::onTwitterClicked,
                getResources().getDrawable(R.drawable.icon_twitter_144));


        bar.addButton(
                this::onFacebookClicked,
                getResources().getDrawable(R.drawable.icon_facebook_144));

        // The bar is four units wide, one unit wider than the menu buttons' label width.
        barParams= new LinearLayout.LayoutParams(
                (int)(4.0F * unitSize),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity= Gravity.CENTER_HORIZONTAL;
        content.addView(bar.getView(), barParams);

        // MenuButton receives the ids 0, 1, 2 and 4, but each listener here ignores the id and
        // calls its own handler.
        MenuButton button = new MenuButton(
                this,
                0,
                "New Drawing",
                buttonWidth,
                buttonPadding,
                new CircleMarker(unitSize) {
                    @Override
                    public void drawContent(ShapeDrawer driver) {
                        driver.setPaintColor(0xff000000);
                        driver.drawPageAdd(unitSize * textScale);
                    }
                },
                new ButtonListener() {
                    @Override
                    public void onClick2(final int buttonId) {
                        PageSize selection_page_size;

                        {
                            // The dialog preselects the last page size picked when settings exist
                            // and hold one; otherwise it uses A4. The false passed to
                            // openNewDrawing is the isCustom argument.
                            AppSettings settings= App.getSettings();
                            if (settings != null) {
                                selection_page_size= settings.getLastPicked();
                            } else {
                                selection_page_size= null;
                            }
                        }

                        if (selection_page_size == null) {
                            selection_page_size= PageSize.createA4();
                        }
                        openNewDrawing(selection_page_size,false);
                    }
                }
        );

        buttonParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity= Gravity.CENTER_HORIZONTAL;
        buttonParams.bottomMargin= buttonParams.topMargin= buttonMargin;

        content.addView(button.getView(), buttonParams);

        button = new MenuButton(
                this,
                1,
                "Load Drawing",
                buttonWidth,
                buttonPadding,
                new CircleMarker(unitSize) {
                    @Override
                    public void drawContent(ShapeDrawer driver) {
                        driver.setPaintColor(0xff000000);
                        driver.drawFolderAdd(unitSize * textScale);
                    }
                },
                new ButtonListener() {
                    @Override
                    public void onClick2(final int buttonId) {
                        openLoadDrawing();
                    }
                }
        );

        buttonParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity= Gravity.CENTER_HORIZONTAL;
        buttonParams.bottomMargin= buttonParams.topMargin= buttonMargin;
        content.addView(button.getView(), buttonParams);

        button = new MenuButton(
                this,
                2,
                "Settings",
                buttonWidth,
                buttonPadding,
                new CircleMarker(unitSize) {
                    @Override
                    public void drawContent(ShapeDrawer driver) {
                        driver.setPaintColor(0xff000000);
                        driver.drawSettingsIcon(unitSize * textScale);
                    }
                },
                new ButtonListener() {
                    @Override
                    public void onClick2(int buttonId) {
                        openSettings();
                    }
                }
        );

        buttonParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity= Gravity.CENTER_HORIZONTAL;
        buttonParams.bottomMargin= buttonParams.topMargin= buttonMargin;
        content.addView(button.getView(), buttonParams);

        // This runs before the bottom spacer is added, so an upgrade button created here sits
        // above that spacer.
        updateUpgradeButton();

        // Bottom Spacer
        spacerParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        spacerParams.weight= 1.0F;
        spacerParams.height= 0;
        content.addView(new View(this), spacerParams);

        contentParams= new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity= Gravity.CENTER_HORIZONTAL;
        // Content is WRAP_CONTENT in height, and fillViewport above extends it to the viewport.
        scrollView.addView(content, contentParams);
        setContentView(scrollView);
    }

    /**
     * All four open methods follow one pattern: nothing happens while a launch is pending, and the
     * flag is set only when the launcher returns true, so a failed launch leaves the menu usable.
     */
    private void openSettings() {
        if (!isLaunchPending()) {
            if (AppSettingsActivity.launch(getActivityRequest())) {
                setLaunchPending(true);
            }
        }
    }

    private void openUpgrade() {
        if (!isLaunchPending()) {
            if (AppFeatureActivity.launch(getActivityRequest())) {
                setLaunchPending(true);
            }
        }
    }

    private void openLoadDrawing() {
        if (!isLaunchPending()) {
            // Request id 0 is matched by case 0 of handleResult, which receives the chosen file.
            if (DocFileChooserActivity.startOpen(getActivityRequest(),0)) {
                setLaunchPending(true);
            }
        }
    }

    private void openNewDrawing(final PageSize pageSize, final boolean isCustom) {
        if (!isLaunchPending()) {
            // Request id 1 is matched by case 1 of handleResult; the dialog opens in SELECT mode
            // with the preselected size.
            if (PageSizeDialog.show(getActivityRequest(),1, PageSizeDialog.Mode.SELECT, pageSize, isCustom)) {
                setLaunchPending(true);
            }
        }
    }

    @Override
    protected void pauseContent() {

    }

    private boolean isLaunchPending() {
        return launchPending;
    }

    @Override
    protected void resumeContent() {

        // The refresh callback is registered again on every resume.
        AppLifecycle.setListener(refreshListener);

        // Clearing the flag here makes the buttons work again after the user returns from a
        // launched screen.
        setLaunchPending(false);

        // check Google Play Services availability
        final AppStore.Store store= AppStore.currentStore;
        // The Play Services check runs only for the Google Play store. A non-zero result means
        // services are not available, and the error dialog appears only when isUserResolvableError
        // allows it; any exception from the check is swallowed so the resume continues.
        if (AppStore.isStore(AppStore.Store.GooglePlayStore)) {
            try {
                final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
                if (resultCode != 0) {
                    if (apiAvailability.isUserResolvableError(resultCode)) {
                        apiAvailability.showErrorDialogFragment(this, resultCode, 123);
                    }
                }
            } catch (Exception ex) {

            }
        }

        AppStorage.requestStoragePermission(this);

        AppLifecycle.onActivityResumed();

        // This updates the title and adds or removes the upgrade button to match the current
        // version.
        refresh();

        // The editor opens whenever ServiceBackgroundSave still holds a restore or remember path.
        if (ServiceBackgroundSave.hasRestoreState(this)) {
            ActivityDrawingEditor.startBlank(this);
        }
    }

    @Override
    public void receiveResult(int requestId, Object data) {

        handleResult(requestId, data);
    }

    /**
     * The highlight at index 0 belongs to the notes button and is cleared once the notes are
     * shown.
     */
    private void onNotesClicked(final ButtonBar buttonBar, View v) {

        ExternalLinks.showPatchNotes(this);
        buttonBar.setHighlight(0,false);
    }

    private void onRateClicked(View v) {

        ExternalLinks.promptRate(this);
    }

    private void onEmailClicked(View v) {

        ExternalLinks.promptEmail(this);

    }

    private void onTwitterClicked(View v) {

        ExternalLinks.promptTwitter(this);
    }


    private void onFacebookClicked(View v) {

        ExternalLinks.promptFacebook(this);

    }

    public void finishMainMenuActivity(View view) {
        finish();
    }

    /**
     * Case 0 accepts the chosen document as a String path or a File and opens it in the editor;
     * data of any other type is ignored. Ids other than 0 and 1 do nothing.
     */
    private void handleResult(final int id, final Object data) {

        switch(id) {
            case 0:
                if (data instanceof String) {
                    openDrawingPath(
                            (String)data
                    );
                } else if (data instanceof File) {
                    openDrawingPath(
                            ((File)data).getAbsolutePath()
                    );
                }
                break;
            case 1:
                // Arguments carry the chosen size, which is saved as the last picked size when
                // settings exist, and a new drawing then opens at that size. A DialogStateHolder
                // only clears launchPending, so the menu accepts taps again.
                if (data instanceof PageSizeDialog.Arguments) {
                    final PageSizeDialog.Arguments arguments= (PageSizeDialog.Arguments)data;
                    AppSettings settings= App.getSettings();
                    if (settings != null) {
                        settings.setLastPicked(arguments.newSize);
                    }
                    openDrawing(arguments.newSize);
                } else
                if (data instanceof DialogStateHolder) {
                    setLaunchPending(false);
                }
                break;
        }

    }

    private void openDrawingPath(final String path) {

        ActivityDrawingEditor.startWithPath(this, path);

    }

    private void openDrawing(final PageSize pageSize) {

        ActivityDrawingEditor.startWithPageSize(this,pageSize);

    }

    private void setLaunchPending(final boolean isPending) {

        launchPending= isPending;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This forwards the result to AppStorage, which made the permission request during
        // resumeContent.
        AppStorage.onStoragePermissionResult(requestCode, permissions, grantResults);
    }

    public void refreshTitle() {

        if (titleView != null) {
            titleView.refreshLabel();
        }

        // The upgrade button is re-evaluated as well, because a version change may add it or
        // remove it.
        updateUpgradeButton();
    }

    /**
     * Returns early while content is null. Pro removes any existing upgrade button, and Free adds
     * one only when none is present, so repeated calls never stack duplicates; any other version
     * leaves content unchanged.
     */
    public void updateUpgradeButton() {
        if (content == null) {
            return;
        }
        final VersionManager.Version version= App.getVersionManager().getVersion();
        if (version == VersionManager.Version.Pro) {
            if (upgradeButton != null) {
                content.removeView(upgradeButton.getView());
                upgradeButton= null;
            }
        } else {
            if (version == VersionManager.Version.Free) {
                if (upgradeButton == null) {
                    // insert upgrade button
                    upgradeButton= new MenuButton(
                            this,
                            4,
                            "Upgrade",
                            buttonWidth,
                            buttonPadding,
                            new CircleMarker(unitSize) {
                                @Override
                                public void drawContent(ShapeDrawer driver) {
                                    driver.setPaintColor(0xff000000);
                                    driver.drawUpArrowBadge(unitSize * textScale);
                                }
                            },
                            new ButtonListener() {
                                @Override
                                public void onClick2(int buttonId) {
                                    openUpgrade();
                                }
                            }
                    );

                    final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttonParams.gravity= Gravity.CENTER_HORIZONTAL;
                    buttonParams.bottomMargin= buttonParams.topMargin= buttonMargin;
                    // addView appends to the end of content: below the settings button when called
                    // during setupContent, and after the bottom spacer when called later.
                    content.addView(upgradeButton.getView(), buttonParams);
                }
            }
        }
    }

    public void refresh() {

        refreshTitle();
    }

    /**
     * The field initialiser runs while the activity is being constructed, so the ActivityRequest
     * is captured once.
     */
    private final AppLifecycle.LifecycleCallback refreshListener= new AppLifecycle.LifecycleCallback() {

        private final ActivityRequest request= getActivityRequest();

        @Override
        public void onRefresh() {
            // The version is refreshed first so that refresh() sees the new value; the instanceof
            // check skips the screen update when the request's activity is not a MainMenuActivity.
            App.getVersionManager().refreshVersion();

            final AppActivity activity= request.getActivity();
            if (activity instanceof MainMenuActivity) {
                ((MainMenuActivity)activity).refresh();
            }
        }
    };


}
