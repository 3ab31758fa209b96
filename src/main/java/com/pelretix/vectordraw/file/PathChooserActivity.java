/*
 * Lets the user pick a directory, started for a result by startPathChooser with a starting path. A
 * FileBrowser with an empty filter list is shown, and each directory change overwrites
 * selectedPath. Tapping the "Select" title delivers the current path as a String through the
 * caller's AppTag and finishes. Without a path from the saved state or the launch bundle, the
 * activity finishes at once.
 */
package com.pelretix.vectordraw.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppTag;

import java.io.File;

/*
Activity for choosing a directory path.
*/
public class PathChooserActivity extends AppActivity {

    /**
     * Holds the folder the browser currently shows, so "Select" returns where the user is; null
     * means there is nothing to browse.
     */
    private String selectedPath = null;    // current selected path for the directory chooser
    private FileBrowser browser;           // file browser UI for directory selection

    /**
     * Restored from the saved state or the launch bundle; when null, "Select" still finishes but
     * delivers nothing.
     */
    private AppTag requestBundle;              // caller's request bundle
    private int requestCode;                   // caller's request code

    public PathChooserActivity() {
        super("PathChooserActivity");
    }
    /*
    Start the PathChooserActivity to select a directory path.
    */
    public static void startPathChooser(ActivityRequest rm, int requestCode, String path) {
        // Does nothing without a requester or host activity. "Path" is optional here, but
        // setupContent finishes straight away when it is absent.
        if (rm == null)
            return;
        FragmentActivity fragmentActivity = rm.getActivity();
        if (fragmentActivity == null)
            return;
        Intent intent = new Intent(fragmentActivity, PathChooserActivity.class);
        Bundle bundle = new Bundle();
        rm.putRequestCode("Request", requestCode, bundle);
        if (path != null)
            bundle.putString("Path", path);
        intent.putExtra("Bundle", bundle);
        fragmentActivity.startActivityForResult(intent, requestCode);
    }
    /*
    Create the directory browser UI and install it as the content view.
    */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();
        Bundle savedBundle = null;
        // Saved state is read directly rather than through a nested "Bundle", and it takes
        // priority over the launch intent.
        if (savedInstanceState != null) {
            requestBundle = AppTag.fromBundle("Request", savedInstanceState);
            requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            setPath(savedInstanceState.getString("Path"));
        } else if (intentExtras != null) {
            savedBundle = intentExtras.getBundle("Bundle");
            if (savedBundle != null) {
                requestBundle = AppTag.fromBundle("Request", savedBundle);
                requestCode = AppTag.getRequestCode("Request", savedBundle);
                setPath(savedBundle.getString("Path"));
            }
        }
        // With no path the activity closes before any UI is built, and no result is delivered.
        if (selectedPath == null) {
            finish();
            return;
        }

        browser = new FileBrowser(this, new File(selectedPath), new String[0], "Select");
        browser.setListener(new FileBrowser.FileBrowserListener() {
            @Override
            public void onTitleClicked() {
                // The result is the path string, unlike DocFileChooserActivity, which delivers a
                // File.
                if (requestBundle != null)
                    requestBundle.deliverResult(requestCode, selectedPath);
                finish();
            }
            @Override
            public void onDirectoryChanged(String path) {
                setPath(path);
            }
            @Override
            public void onFileLongClicked(File file) {
            }
            @Override
            public void onFileSelected(File file) {
            }
        });
        setContentView(browser, new ViewGroup.LayoutParams(-1, -1));
    }
    /*
    Save the selected path and request data for activity restore.
    */
    @Override
    protected void saveExtraState(Bundle outState) {
        super.saveExtraState(outState);
        // The request and path are written only when a request tag exists.
        if (requestBundle != null) {
            requestBundle.putRequestCode("Request", requestCode, outState);
            if (selectedPath != null)
                outState.putString("Path", selectedPath.toString());
        }
    }
    /*
    Set the selected directory path.
    */
    public void setPath(String path) {
        // No check is made; null is accepted and is only acted on during setupContent.
        selectedPath = path;
    }

}
