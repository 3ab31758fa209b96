/*
 * Builds the help screen: a centred, scrollable column with a title and four MenuButtons, each
 * with a round icon drawn in black and a click action that opens a web page, the store page or an
 * email. All sizes are derived from App.getDisplaySize().
 */
package com.pelretix.vectordraw.activites;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.ExternalLinks;
import com.pelretix.vectordraw.MainMenuActivity.ButtonListener;
import com.pelretix.vectordraw.MainMenuActivity.MenuButton;
import com.pelretix.vectordraw.controls.CircleMarker;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.view.TextLabel;

/**
 * Activity for displaying the help contents.
 */
public class AppHelpActivity extends AppActivity {
    private LinearLayout contentLayout;

    public AppHelpActivity() {
        super("AppHelpActivity", false);
    }

    @Override
    protected void setupContent(Bundle extras) {
        super.setupContent(extras);

        float displaySize = App.getDisplaySize();
        // Example with a display size of 1080: handleSize 180, buttonWidth 540 (half the display)
        // and margin 36 px.
        float handleSize = displaySize/6.0f;

        int buttonWidth = (int) (handleSize * 3.0f);
        int margin = (int) (handleSize * 0.2f);
        // A scale factor for setTextScale, not a size in pixels.
        final float textSize = 1.5f;

        // Setup the main content
        ScrollView scrollView = new ScrollView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Add a title
        TextLabel titleLabel = new TextLabel(this);
        titleLabel.setText("Help and Support");
        titleLabel.getTextView().setTypeface(null, Typeface.BOLD_ITALIC);
        titleLabel.setTextScale(textSize);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = margin;
        titleParams.bottomMargin = margin;
        contentLayout.addView(titleLabel.getView(), titleParams);

        // Add the menu buttons
        MenuButton button = new MenuButton(this, 0, "Online Manual", buttonWidth, margin, new CircleMarker(handleSize) {
            @Override
            public void drawContent(ShapeDrawer drawer) {
                // 0xff000000 is opaque black.
                drawer.setPaintColor(0xff000000);
                drawer.drawDocument(handleSize * 0.8f);
            }
        }, new ButtonListener() {
            @Override
            public void onClick2(int id) {
                ExternalLinks.openLink("http://vendor.example/wordpress/?page_id=151");
            }
        });
        // Each button gets its own params, centred with the same top and bottom margins as the
        // title.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = margin;
        params.bottomMargin = margin;
        contentLayout.addView(button.getView(), params);

        // Same layout as the first button, with a speech bubble icon.
        button = new MenuButton(this, 1, "Web Forum", buttonWidth, margin, new CircleMarker(handleSize) {
            @Override
            public void drawContent(ShapeDrawer drawer) {
                drawer.setPaintColor(0xff000000);
                drawer.drawSpeechBubble(handleSize * 0.8f);
            }
        }, new ButtonListener() {
            @Override
            public void onClick2(int id) {
                ExternalLinks.openLink("http://vendor.example/wordpress/?forum=ivy-draw");
            }
        });
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = margin;
        params.bottomMargin = margin;
        contentLayout.addView(button.getView(), params);

        // Same layout, with a star icon; the click opens the store page instead of a link.
        button = new MenuButton(this, 2, "Rate Ivy Draw", buttonWidth, margin, new CircleMarker(handleSize) {
            @Override
            public void drawContent(ShapeDrawer drawer) {
                drawer.setPaintColor(0xff000000);
                drawer.drawStar(handleSize * 0.8f);
            }
        }, new ButtonListener() {
            @Override
            public void onClick2(int id) {
                ExternalLinks.openStorePage();
            }
        });
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = margin;
        params.bottomMargin = margin;
        contentLayout.addView(button.getView(), params);

        // Same layout, with an envelope icon; the click starts an email.
        button = new MenuButton(this, 3, "Email Developer", buttonWidth, margin, new CircleMarker(handleSize) {
            @Override
            public void drawContent(ShapeDrawer drawer) {
                drawer.setPaintColor(0xff000000);
                drawer.drawEnvelope(handleSize * 0.8f);
            }
        }, new ButtonListener() {
            @Override
            public void onClick2(int id) {
                ExternalLinks.sendEmail();
            }
        });
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = margin;
        params.bottomMargin = margin;
        contentLayout.addView(button.getView(), params);

        // ScrollView is a FrameLayout, so its child takes FrameLayout params; centring keeps the
        // narrower column in the middle of the screen.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        scrollView.addView(contentLayout, frameParams);

        // The scroll view lets the column scroll when the screen is too short for all four
        // buttons.
        setContentView(scrollView);
    }
}
