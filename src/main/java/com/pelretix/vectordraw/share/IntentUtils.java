/*
 * Helpers for resolving and grouping intents. ChooserBuilder gathers candidate intents, either one
 * by one or by mapping every activity the package manager finds for a reference intent, then turns
 * them into one system chooser. Its first intent becomes the chooser target and the rest become
 * initial intents shown alongside it. canHandle reports whether any activity accepts an intent
 * under the default category.
 */
package com.pelretix.vectordraw.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.pelretix.vectordraw.App;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {

    public static class ChooserBuilder {
        private Intent firstIntent = null;
        private List<Intent> extraIntents = new ArrayList<>();

        public ChooserBuilder() {

        }

        /**
         * Queries through the application context with flags 0, so matches are not limited to
         * default-category activities; a mapper may return null to skip an entry.
         */
        public void addActivities(Intent ref, ResolveMapper mapper) {
            List<ResolveInfo> infoList = App.getContext().
                    getPackageManager().queryIntentActivities(ref, 0);
            for(int i = 0; i < infoList.size(); i++) {
                ResolveInfo info = infoList.get(i);
                Intent intent = mapper.toIntent(info);
                addIntent(intent);
            }
        }

        public void addIntent(Intent intent) {
            if(intent != null) {
                extraIntents.add(intent);
            }
        }

        public Intent createChooser(String title) {
            // With collected intents [a, b, c], a is removed and becomes the target, and b and c
            // become the initial intents; the removal means a later call reuses a as the target.
            if(this.firstIntent == null && this.extraIntents.size() > 0) {
                this.firstIntent = this.extraIntents.remove(0);
            }
            if(this.firstIntent != null) {
                Intent intent = Intent.createChooser(this.firstIntent, title);
                if(this.extraIntents.size() > 0) {
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            extraIntents.toArray(new Parcelable[0]));
                }
                return intent;
            }
            else {
                // No intents were collected, so there is nothing to choose from.
                return null;
            }
        }
    }

    public interface ResolveMapper {
        Intent toIntent(ResolveInfo info);
    }

    /**
     * A null intent counts as unhandled; otherwise the intent needs at least one activity matching
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean canHandle(Context context, Intent intent) {
        if(intent == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
