/*
 * Shows a drawing's title, thumbnail, modified and created times, and path as one panel. The
 * constructor builds the child views and arranges them once, stacking everything in a column on
 * screens at least as tall as they are wide and placing the thumbnail beside a text column
 * otherwise, then fills them through bind. bind can be called again with another document to reuse
 * the panel, as long as the context is the one the view was built with.
 */
package com.pelretix.vectordraw.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.util.DateFormatUtils;

public class FileInfoView extends LinearLayout {

    private TextView pathView, titleView, modifiedView, createdView;
    private ImageView thumbnailView;

    public FileInfoView(Context context, DrawingDocument document) {
        super(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setAdjustViewBounds(true);


        titleView = new TextView(context);
        // spToPx already returns pixels, so the size is passed in pixel units to avoid scaling it
        // twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22));
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        modifiedView = new TextView(context);
        modifiedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(14));
        modifiedView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        modifiedView.setGravity(Gravity.CENTER_HORIZONTAL);
        modifiedView.setTextColor(Color.GRAY);

        createdView = new TextView(context);
        createdView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(14));
        createdView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        createdView.setGravity(Gravity.CENTER_HORIZONTAL);
        createdView.setTextColor(Color.GRAY);

        pathView = new TextView(context);
        pathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(14));
        pathView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        pathView.setGravity(Gravity.CENTER_HORIZONTAL);
        pathView.setTextColor(Color.GRAY);

        // Decided once here; a later change of screen shape does not rearrange an existing panel.
        boolean showThumbnailVertical = App.getScreenHeight() >= App.getScreenWidth();

        // The thumbnail takes a fixed 150 dp square in both arrangements.
        int thumbnailSize = DisplayUtil.dpToPixels(150.f);

        setOrientation(VERTICAL);
        int pad = (int) DisplayUtil.getPadding();
        setPadding(pad, pad, pad, pad);

        if (showThumbnailVertical) {
            addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutParams thumbnailLayout = new LayoutParams(thumbnailSize, thumbnailSize);
            thumbnailLayout.gravity = Gravity.CENTER_HORIZONTAL;
            addView(thumbnailView, thumbnailLayout);
            addView(modifiedView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(createdView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(pathView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Wide screens: the thumbnail sits on the left and the text lines stack in a column to
            // its right, centred against it.
            LinearLayout horizontal = new LinearLayout(context);
            horizontal.setOrientation(HORIZONTAL);

            LinearLayout vertical = new LinearLayout(context);
            vertical.setOrientation(VERTICAL);

            horizontal.addView(thumbnailView, new LayoutParams(thumbnailSize, thumbnailSize));
            vertical.addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vertical.addView(modifiedView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vertical.addView(createdView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vertical.addView(pathView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutParams verticalLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            verticalLayout.gravity = Gravity.CENTER;
            horizontal.addView(vertical, verticalLayout);

            addView(horizontal, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Runs after every child view has been added, so bind can fill all of them.
        bind(context, document);
    }

    /**
     * Returns false without touching any view when context differs from the one the view was
     * created with. A missing thumbnail clears the image so a reused panel does not keep the
     * previous drawing's picture, and a document without a header shows its title with the other
     * captions left empty.
     */
    public boolean bind(Context context, DrawingDocument document) {
        if (getContext() != context) return false;
        DrawingDocument.DocumentHeader header = document.getHeader();
        String title = document.getBaseName();
        Bitmap thumbnail = document.getThumbnail();
        if (thumbnail == null) {
            thumbnailView.setImageDrawable(null);
        } else {
            thumbnailView.setImageBitmap(thumbnail);
        }
        if (header != null) {
            titleView.setText(title);
            pathView.setText("path: " + document.getPath());
            modifiedView.setText("modified: " + DateFormatUtils.formatTime(header.modified));
            createdView.setText(" created: " + DateFormatUtils.formatTime(header.created));
        } else {
            titleView.setText(title);
            pathView.setText("path: ");
            modifiedView.setText("modified:");
            createdView.setText(" created:");
        }
        return true;
    }
}
