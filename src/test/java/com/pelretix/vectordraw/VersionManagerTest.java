/*
 * Checks the premium gate with no valid purchase. The first test reads the app's VersionManager as
 * Free and follows an import request from the main menu into the file chooser. There a tap on the
 * chooser's content must start the premium screen for the licence feature and nothing else. The
 * second test plants an unverified purchase of the premium product and opens the premium screen
 * for the SVG export feature. It clicks Upgrade and refreshes the version, and the app must still
 * be Free. The After hook clears the planted purchases, so state from one test does not reach the
 * next.
 */
package com.pelretix.vectordraw;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.file.DocFileChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium check: the app runs as Free, a premium feature's locked layout takes the tap and
 * opens the premium screen for it, and a purchase that does not verify leaves the app Free.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    @After
    public void noPurchases() {
        // Runs after every test, so purchases set by one test are gone before the next one starts.
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    @Test
    public void freeVersionLocksImportAndTapOpensPremiumScreen() {
        // Lets the app's startup work run before the version is read.
        ShadowLooper.idleMainLooper();
        VersionManager versions = App.getVersionManager();
        assertEquals(VersionManager.Version.Free, versions.getVersion());
        assertFalse(versions.license.isAvailable());

        // The editor's "import layers" opens the file chooser in import mode.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The menu's activity request carries the start; the call must return true, and 61 is the
        // code passed with it.
        assertTrue(DocFileChooserActivity.startImport(menu.getActivityRequest(), 61));
        Intent importIntent = shadowOf(menu).getNextStartedActivity();
        DocFileChooserActivity chooser = Robolectric.buildActivity(DocFileChooserActivity.class, importIntent).setup().get();
        // The first child of android.R.id.content, which is the root of the layout the chooser
        // set.
        View content = ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(chooser).clearNextStartedActivities(); // the storage permission request

        // A tap anywhere on it opens the premium screen for that feature, and nothing else.
        tap(content);
        Intent premium = shadowOf(chooser).getNextStartedActivity();
        assertNotNull(premium);
        assertEquals(AppFeatureActivity.class.getName(), premium.getComponent().getClassName());
        // Defaulting to -1 makes a missing FeatureID extra fail the check instead of matching.
        assertEquals(versions.license.getId(), premium.getIntExtra("FeatureID", -1));
        // A second started activity would mean the tap reached the chooser's own controls as well.
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void purchaseThatDoesNotVerifyLeavesTheAppFree() throws Exception {
        // The store holds a purchase of the premium product, but no licence key signs it.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productId\":\"" + App.getPremiumSku() + "\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl")));
        // Built directly rather than from a tap, with the export SVG feature's id as the FeatureID
        // extra.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AppFeatureActivity.class);
        intent.putExtra("FeatureID", App.getVersionManager().exportSvg.getId());
        AppFeatureActivity screen = Robolectric.buildActivity(AppFeatureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen must still be open before the upgrade is tried, or the later check that it
        // stays open would prove nothing.
        assertFalse(screen.isFinishing());

        click(root(screen), "Upgrade to Premium");
        // Re-reads the version from the purchases set for the test, which hold only the planted
        // purchase.
        App.getVersionManager().refreshVersion();
        ShadowLooper.idleMainLooper();

        // The screen stays open and the version stays Free, so the planted purchase did not unlock
        // the premium features.
        assertFalse(screen.isFinishing());
        assertEquals(VersionManager.Version.Free, App.getVersionManager().getVersion());
        assertFalse(App.isPremium());
        // The feature the screen was opened for stays locked as well.
        assertFalse(App.getVersionManager().exportSvg.isAvailable());
    }
}
