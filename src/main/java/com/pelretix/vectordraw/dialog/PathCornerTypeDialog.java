/*
 * Lets the user pick a path corner style from a two-column grid of six preview widgets, then hands
 * the pick back to whoever asked for it. show() packs the request host, request code and current
 * style into the fragment arguments. createDialog() reads them back, or reads the saved instance
 * state instead after recreation, then builds the grid with the current style marked and wires one
 * listener to every cell. A pick is delivered through the host's deliverResult with the request
 * code, and the dialog closes. onSaveDialogState() writes the same keys, so a recreated dialog
 * restores them.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.arrowhead.ArrowChangeListener;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.ArrowWidget;
import com.pelretix.vectordraw.view.DialogBuilder;

public class PathCornerTypeDialog extends BaseDialogFragment {

    /**
     * Bundle keys. The same keys are used by show(), by createDialog() when restoring, and by
     * onSaveDialogState(), so all three must change together.
     */
    private final static String TagRequest = "Request";
    private final static String TagPointType = "PointType";

    /**
     * Receives the picked style. It stays null if neither bundle carries a request; in that case
     * picks are ignored and the dialog stays open.
     */
    private AppTag requestHost;
    private int requestCode;
    /**
     * Style marked as selected when the grid is built. A pick does not change it, so it is also
     * the value onSaveDialogState() saves.
     */
    private ArrowTypes.ArrowStyle cornerType;

    public PathCornerTypeDialog() {
        // The same string is used as the fragment tag in show().
        super("DialogLinePathCornerType");

        requestHost = null;
        requestCode = 0;
        this.cornerType = ArrowTypes.DEFAULT;
    }

    /**
     * Does nothing when the app is closing, when requestHost is null, or when the host yields no
     * fragment manager. style must be non-null, since its code is taken here.
     */
    public static void show(AppTag requestHost, int requestCode, ArrowTypes.ArrowStyle style) {
        if (App.isClosing()) {
            return;
        }

        if (requestHost == null) {
            return;
        }

        FragmentManager fm = requestHost.createFragment();
        if (fm != null) {
            PathCornerTypeDialog dialog = new PathCornerTypeDialog();

            Bundle args = new Bundle();
            requestHost.putRequestCode(TagRequest, requestCode, args);

            args.putString(TagPointType, style.toCode());

            dialog.setArguments(args);
            dialog.show(fm, "DialogLinePathCornerType");
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved state wins over the arguments, so values restored after recreation come from
        // onSaveDialogState() rather than from the original show() call. With neither bundle, the
        // constructor defaults remain.
        if (savedInstanceState != null) {
            requestHost = AppTag.fromBundle(TagRequest, savedInstanceState);
            requestCode = AppTag.getRequestCode(TagRequest, savedInstanceState);
            String code = savedInstanceState.getString(TagPointType);
            cornerType = ArrowTypes.ArrowStyle.fromCode(code);

        } else if (args != null) {
            requestHost = AppTag.fromBundle(TagRequest, args);
            requestCode = AppTag.getRequestCode(TagRequest, args);
            String code = args.getString(TagPointType);
            cornerType = ArrowTypes.ArrowStyle.fromCode(code);

        }

        FragmentActivity activity = getActivity();

        TableLayout.LayoutParams lparams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableLayout table = new TableLayout(activity);
        table.setLayoutParams(lparams);

        // Each cell gets a width of 150 dp converted to pixels.
        float w = DisplayUtil.dpToPixels(150);
        // The last argument marks the current style; with cornerType Corner, for example, only
        // middleLeft is created selected. Widget index and grid position both run 0..5, left to
        // right and top to bottom.
        ArrowWidget topLeft = new ArrowWidget(0, activity, ArrowTypes.ArrowStyle.Straight, w, cornerType == ArrowTypes.ArrowStyle.Straight);
        ArrowWidget topRight = new ArrowWidget(1, activity, ArrowTypes.ArrowStyle.StraightLs, w, cornerType == ArrowTypes.ArrowStyle.StraightLs);
        ArrowWidget middleLeft = new ArrowWidget(2, activity, ArrowTypes.ArrowStyle.Corner, w, cornerType == ArrowTypes.ArrowStyle.Corner);
        ArrowWidget middleRight = new ArrowWidget(3, activity, ArrowTypes.ArrowStyle.CornerLs, w, cornerType == ArrowTypes.ArrowStyle.CornerLs);
        ArrowWidget bottomLeft = new ArrowWidget(4, activity, ArrowTypes.ArrowStyle.Mirror, w, cornerType == ArrowTypes.ArrowStyle.Mirror);
        ArrowWidget bottomRight = new ArrowWidget(5, activity, ArrowTypes.ArrowStyle.MirrorLs, w, cornerType == ArrowTypes.ArrowStyle.MirrorLs);

        TableRow row1 = new TableRow(activity);
        row1.setLayoutParams(lparams);
        row1.addView(topLeft.getView(),new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row1.addView(topRight.getView(),new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        row1.setBackgroundDrawable(null);

        TableRow row2 = new TableRow(activity);
        row2.setLayoutParams(lparams);
        row2.addView(middleLeft.getView());
        row2.addView(middleRight.getView());

        TableRow row3 = new TableRow(activity);
        row3.setLayoutParams(lparams);
        row3.addView(bottomLeft.getView());
        row3.addView(bottomRight.getView());

        table.addView(row1);
        table.addView(row2);
        table.addView(row3);

        DialogBuilder builder = new DialogBuilder(activity);

        // One listener serves all six widgets. It uses only the style passed in and ignores the
        // widget index.
        ArrowChangeListener listener = new ArrowChangeListener() {
            @Override
            public void onArrowChanged(int AArrowWidgetIndex, ArrowTypes.ArrowStyle AStyle) {
                if (requestHost != null) {
                    requestHost.deliverResult(requestCode, AStyle);

                    builder.dismiss();
                }
            }
        };
        topLeft.setListener(listener);
        topRight.setListener(listener);
        middleLeft.setListener(listener);
        middleRight.setListener(listener);
        bottomLeft.setListener(listener);
        bottomRight.setListener(listener);

        table.setBackgroundColor(App.backgroundColor);

        builder.addFullWidth(table);

        return builder.createDialog(true);
    }

    @Override
    protected void onSaveDialogState(Bundle state) {
        super.onSaveDialogState(state);

        // Without a host the request entry is left out, so a restored dialog again has a null host
        // and ignores picks.
        if (requestHost != null) {
            requestHost.putRequestCode(TagRequest, requestCode, state);
        }

        state.putString(TagPointType, cornerType.toCode());
    }
}
