/*
 * Shows a setting's label next to a button that starts a path chooser for the given request and
 * request code. The chooser is seeded with the setting's current string. The click does nothing
 * when storage permission is missing. The chosen result is not read here: setText stores a string
 * in the setting and passes it on through bindItem, and setFile hands a File to the setting.
 * Enabling or disabling the row switches the button and greys the label.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.file.PathChooserActivity;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.TextLabel;

import java.io.File;

public abstract class FilePathRow extends Row {

    public FilePathRow(Context context, FileSetting value, AppActivity.ActivityRequest request, final int requestCode){
        this.value=value;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        title = new TextLabel(context);
        title.setText(value.getLabel());
        int size = Sizes.getHandleSize();
        pickerButton = ThingFactory.createButton(context, ThingView.SizeMode.WrapThing,size,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = null;
                // Without storage permission the click returns before any chooser request is made.
                if (!AppStorage.hasStoragePermission()){
                    return;
                } else {
                    // The current string, which may be null, is passed to startPathChooser as the
                    // starting path.
                    path = FilePathRow.this.value.getString2();
                }
                PathChooserActivity.startPathChooser(request,requestCode,path);
            }
        });
        RowLayouts.addCenteredView(container,title.getView());
        // The button gets the same handle size it was created with.
        RowLayouts.addSizedView(container,pickerButton,size);
    }
    protected final FileSetting value;
    @Override
    public void onChange() {
    }

    @Override
    public Parameter getItem() {
        return value;
    }

    @Override
    public View getView() {
        return container;
    }

    protected final LinearLayout container;
    protected final ThingView pickerButton;
    protected final TextLabel title;
    @Override
    public void updateDisplay() {
    }

    @Override
    public Row setEnabled(boolean enabled) {
        applyEnabled(enabled);
        return this;
    }

    /**
     * Because updateDisplay is empty in this class, only the setting changes and the row's views
     * stay as they were.
     */
    public void setText(String text) {
        value.setString2(text);
        bindItem(value);
        updateDisplay();
    }
    public FilePathRow applyEnabled(boolean enabled){
        pickerButton.setEnabled(enabled);
        // Black marks an enabled row and grey a disabled one.
        title.setTextColor(enabled?Color.BLACK:Color.GRAY);
        return this;
    }

    public FilePathRow setGravity(int g) {
        container.setGravity(g);
        return this;
    }

    public void setFile(File file) {
        value.setFile(file);
    }
}
