/*
 * Offers ways to hand an SVG file to other apps. shareFile shows a dialog titled with the file
 * name and listing Send, View and Browse; the tapped item's index is passed as the mode to
 * getShareIntent and the resulting intent is started. getShareIntent exposes the file as a content
 * URI through FileProvider and builds a send or view intent with read permission for that URI,
 * wrapped in a chooser only when some app can handle it, so a null result means nothing will open
 * it. Mode 3 instead collects one explicit view intent per package that opens SVG or HTML into a
 * single chooser.
 */
package com.pelretix.vectordraw.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.File;

public class SvgShareHelper {
    public static void shareFile(final AppActivity activity, final File file) {
        // A null path, a directory or a missing file ends here without showing any dialog.
        if(file == null) {
            return;
        }
        if(!file.isFile()) {
           return;
        }

        ItemListLayout list = new ItemListLayout(activity);
        list.addTextItem("Send");
        list.addTextItem("View");
        list.addTextItem("Browse");

        DialogBuilder b = new DialogBuilder(activity);
        b.addLabel(file.getName());
        // The list is as wide as six handles, capped at the screen width: with a 1080-pixel screen
        // and 120-pixel handles the width is min(1080, 720) = 720.
        b.addViewWidth(list, Math.min(App.getScreenWidth(), 6*Sizes.getHandleSize()) );
        list.setListener(new ItemListLayout.OnItemActionListener() {
               @Override
               public boolean onItemClick(ItemListLayout.Item item) {
                   Intent intent = null;
                   try {
                       // Indexes follow the order the items were added, so 0 is Send, 1 is View
                       // and 2 is Browse; any other index leaves the intent null and nothing
                       // starts.
                       switch(item.getIndex()) {
                           case 0:
                               intent = getShareIntent(activity, file, 0);
                               break;
                           case 1:
                               intent = getShareIntent(activity, file, 1);
                               break;
                           case 2:
                               intent = getShareIntent(activity, file, 2);
                               break;
                       }
                       if(intent != null) {
                           activity.startActivity(intent);
                       }
                   }
                   catch(Exception ex) {
                       ex.printStackTrace();
                   }
                   return true;
               }
        });
        b.showWithOutsideCancel(true);
    }

    public static Intent getShareIntent(Context context, final File svgFile, int mode) {
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(
                context, "com.pelretix.vectordraw.provider", svgFile);
        App.log("getShareIntent, svgFile", uri.getPath());
        switch(mode) {
            case 0:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/svg+xml");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to the content URI, which it
                // otherwise could not open.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The bare intent is checked before wrapping, because a chooser intent itself
                // always resolves to the system chooser.
                if(IntentUtils.canHandle(context, intent)) {
                    return Intent.createChooser(intent, "Share");
                }
                else {
                    return null;
                }
            case 1:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/svg+xml");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(IntentUtils.canHandle(context, intent)) {
                    return Intent.createChooser(intent, "View");
                }
                else {
                    return null;
                }
            case 2:
                intent = new Intent(Intent.ACTION_VIEW);
                // The same URI is declared as HTML so that apps registered for web pages, not SVG,
                // are offered it.
                intent.setDataAndType(uri, "text/html");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(IntentUtils.canHandle(context, intent)) {
                    return Intent.createChooser(intent, "Browse");
                }
                else {
                    return null;
                }
            case 3:
                IntentUtils.ChooserBuilder b = new IntentUtils.ChooserBuilder();
                {
                    Intent ref = new Intent(Intent.ACTION_VIEW);
                    ref.setDataAndType(uri, "image/svg+xml");
                    // Each matching activity becomes an explicit intent for its package; a package
                    // matching both SVG and HTML contributes two intents.
                    b.addActivities(ref, new IntentUtils.ResolveMapper() {
                        @Override
                        public Intent toIntent(ResolveInfo info) {
                            String pname = info.activityInfo.packageName;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(pname);
                            intent.setDataAndType(uri, "image/svg+xml");
                            return intent;
                        }
                    });
                }
                {
                    Intent ref = new Intent(Intent.ACTION_VIEW);
                    ref.setDataAndType(uri, "text/html");
                    b.addActivities(ref, new IntentUtils.ResolveMapper() {
                        @Override
                        public Intent toIntent(ResolveInfo info) {
                            String pname = info.activityInfo.packageName;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(pname);
                            intent.setDataAndType(uri, "text/html");
                            return intent;
                        }
                    });
                }
                // Returns null when neither query found an activity.
                Intent r = b.createChooser("Open SVG using:");
                // A null chooser counts as unhandled here, so an empty collection yields null.
                if(IntentUtils.canHandle(context, r)) {
                    return r;
                }
                else {
                    return null;
                }

        }
        // Any mode other than 0 to 3 yields null.
        return null;
    }
}
