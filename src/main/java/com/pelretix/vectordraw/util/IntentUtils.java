/*
 * Builds image-picker intents and turns a picker result into something loadable.
 * createPickerIntent either assembles a multi-option chooser or a single open/get-content intent,
 * depending on the app store. resolveResult then inspects the returned Uri or the extras. It
 * returns a File when a readable file path can be found and a Uri when only a content or file Uri
 * is available. It returns null after showing a message when there is no usable image.
 */
package com.pelretix.vectordraw.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppStore;
import com.pelretix.vectordraw.share.IntentUtils.ChooserBuilder;
import com.pelretix.vectordraw.share.IntentUtils.ResolveMapper;

import java.io.File;

public class IntentUtils {

    public static String getDataPath(Uri uri) {
        Cursor cursor = null;
        try {
            // Asks the MediaStore DATA column for a filesystem path behind the Uri.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = App
                    .getContext()
                    .getContentResolver()
                    .query(uri, proj, null, null, null);

            // A null cursor, an empty result or any provider error ends in an exception that is
            // caught below, so the method returns null rather than throwing.
            cursor.moveToFirst();
            int i = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (i >= 0) {
                String res = cursor.getString(i);
                // An empty path string is treated the same as a missing one.
                if (res != null && res.length() > 0) {
                    return res;
                }
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return null;
    }

    public static void addGetContentOptions(ChooserBuilder builder) {
        Intent getContentIntent = new Intent();
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        // Each activity that answers an image GET_CONTENT intent is turned into an explicit intent
        // aimed at that activity's class.
        builder.addActivities(getContentIntent, new ResolveMapper() {

            // don't include document provider options
            @Override
            public Intent toIntent(ResolveInfo info) {
                String packageName = info.activityInfo.packageName;
                if(packageName.contains("com.android.documentsui"))
                    return null;
                Intent res = new Intent(Intent.ACTION_GET_CONTENT);
                res.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);
                res.setType("image/*");
                return res;
            }

        });
    }

    public static void addCameraOption(ChooserBuilder builder) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        builder.addIntent(cameraIntent);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void addOpenDocumentOption(ChooserBuilder builder) {
        // ACTION_OPEN_DOCUMENT exists only from API 19; on older versions no option is added.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            // The persistable flag lets resolveResult keep read access to the chosen document
            // across restarts.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            builder.addIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Intent createPickerIntent() {
        // The Play Store build offers camera capture, open-document and get-content choices in
        // that order; other builds fall back to one chooser over a single intent.
        if (AppStore.isStore(AppStore.Store.GooglePlayStore)) {
            ChooserBuilder builder = new ChooserBuilder();

            addCameraOption(builder);

            addOpenDocumentOption(builder);
            addGetContentOptions(builder);

            return builder.createChooser("Select from:");
        } else {
            // single picker intent
            Intent intent = new Intent();
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            return Intent.createChooser(intent, "Select From:");
        }
    }

    /**
     * Gets an image from given intent
     *
     * @param data
     *            the data to load an image from
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Object resolveResult(Intent data) {
        if (data == null)
            return null;

        Uri resp = data.getData();

        String path = null;
        if (resp != null) {

            // Rejects the Uri before any path lookup when the bitmap header cannot be decoded from
            // it.
            if (!EnumParser.isDecodableUri(resp)) {
                App.showMessage("Unsupported Image", true);

                return null;
            }
            path = getDataPath(resp);
            if (path == null) {

                // With no MediaStore path, a file: Uri is returned as is, and any other Uri is
                // returned after trying to keep read access.
                if (resp.toString().startsWith("file:")) {
                    return resp;
                } else {
                    if (Build.VERSION.SDK_INT >= 19) {
                        try {
                            // Only the read grant bit is kept from the result flags before it is
                            // passed to takePersistableUriPermission.
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            App.getContext()
                                    .getContentResolver()
                                    .takePersistableUriPermission(resp,
                                            takeFlags);
                        } catch (Exception e1) {
                            e1.printStackTrace();

                            App.showMessage("Exception : can't take persistant read permission",
                                    true);
                        }
                    }
                    return resp;
                }
            }
        } else {
            // Without a data Uri, a "path" extra is the only other source of an image location.
            Bundle extras = data.getExtras();
            if (extras != null) {
                path = extras.getString("path");
            }
        }
        if (path == null) {
            App.showMessage("Error: No file", true);
            return null;
        }
        File file = new File(path);
        // A path, whether from MediaStore or the extras, must also decode as an image before a
        // File is returned.
        if (!EnumParser.isDecodableFile(path)) {
            App.showMessage("Error: Cannot read image", true);
            return null;
        }
        return file;

    }

}
