/*
 * Builds the global settings screen: a ParameterPanel over App.getSettings(), rows for the shared
 * image folder and the SVG export folder, an optional advertising choice, and a title bar with a
 * popup menu holding a Reset action. Changes in the panel are written back on pause, while each
 * folder row saves its folder to AppStorage in bindItem. Folder results arrive through
 * receiveResult, where request ids 1 and 2 match the ids passed to the two FilePathRow
 * constructors. The content is limited to the display size in width and centred on wider screens.
 */
package com.pelretix.vectordraw.activites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.BannerAdController;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ChoiceRow;
import com.pelretix.vectordraw.editors.FilePathRow;
import com.pelretix.vectordraw.editors.FileSetting;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.SectionLayout;
import com.pelretix.vectordraw.view.TextLabel;

/**
 * Activity for global settings.
 */
public class AppSettingsActivity extends AppActivity {
    private ParameterPanel settingsPanel = null;

    private FilePathRow imageFolderItem;
    private FileSetting imageFolderSetting;

    private FilePathRow svgFolderItem;
    private FileSetting svgFolderSetting;

    public AppSettingsActivity() {
        super("AppSettingsActivity", false);
    }

    // Activity functions
    public static boolean launch(ActivityRequest request) {
        // Returns false without starting anything when the request or its activity is null.
        if (request == null) return false;
        Activity parent = request.getActivity();
        if (parent == null) return false;

        Intent intent = new Intent(parent, AppSettingsActivity.class);
        parent.startActivity(intent);
        return true;
    }

    @Override
    protected void setupContent(Bundle extras) {
        super.setupContent(extras);

        // Example: a screen width of 1080 gives 54 px of margin on each side of the sections.
        int padding = (int) (App.getScreenWidth() / 20);

        // Create the settings UI
        settingsPanel = new ParameterPanel(this, App.getSettings(), true);

        // Build the page contents
        SectionLayout sections = new SectionLayout(this);
        sections.setMargins(padding, padding, padding, padding);
        sections.addItem(settingsPanel.getView());

        // Shared image folder
        imageFolderSetting = new FileSetting(101, "Shared Image Folder", AppStorage.loadSharedDir());
        // Request id 1 is what receiveResult checks to route a folder result to this row.
        imageFolderItem = new FilePathRow(this, imageFolderSetting, getActivityRequest(), 1) {
            @Override
            public void bindItem(Parameter item) {
                // Saves the chosen folder, then reads it back from storage so the message shows
                // what AppStorage now holds.
                AppStorage.setSharedDir(imageFolderSetting.getFile());
                App.showMessage("Images will now be saved to:" + AppStorage.loadSharedDir(), false);
            }
        };
        imageFolderItem.setGravity(Gravity.RIGHT);
        sections.addItem(imageFolderItem.getView());


        // SVG files folder
        svgFolderSetting = new FileSetting(101, "SVG Export Folder", AppStorage.loadExportDir());
        // Request id 2 routes results for this row in receiveResult.
        svgFolderItem = new FilePathRow(this, svgFolderSetting, getActivityRequest(), 2) {
            @Override
            public void bindItem(Parameter item) {
                AppStorage.setExportDir(svgFolderSetting.getFile());
                App.showMessage("SVG files will now be saved to:" + AppStorage.loadExportDir(), false);
            }
        };
        svgFolderItem.setGravity(Gravity.RIGHT);
        sections.addItem(svgFolderItem.getView());


        // Advertising options
        if (BannerAdController.isAdEnabled()) {
            if (!App.getVersionManager().adFree.isAvailable()) {
                // Maps the stored flag to a choice index: interstitial is 1, top banner is 0;
                // bindItem maps index 1 back to true.
                ChoiceOption setting = new ChoiceOption(101, "Advertising", App.getSettings().isInterstitialAds() ? 1 : 0, new String[]{"Top Banner", "Interstitial"});
                ChoiceRow adRow = new ChoiceRow(this, setting) {
                    @Override
                    public void bindItem(Parameter item) {
                        App.getSettings().setInterstitialAds(item.getInt2() == 1);
                    }
                };
                adRow.setGravity(Gravity.RIGHT);
                sections.addItem(adRow.getView());
            }
        }

        // Additional buttons
        float iconSize = Sizes.getHandleSize();
        float imageSize = Sizes.getThickLineWidth();
        float penSize = Sizes.getBoldLineWidth();
        // The reset icon is drawn at its extent times this factor.
        float maskFactor = Sizes.getDefaultOpacity();

        // Menu with the reset action
        PopupMenu menu = new PopupMenu(this);
        menu.addIndicatorItem(new ActionItem(0, "Reset") {
            @Override
            public void perform() {
                resetSettings();
            }
        }, new Indicator(iconSize, imageSize, penSize) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRefresh(getExtent() * maskFactor);
            }
        });

        // Add a title bar
        float textSize = 1.2f;
        TextLabel titleLabel = new TextLabel(this);
        titleLabel.setGravity(1);
        titleLabel.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
        titleLabel.setTextScale(textSize);
        int padding2 = App.getDisplaySize() / 54;
        // The left padding is widened by iconSize on top of the shared padding.
        titleLabel.getTextView().setPadding((int)iconSize + padding2, padding2, padding2, padding2);
        titleLabel.setText("Settings");
        int foreground = App.titleTextColor;
        titleLabel.setTextColor(foreground);
        int background = App.titleBackgroundColor;
        titleLabel.setBackgroundColor(background);

        // Add a menu row
        LinearLayout rowLayout = DialogBuilder.createMenuRow(titleLabel, menu);

        // Setup title bar and main panel
        LinearLayout mainFrame = new LinearLayout(this);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.addView(rowLayout);

        // Wrap the content to limit it's width on wider screens
        FrameLayout contentFrame = new FrameLayout(this);
        // Width is fixed to the display size; it is centred only when the screen is wider than
        // that.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(App.getDisplaySize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centre on wider screens
        if (App.getDisplaySize() < App.getScreenWidth()) {
            contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        contentFrame.addView(sections.getView(), contentParams);
        mainFrame.addView(contentFrame);

        setContentView(mainFrame);
    }

    @Override
    protected void pauseContent() {
        super.pauseContent();

        if (settingsPanel != null) {
            // The panel is only created in setupContent, hence the null check before writing its
            // changes back.
            settingsPanel.applyChanges();
        }
    }

    /**
     * Reset settings on screen to default values.
     */
    protected void resetSettings() {
        // Resets the stored settings first so refreshAll shows the defaults, then sets the folder
        // rows from AppStorage's current shared and export folders.
        App.getSettings().resetDefaults();
        settingsPanel.refreshAll();
        imageFolderItem.setFile(AppStorage.getSharedDir());
        svgFolderItem.setFile(AppStorage.getExportDir());
    }

    @Override
    public void receiveResult(int requestId, Object data) {
        // Ids 1 and 2 match the FilePathRow constructors; data that is not a String is ignored,
        // and only the row's text is set here.
        if (requestId == 1) {
            if (!(data instanceof String)) return;

            imageFolderItem.setText((String)data);
        }
        if (requestId == 2) {
            if (!(data instanceof String)) return;

            svgFolderItem.setText((String)data);
        }
    }
}
