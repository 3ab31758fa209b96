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
}
