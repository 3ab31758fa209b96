/*
 * Shows a confirmation dialog with a "don't show this again" checkbox, and skips it for message
 * ids the user has already suppressed. showUnlessSuppressed checks the stored flag for the id. If
 * the dialog is due, it builds the message, the checkbox and an Open/Cancel list. On Open it
 * records the suppression when the box is ticked and then runs the callback. If the id is already
 * suppressed, the callback runs at once with no dialog. Flags are booleans in the private
 * "BoolPrefs" shared preferences, keyed by the id written as a decimal string.
 */
package com.pelretix.vectordraw.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

//=================================================================================================
// Handles a checkbox on some dialogs to remember "do not ask again"
//=================================================================================================

public class DontShowAgainHelper {

    //---------------------------------------------------------------------------------------------

    // Called when the user confirms, or straight away when the dialog is suppressed
    public interface ConfirmCallback
    {
        void onConfirm();
    }

    //---------------------------------------------------------------------------------------------

    public static void showUnlessSuppressed(final AppActivity activity, final int id, CharSequence message, CharSequence check, final ConfirmCallback confirmCallback)
    {
        // Suppressed ids skip the dialog entirely and confirm at once, so callers get the same
        // callback either way.
        if (shouldShow(id)) {

            // Dialog appearance varies depending if system is configured to put accept or cancel options first.
            // Note: We use these flags in the listener below, so they must be declared as final.
            final DialogBuilder builder = new DialogBuilder(activity);
            final ItemListLayout list = new ItemListLayout(activity, false);

            final AppSettings settings = App.getSettings();
            // With no settings object Open comes first; the order decides which index the listener
            // treats as Open.
            final boolean cancelFirst = (settings == null) ? false : settings.isOkCancelSwap();
            // The checkbox starts unticked every time the dialog is shown.
            final DontShowAgainView dontShowView = new DontShowAgainView(activity, false, "don't show this again");

            CharSequence openText, cancelText;

            if (cancelFirst) {
                cancelText = Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst);
                openText = Labels.plain("Open");
                list.addTextItem(cancelText);
                list.addTextItem(openText);
            }
            else {
                openText = Labels.plain("Open");
                cancelText = Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst);
                list.addTextItem(openText);
                list.addTextItem(cancelText);
            }

            final boolean finalCancelFirst = cancelFirst;

            // Create dialog
            list.setListener(new ItemListLayout.OnItemActionListener() {
                @Override
                public boolean onItemClick(ItemListLayout.Item item) {
                    // Open is index 0 and Cancel index 1; with the swap on they are reversed, so
                    // index 1 is Open.
                    boolean recognised = true;

                    if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
                        // The box is read only on Open, so ticking it and then cancelling stores
                        // nothing and the dialog will show again.
                        if (dontShowView.isChecked()) {
                            suppress(id);
                        }

                        // Suppression is recorded before the callback runs, so the flag is already
                        // set even if the callback throws.
                        if (confirmCallback != null) {
                            confirmCallback.onConfirm();
                        }
                    }
                    else if (item.getIndex() != (finalCancelFirst ? 0 : 1)) {
                        // Indices other than the two buttons are reported unhandled and leave the
                        // dialog open; Cancel dismisses without calling back.
                        recognised = false;
                    }

                    if (recognised) {
                        builder.dismiss();
                    }

                    return recognised;
                }
            });

            builder.addLabel(message);
            // The caller's check text is shown as an 18-size title above the checkbox row, whose
            // own label is fixed.
            builder.addTitle(check, 18);
            builder.addFullWidth(dontShowView.getView());
            builder.addDivider();
            builder.addFullWidth(list);
            builder.showWithOutsideCancel(true);
        }
        else if (confirmCallback != null) {
            confirmCallback.onConfirm();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Checkbox and label
    //---------------------------------------------------------------------------------------------

    public static class DontShowAgainView {

        //-----------------------------------------------------------------------------------------

        CheckBox checkBox;
        TextView textView;
        LinearLayout layout;

        //-----------------------------------------------------------------------------------------

        public DontShowAgainView(Context context, boolean isChecked, CharSequence text)
        {
            // Padding around the label: 2 dp converted to pixels.
            final int size = App.dpToPx(2.0F);

            //---------------------------------------------------------------------------------------------
            // Set up view
            //---------------------------------------------------------------------------------------------

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            checkBox = new CheckBox(context);
            checkBox.setChecked(isChecked);
            layout.addView(checkBox);

            textView = new TextView(context);
            // The label is drawn in black on the app background colour at 18 sp, converted to
            // pixels because the size is set in pixel units.
            textView.setBackgroundColor(App.backgroundColor);

            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            textView.setPadding(size, size, size, size);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(18.0F));
            layout.addView(textView);
        }

        //-----------------------------------------------------------------------------------------

        public View getView()
        {
            return layout;
        }

        //-----------------------------------------------------------------------------------------

        public boolean isChecked()
        {
            return checkBox.isChecked();
        }

        //-----------------------------------------------------------------------------------------
    }

    //---------------------------------------------------------------------------------------------
    // Support methods
    //---------------------------------------------------------------------------------------------

    // Get the preferences object where values are stored
    private static SharedPreferences getPreferences()
    {
        // Every flag lives in this one private preferences file, so dialogs that share an id share
        // one flag.
        return App.getContext().getSharedPreferences("BoolPrefs", Context.MODE_PRIVATE);
    }

    //---------------------------------------------------------------------------------------------
    // Convert the dialog message ID to a string to use as the key for dialog preferences
    private static String intToString(final int id)
    {
        // Id 42, for example, becomes the key "42".
        return Integer.toString(id);
    }

    //---------------------------------------------------------------------------------------------
    // Get the saved option for a dialog
    public static boolean isSuppressed(final int id)
    {
        // An id that was never suppressed has no key and reads as false, so its dialog is shown.
        return getPreferences().getBoolean(intToString(id), false);
    }

    //---------------------------------------------------------------------------------------------
    // Save the option for a dialog
    public static void suppress(final int id)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following shouldShow already sees true; nothing in this class clears the flag.
        getPreferences().edit().putBoolean(intToString(id), true).apply();
    }

    //---------------------------------------------------------------------------------------------
    // Used to check before attempting to show a dialog
    public static boolean shouldShow(final int id)
    {
        return !isSuppressed(id);
    }
}
