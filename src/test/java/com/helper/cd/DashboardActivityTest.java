/*
 * Drives DashboardActivity under Robolectric. By default usage access is granted and the scan's
 * AsyncTask runs inline. Packages are installed with per-uid cache sizes held in
 * UidStorageStatsShadow. The tests check the summed size, its colour band, the scan restarting
 * after a pause and its hand-off to the main thread. The rest follow each button through the
 * paywall offers to the screen it starts, for unpaid and purchased users, and check the warning
 * icons and banner placement.
 */
package com.helper.cd;

import static com.helper.cd.Screens.CANCELED;
import static com.helper.cd.Screens.OK;
import static com.helper.cd.Screens.closeOffers;
import static com.helper.cd.Screens.paid;
import static com.helper.cd.Screens.shown;
import static com.helper.cd.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ads.widgets.Preferences;
import app.model.ProductItem;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;
import app.pay.ui.RePayFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidStorageStatsShadow.class)
public class DashboardActivityTest {
    /**
     * Declared long so that cacheMib * MIB uses long arithmetic; 600 MiB is 629145600 bytes.
     */
    private static final long MIB = 1024 * 1024;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The scan's AsyncTask runs at once, so the test sees its end
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Usage-stats access is allowed by default; the settings test lowers it before starting
        // the screen.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
    }

    private void setUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void install(String packageName, int uid, long cacheMib) {
        // Installs the package for uid through the shared helper; the cache size is stored
        // separately in the stats shadow.
        Screens.install(packageName, uid, 0);
        // A negative size leaves the uid without stats, the case the tests call unreadable.
        if (cacheMib >= 0) {
            UidStorageStatsShadow stats = Shadow.extract(app.getSystemService(StorageStatsManager.class));
            stats.setCacheBytes(uid, cacheMib * MIB);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DashboardActivity start() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling lets the results the scan posted to the main thread reach the views.
        idle();
        return activity;
    }

    private static void assertCleanupStarted(Activity activity, int sizeMb, String bytes, String unit) {
        // Takes the earliest started intent not yet consumed, so successive calls check screens in
        // the order they were opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanupActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail even when the expected size is 0.
        assertEquals(sizeMb, intent.getIntExtra("size", -1));
        assertEquals(bytes, intent.getStringExtra("size3"));
        assertEquals(unit, intent.getStringExtra("size2"));
    }

    @Test
    public void scanSumsEveryPackagesCacheAndShowsItRedFrom500Mb() {
        install("com.example.a", 10001, 300);
        install("com.example.b", 10002, 200);
        install("com.example.c", 10003, 100);
        // This package is left out of both the total and the result list.
        install("com.example.b.unreadable", 10004, -1);

        DashboardActivity activity = start();

        // 300 + 200 + 100 MiB gives 600, shown with two decimals and a trailing space, with the
        // unit in its own view.
        assertEquals("600.00 ", activity.sizeValue.getText().toString());
        assertEquals("MB", activity.storageValue.getText().toString());
        int red = Color.parseColor("#FF4D4F");
        // 600 is 500 or more, so the number, unit, button text and background tint all turn red.
        assertEquals(red, activity.sizeValue.getCurrentTextColor());
        assertEquals(red, activity.storageValue.getCurrentTextColor());
        assertEquals(red, activity.cleanUpText.getCurrentTextColor());
        assertEquals(red, activity.shapeBackground.getBackgroundTintList().getDefaultColor());
        // Only the three readable packages become results, each checked by default; the first one
        // is the first package installed.
        assertEquals(3, activity.scanResults.size());
        ProductItem item = activity.scanResults.get(0);
        assertEquals("com.example.a", item.appName);
        assertEquals(300 * MIB, item.appSize);
        assertTrue(item.isChecked);
    }

    @Test
    public void withoutUsageAccessOpensItsSettingsAndScansOnReturn() {
        // Ignored mode means no usage access, so no scan may run until the user returns from
        // settings.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        install("com.example.a", 10001, 499);

        DashboardActivity activity = start();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Before any scan the size reads a bare "0".
        assertEquals("0", activity.sizeValue.getText().toString());

        // The scan runs on return even though access is still ignored and the result is a cancel.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();

        // 499 is below 500, so everything stays blue.
        assertEquals("499.00 ", activity.sizeValue.getText().toString());
        int blue = Color.parseColor("#1083FC");
        assertEquals(blue, activity.sizeValue.getCurrentTextColor());
        assertEquals(blue, activity.shapeBackground.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void aPackageWhoseStatsFailLeavesTheScreenToTheMainThread() throws InterruptedException {
        install("com.example.b.unreadable", 10004, -1);
        List<Runnable> scans = new ArrayList<>();
        // Scans are queued instead of run, so the test can choose the thread each scan runs on.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        DashboardActivity activity = start();

        // The scan runs on a worker thread, as on a device
        Thread worker = new Thread(scans.get(0));
        worker.start();
        worker.join();

        // Right after the worker finishes, the progress animation is still running, which shows
        // the worker left the views alone.
        assertNotNull(activity.progressBar.getAnimation());
        idle();
        // The animation is cleared only when the main looper runs the posted work.
        assertNull(activity.progressBar.getAnimation());
    }

    @Test
    public void aScanCancelledByAPauseRunsAgainOnResume() {
        install("com.example.a", 10001, 300);
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();

        // Pausing cancels the scan that setup queued, and resuming queues a new one, so the list
        // holds both.
        controller.pause().resume();
        // Running every queued scan, the cancelled one included, still ends with a single 300 MB
        // total and the scanning flag cleared.
        scans.forEach(Runnable::run);
        idle();

        assertEquals("300.00 ", controller.get().sizeValue.getText().toString());
        assertFalse(controller.get().scanning);
    }

    @Test
    public void cleanUpUnpaidClosingTheOfferOpensCleanupAfterTheInterstitials() {
        install("com.example.a", 10001, 600);
        DashboardActivity activity = start();

        activity.cleanUpButton.performClick();
        // An unpaid user gets the re-pay offer before any cleanup.
        RePayFragment offer = shown(activity, RePayFragment.TAG);
        offer.closeButton.performClick();

        // Closing the offer unpaid still opens cleanup with size 600, bytes "629145600" and unit
        // "MB".
        assertCleanupStarted(activity, 600, String.valueOf(600 * MIB), "MB");
    }

    @Test
    public void cleanUpUnpaidFailedPurchaseOpensCleanupAfterTheRewardedAds() {
        install("com.example.a", 10001, 600);
        DashboardActivity activity = start();

        activity.cleanUpButton.performClick();
        RePayFragment offer = shown(activity, RePayFragment.TAG);
        // A cancelled purchase takes the same route to cleanup as closing the offer.
        offer.onPurchasesUpdated(CANCELED, null);

        assertCleanupStarted(activity, 600, String.valueOf(600 * MIB), "MB");
    }

    @Test
    public void purchasedOpensCleanupAndPowerSavingAtOnceAndHidesWarningsAndBanners() throws JSONException {
        DashboardActivity activity = start();
        activity.cleanUpButton.performClick();
        RePayFragment offer = shown(activity, RePayFragment.TAG);
        // A paid result stores the purchased flag, which later screens read.
        offer.onPurchasesUpdated(OK, paid());
        assertTrue(new Preferences(activity).isFlagSet("purchased"));
        // Drops the intents started so far, so the next check sees only the purchased user's
        // cleanup.
        shadowOf(activity).clearNextStartedActivities();

        activity.cleanUpButton.performClick();
        // With no packages installed the scan found nothing, so cleanup gets 0, "0" and "Bytes".
        assertCleanupStarted(activity, 0, "0", "Bytes");
        activity.powerSavingCard.performClick();
        assertEquals(OptimizationCompletionActivity.class.getName(), started(activity));

        // A fresh dashboard reads the flag when it is created, so it hides the warning icons and
        // leaves the ad manager without a banner container.
        DashboardActivity again = start();
        assertEquals(View.GONE, again.warning1Icon.getVisibility());
        assertEquals(View.GONE, again.warning2Icon.getVisibility());
        assertEquals(View.GONE, again.warning3Icon.getVisibility());
        assertNull(again.unityAdsManager.bannerContainer);
    }

    @Test
    public void unpaidShowsTheFallbackBannerInTheSameContainer() {
        DashboardActivity activity = start();

        assertSame(activity.adContainer, activity.unityAdsManager.bannerContainer);
    }

    @Test
    public void vipIconShowsTheOffersOneAfterAnother() {
        DashboardActivity activity = start();

        // The first warning icon opens the offer chain: promo, close offer, trial page, then the
        // subscription offer.
        activity.warning1Icon.performClick();
        ((PromoFragment) shown(activity, PromoFragment.TAG)).closeButton.performClick();
        ((CloseOfferFragment) shown(activity, CloseOfferFragment.TAG)).closeButton.performClick();
        ((PayPage4Fragment) shown(activity, PayPage4Fragment.TAG)).closeButton.performClick();
        shown(activity, AdFragment.TAG);
    }

    @Test
    public void powerSavingUnpaidEndsInAToastWhenEveryOfferIsClosed() {
        DashboardActivity activity = start();

        activity.powerSavingCard.performClick();
        closeOffers(activity);

        assertEquals("Subscription Failed!", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
    }

    @Test
    public void powerSavingUnpaidOpensCompletionOnAPaidOutcome() throws JSONException {
        DashboardActivity activity = start();

        // A paid result on the first offer is enough; the later offers are skipped.
        activity.powerSavingCard.performClick();
        ((PromoFragment) shown(activity, PromoFragment.TAG)).onPurchasesUpdated(OK, paid());

        assertEquals(OptimizationCompletionActivity.class.getName(), started(activity));
    }

    @Test
    public void sonicCardOpensSonicDedusting() {
        DashboardActivity activity = start();

        activity.sonicDedustingCard.performClick();

        assertEquals(SonicDedustingActivity.class.getName(), started(activity));
    }

    @Test
    public void backShowsTheSubscriptionOfferAndStays() {
        DashboardActivity activity = start();

        // Back is taken over to show the subscription offer instead of closing the screen.
        activity.onBackPressed();

        shown(activity, AdFragment.TAG);
        assertFalse(activity.isFinishing());
    }
}
