/*
 * Locates and creates the app's folders under external storage, copies files, builds timestamped
 * or numbered file names, and handles the storage runtime permission. Most folder getters go
 * through getSubDir, which hangs a named subfolder off getAppDir and creates both through
 * ensureDir, so each can return null when a folder cannot be made. The shared and export folders
 * are also held in static fields and mirrored to a private preferences file, from which
 * loadSharedDir and loadExportDir restore them. Paths can be stored with a marker in place of the
 * external storage root and expanded again by resolvePath.
 */
package com.pelretix.vectordraw.file;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.WidgetFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class AppStorage {

    /**
     * Returns dir unchanged when it already exists as a directory; otherwise tries to create it
     * and any missing parents, and returns null if that fails, as it does when a plain file
     * already sits at that path.
     */
    public static File ensureDir(File dir) {
        if (dir == null) return null;
        if (dir.exists()) {
            if (dir.isDirectory()) return dir;
        }
        return dir.mkdirs() ? dir : null;
    }

    /**
     * Static, so requestStoragePermission asks at most once per process, whatever the outcome.
     */
    private static boolean permissionCheckPending = true;

    /**
     * Null until set through setSharedDir or setExportDir or restored by the load methods.
     */
    public static File sharedDir, exportDir;

    /**
     * Stays true until the ".nomedia" marker has been created, so getCacheDir stops trying after
     * one success.
     */
    private static boolean nomediaPending = true;

    public static boolean isUsableDir(File dir) {
        return (dir != null && dir.canRead() && dir.isDirectory());
    }

    /**
     * Only a readable existing directory is accepted; anything else leaves the field and the saved
     * preference unchanged.
     */
    public static void setSharedDir(File dir) {
        if (isUsableDir(dir)) {
            sharedDir = dir.getAbsoluteFile();
            SharedPreferences globalPrefsDir = App.getContext().getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
            globalPrefsDir.edit().putString("SharedPath", sharedDir.toString()).apply();
        }
    }

    public static File getSharedDir() {
        // Points the field back at the default "Shared" subfolder on each call, replacing any
        // folder chosen earlier; if that subfolder cannot be made, the previous value is returned.
        setSharedDir(getSubDir("Shared"));
        return sharedDir;
    }

    public static File getExportDir() {
        setExportDir(getSubDir("Export"));
        return exportDir;
    }

    public static File getRestoreDir() {
        return getSubDir("Restore");
    }

    public static File getDrawingsDir() {
        return getSubDir("Drawings");
    }

    public static File getExternalDir() {
        return Environment.getExternalStorageDirectory().getAbsoluteFile();
    }

    public static File getFontsDir() {
        return getSubDir("Fonts");
    }

    public static File getAppDir() {
        return ensureDir(new File(getExternalDir(), "IvyDraw"));
    }

    public static File getSubDir(String subDirName) {
        return ensureDir(new File(getAppDir(), subDirName));
    }

    public static File getSettingsDir() {
        return getSubDir("Settings");
    }

    /**
     * Copies in 1024-byte chunks, creating or overwriting dst; both streams are closed even when a
     * read or write throws, and the IOException still reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            EnumParser.closeQuietly(out);
            EnumParser.closeQuietly(in);
        }
    }

    /**
     * Returns null when dir is missing or not a directory, and does not create the file. Each date
     * and time field is zero-padded, so month 3 gives "03" and millisecond 7 gives "007".
     */
    public static File newTimestampedFile(File dir, String extension) {
        if (!dir.exists()) return null;
        if (!dir.isDirectory()) return null;

        Calendar calendar = Calendar.getInstance();
        int day, month, year, hour, minute, second, millis;


        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millis = calendar.get(Calendar.MILLISECOND);

        String time = year + twoDigits(month) + twoDigits(day) +
                "-" + twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second) + ":" + threeDigits(millis);
        return new File(dir, time + extension);
    }

    /**
     * 7 becomes "07" and 12 stays "12"; zero or negative input gives "00".
     */
    private static String twoDigits(int num) {
        if (num <= 0) return "00";
        return num < 10 ? "0" + num : "" + num;
    }

    /**
     * 45 becomes "045"; values of 1000 or more are left unpadded.
     */
    private static String threeDigits(int num) {
        if (num <= 0) return "000";
        return num < 10 ? "00" + num : (num < 100 ? "0" + num : "" + num);
    }

    /**
     * 13 becomes "0013"; used for the daily image sequence number.
     */
    private static String fourDigits(int num) {
        if (num <= 0) return "0000";
        return num < 10 ? "000" + num : (num < 100 ? "00" + num : (num < 1000 ? "0" + num : "" + num));
    }

    public static void setExportDir(File dir) {
        if (isUsableDir(dir)) {
            exportDir = dir.getAbsoluteFile();
            SharedPreferences globalPrefsDir = App.getContext().getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
            globalPrefsDir.edit().putString("ExportPath", exportDir.toString()).apply();
        }
    }

    // Shows an error message when write access to external storage hasn't been granted
    public static boolean hasStoragePermission() {
        // Runtime permissions exist only after Lollipop MR1; on older versions storage access is
        // granted at install, so true is returned without a check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            App.showMessage("Error: Ivy Draw needs Storage Permission", true);
            return false;
        }
        return true;
    }

    private static boolean hasPermission(AppActivity activity, String permission) {
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean shouldShowRationale(AppActivity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Asks for both write and read access, but only after Lollipop MR1, only on the first call,
     * and only when at least one is missing. When the system says a rationale should be shown, an
     * explanation dialog comes first and its Next button makes the request. The answer comes back
     * through the activity and is meant for onStoragePermissionResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestStoragePermission(final AppActivity activity) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return;
        if (!permissionCheckPending) return;
        // Cleared before the check, so a denied request is not repeated on later calls.
        permissionCheckPending = false;

        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;

        // Same value as the case label handled in onStoragePermissionResult.
        final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;

        if (!hasPermission(activity, writePermission) || !hasPermission(activity, readPermission)) {
            if (shouldShowRationale(activity, writePermission) || shouldShowRationale(activity, readPermission)) {
                App.log("AppStorage", "Storage Permissions should show an explanation");
                final DialogBuilder builder = new DialogBuilder(activity);
                builder.addLabel("Storage Permissions");
                builder.addHeader("Ivy Draw needs access to file storage in order to load and save drawings, export and share pictures, load custom fonts, import photos and images.");
                Button ok = WidgetFactory.createTextButton(activity, "Next");
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{writePermission, readPermission}, WRITE_EXTERNAL_STORAGE_REQUEST);
                    }
                });
                builder.addFullWidth(ok);
                builder.showWithOutsideCancel(false);
            } else {
                App.log("AppStorage", "Storage Permissions, making request");
                ActivityCompat.requestPermissions(activity, new String[]{writePermission, readPermission}, WRITE_EXTERNAL_STORAGE_REQUEST);
            }
        }
    }

    /**
     * Only logs whether both permissions were granted; no state changes.
     */
    public static void onStoragePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) return;

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    App.log("AppStorage", "Storage Permissions granted");
                } else {
                    App.log("AppStorage", "Storage Permissions not granted");
                }
            }
        }
    }

    public static File resolvePath(String path) {
        if (path == null) return null;
        if (path.startsWith("*EXTERNALSTORAGE*")) {
            return new File(getExternalDir(), path.substring(17));
        }
        return new File(path);
    }

    public static String expandPath(String origin) {
        if (origin == null) return null;
        File expanded = resolvePath(origin);
        if (expanded == null) return null;
        return expanded.toString();
    }

    /**
     * Inverse of resolvePath: the external storage root at the start of a path is swapped for the
     * marker, and other paths are returned unchanged.
     */
    public static String compactPath(String origin) {
        if (origin == null) return null;
        String external = getExternalDir().toString();
        if (origin.startsWith(external)) {
            return "*EXTERNALSTORAGE*" + origin.substring(external.length());
        }
        return origin;
    }

    public static File getImagesDir() {
        return ensureDir(new File(getCacheDir(), ".images"));
    }

    public static File getErrorDir() {
        return getSubDir("Error");
    }

    public static File getDebugDir() {
        return AppStorage.ensureDir(App.getContext().getExternalFilesDir(".debug"));
    }

    /**
     * Once per process, drops an empty ".nomedia" file into the app's external cache folder so
     * media scanners skip its images. If the marker already exists the flag stays set and only the
     * exists check repeats; a creation failure is just logged.
     */
    public static File getCacheDir() {
        File cacheDir = AppStorage.ensureDir(App.getContext().getExternalCacheDir());
        if (AppStorage.nomediaPending && cacheDir != null) {
            if (cacheDir.isDirectory()) {
                try {
                    File noMediaFile = new File(cacheDir, ".nomedia");
                    if (!noMediaFile.exists()) {
                        AppStorage.nomediaPending = !noMediaFile.createNewFile();
                    }
                } catch (IOException e) {
                    App.log("AppStorage", "Couldn't create '.nomedia' file in Cache directory");
                }
            }
        }
        return cacheDir;
    }

    /**
     * Keeps the current folder while usable; otherwise tries the saved "ExportPath", then falls
     * back to the default "Export" subfolder, without writing the fallback back to preferences.
     */
    public static File loadExportDir() {
        if (!isUsableDir(exportDir)) {
            SharedPreferences globalPrefsDir = App.getContext().getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
            String exportPath = globalPrefsDir.getString("ExportPath", null);
            if (exportPath != null) {
                exportDir = new File(exportPath);
                if (!isUsableDir(exportDir)) exportDir = null;
            }
            if (exportDir == null) {
                exportDir = getSubDir("Export");
            }
        }
        return exportDir;
    }

    public static File loadSharedDir() {
        if (!isUsableDir(sharedDir)) {
            SharedPreferences globalPrefsDir = App.getContext().getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
            String sharePath = globalPrefsDir.getString("SharedPath", null);
            if (sharePath != null) {
                sharedDir = new File(sharePath);
                if (!isUsableDir(sharedDir)) sharedDir = null;
            }
            if (sharedDir == null) {
                sharedDir = getSubDir("Shared");
            }
        }
        return sharedDir;
    }

    /**
     * The name is "IMG-", the date, a dash and a four-digit sequence that restarts each day: with
     * that day's files numbered 0007 and 0012 already present, the result is 0013, and with none
     * it is 0001. The file is not created.
     */
    public static File newImageFile(File dir, String extension) {
        if (!dir.exists()) return null;
        if (!dir.isDirectory()) return null;

        Calendar cal = Calendar.getInstance();

        int day, month, year;
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);

        final String s = "IMG-" + year + twoDigits(month) + twoDigits(day) + "-";
        String[] existingList = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(s);
            }
        });

        /** Determine the largest sequence number for the day **/
        int maxNumber = 0, i, val;
        int suffixStart = s.length();
        if (existingList != null) {
            int length = existingList.length;
            String num;
            int sep;

            for (i = 0; i < length; i++) {
                val = 0;
                // Digits are read from after the prefix up to the last dot, so the extension is
                // dropped.
                sep = existingList[i].lastIndexOf('.');
                try {
                    num = sep > 0 ? existingList[i].substring(suffixStart, sep) : existingList[i].substring(suffixStart);
                    val = Integer.parseInt(num);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (val > maxNumber) {
                    maxNumber = val;
                }
            }
        }

        val = maxNumber + 1;

        String time = s + fourDigits(val) +
                extension;
        File file = new File(dir, time);
        return file;
    }
}
