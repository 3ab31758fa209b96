// Stand-in for androidx.appcompat.widget.AppCompatSpinner (an AAR that needs the Android Gradle
// build): the platform's Spinner.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Spinner;

/**
 * A Spinner; the platform draws it.
 */
public class AppCompatSpinner extends Spinner {

    public AppCompatSpinner(Context context) {
        super(context);
    }

    /**
     * As on a device, the listener hears of the new selection when the spinner is next laid out,
     * not during this call (Robolectric's spinner would call it at once).
     */
    @Override
    public void setSelection(int position) {
        // androidx's AppCompatSpinner inherits Spinner's setSelection; this stub detaches the
        // listener during the call.
        OnItemSelectedListener listener = getOnItemSelectedListener();
        setOnItemSelectedListener(null);
        super.setSelection(position);
        setOnItemSelectedListener(listener);
    }
}
