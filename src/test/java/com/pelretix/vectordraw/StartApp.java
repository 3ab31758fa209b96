/*
 * Starts the app the way the launcher would: it reads the launch intent the package manager builds
 * from the manifest, runs that activity through its lifecycle inside the Application the test
 * environment created, and then prints each visible text and saves a screenshot of the window.
 * Steps.screenshot writes the file, and the path printed at the end follows the same screens.dir
 * rule that Steps.save uses.
 */
package com.pelretix.vectordraw;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Starts the app as Android does: the launcher activity named by the manifest, inside the
 * manifest's Application. Saves a screenshot of the main menu to target/screens/ and prints the
 * texts on screen. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails with a ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work the activity posted while starting, so the screen printed and captured is
        // the settled one.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started: " + activity.getClass().getName());
        printTexts(root);
        Steps.screenshot(root, "main-menu");
        System.out.println("Screenshot: " + new File(System.getProperty("screens.dir", "target/screens"), "main-menu.png"));
    }

    private static void printTexts(View view) {
        // An invisible view skips its whole subtree, so texts inside hidden containers are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("Text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
