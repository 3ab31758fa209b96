/*
 * Opens external targets from the UI: an email draft to the developer, web links, the store
 * listing and the patch notes dialog. The prompts show a confirmation through DontShowAgainHelper,
 * each with its own index (0 rate, 1 email, 2 and 3 social pages), and call the opening method
 * only on confirm. Each opener that starts an activity takes it from App.getCurrentActivity and
 * does nothing when none is current.
 */
package com.pelretix.vectordraw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.pelretix.vectordraw.dialog.DontShowAgainHelper;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class ExternalLinks {

    private static final String SUBJECT = "Ivy Draw";

    public static void sendEmail(){
        Activity a = App.getCurrentActivity();
        if (a != null) {
            String emailAddress = "feedback@mail.example";
            String emailSubject = SUBJECT;
            String emailText = "";
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps; subject and the
            // empty body are URL-encoded into the query.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            Uri data = Uri.parse("mailto:" + Uri.encode(emailAddress) + "?subject=" + Uri.encode(emailSubject) + "&body=" + Uri.encode(emailText));
            emailIntent.setData(data);
            a.startActivity(Intent.createChooser(emailIntent, "Email Developer"));
        }
    }
    public static void promptEmail(AppActivity activity) {
        DontShowAgainHelper.showUnlessSuppressed(activity, 1, "Email Feedback",
                "Open email app to contact the developer for help or to report a bug?", new DontShowAgainHelper.ConfirmCallback(){
                    @Override
                    public void onConfirm(){
                       sendEmail();
                    }
                });
    }

    public static boolean shouldShowPatchNotes(){
        SharedPreferences preferences = App.getContext().getSharedPreferences("AppFeedback", Context.MODE_PRIVATE);
        // A missing key reads as 0, so on a fresh install the notes are due; showPatchNotes stores
        // 53, after which this returns false.
        int versionShown = preferences.getInt("PatchNotesReadVersion", 0);
        return (versionShown < 53);
    }
    public static void openLink(String link) {
        if (!link.startsWith("http://") && !link.startsWith("https://"))
        {
            link = "http://" + link;
        }
        Activity a = App.getCurrentActivity();
        if (a != null) {
            // Only the no-browser case is caught, and it is reported with a toast.
            try {
                Intent browse = new Intent(Intent.ACTION_VIEW);
                browse.setData(Uri.parse(link));
                a.startActivity(browse);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(a, "No browsers installed", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public static void promptRate(AppActivity activity) {
        DontShowAgainHelper.showUnlessSuppressed(activity, 0, "Open Store Page",
                "Please consider rating Ivy Draw or leaving a review on the app store, your support really helps.\nIf you find a bug or have a problem then please send a email with the details." , new DontShowAgainHelper.ConfirmCallback(){
                    @Override
                    public void onConfirm(){
                        openStorePage();
                    }
                });
    }
    public static void openStorePage() {
        String appPackage = AppStore.getAppPackage();
        Activity a = App.getCurrentActivity();
        if (a != null) {
            // Tries the store app's own URI first, then the web page, stopping at the first
            // activity that starts; a message is shown only when both fail.
            if (AppStore.isStore(AppStore.Store.GooglePlayStore)){
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                    return;
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
                    return;
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                App.showMessage("couldn't open Google Play", true);
            }

            // Same two-step fallback for the other store; if the target matched neither branch,
            // nothing happens.
            if (AppStore.isStore(AppStore.Store.AmazonAppStore)) {
                try {
                    a.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackage)));
                    return;
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                try {
                    a.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackage)));
                    return;
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                App.showMessage("couldn't open Amazon App Store" , true);
                return;
            }
        }
    }

    public static void showPatchNotes(AppActivity activity) {
        final ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);
        builder.addLabel("Patch Notes");
        // The notes text comes from a string resource.
        builder.addTitle(activity.getText(R.string.patchNotes127), 18);
        builder.addDivider();
        final ItemListLayout list = new ItemListLayout(activity, false);
        list.addTextItem("Close");
        // Any list item closes the dialog; Close is the only item.
        list.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item){
                builder.dismiss();
                return true;
            }
        });

        builder.addFullWidth(list);
        builder.createDialog(true).show();


        // The notes are marked read as soon as the dialog is shown, not when Close is pressed.
        SharedPreferences preferences = App.getContext().getSharedPreferences("AppFeedback", Context.MODE_PRIVATE);
        preferences.edit().putInt("PatchNotesReadVersion", 53).apply();
    }

    public static void promptFacebook(AppActivity activity) {
        DontShowAgainHelper.showUnlessSuppressed(activity, 2, "Facebook Page",
                "Open Facebook to check out Ivy Draw's fan page?", new DontShowAgainHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Goes through openLink, so a missing browser gives a toast instead of an
                        // exception.
                        final String url = "https://www.facebook.com/ExampleAppPage/";
                        openLink(url);
                    }
                }
        );
    }
    public static void promptTwitter(AppActivity activity) {
        DontShowAgainHelper.showUnlessSuppressed(activity, 3, "Twitter",
                "Open Twitter to follow or check out Ivy Draw's feed?", new DontShowAgainHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        final String url = "https://twitter.com/example_app";
                        openLink(url);
                    }
                }
        );
    }


}
