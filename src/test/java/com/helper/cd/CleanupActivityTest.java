/*
 * Exercises CleanupActivity under Robolectric. Each test builds an Android/data tree, runs the
 * cleanup task synchronously and starts the screen with the size extras the dashboard sends. The
 * tests check which directories go, how the megabyte countdown is shown and coloured, and that it
 * ends on the done layout. They also check where each option button leads. Started controllers are
 * kept and destroyed after every test, and FreeStorageShadow answers the package manager's
 * cache-freeing call.
 */
package com.helper.cd;

import static com.helper.cd.Screens.OK;
import static com.helper.cd.Screens.background;
import static com.helper.cd.Screens.closeOffers;
import static com.helper.cd.Screens.paid;
import static com.helper.cd.Screens.shown;
import static com.helper.cd.Screens.started;
import static com.helper.cd.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreeStorageShadow.class)
public class CleanupActivityTest {
    /**
     * Colour of the progress layout while the remaining size is above 499 MB.
     */
    private static final int RED = Color.parseColor("#FF4D4F");
    /**
     * Colour at 499 MB and below, reached by a fade once the count crosses that line.
     */
    private static final int BLUE = Color.parseColor("#1083FC");

    private File data;

    @Before
    public void setUp() throws IOException {
        // The cleanup task runs at once, so the test sees its end
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        // Two cache directories, one of them nested, plus a files directory that must survive.
        // This lets a test tell cache removal apart from wiping whole app folders.
        for (String path : new String[]{"a/cache/x", "b/cache/sub/y", "c/files/keep"}) {
            File file = new File(data, path);
            // mkdirs returning true also confirms that the tree starts empty in each test.
            assertTrue(file.getParentFile().mkdirs());
            assertTrue(file.createNewFile());
        }
    }

    private static void idle() {
        // Runs the main-thread work posted so far, so UI updates are applied before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every controller started, so the teardown can destroy each one, including the second
     * activity in the close test.
     */
    private final List<ActivityController<CleanupActivity>> started = new ArrayList<>();

    private CleanupActivity start(int sizeMb) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanupActivity.class)
                .putExtra("size", sizeMb).putExtra("size2", "MB").putExtra("size3", String.valueOf(sizeMb * 1048576L));
        started.add(Robolectric.buildActivity(CleanupActivity.class, intent).setup());
        idle();
        return started.get(started.size() - 1).get();
    }

    // Stops the timers the screens started
    @After
    public void destroy() {
        for (ActivityController<CleanupActivity> controller : started) {
            controller.destroy();
        }
    }

    private static boolean done(CleanupActivity activity) {
        // Both conditions are checked so a screen caught halfway through switching does not count
        // as finished.
        return activity.completeCleanUpLayout.getVisibility() == View.VISIBLE
                && activity.subProgressLayout.getVisibility() == View.GONE;
    }

    // One tick of the size countdown, with the activity's own timer stopped
    private static void tick(CleanupActivity activity) {
        // SizeCountdownTask is an inner class, so it is created on this activity and changes that
        // activity's fields.
        activity.new SizeCountdownTask().run();
        idle();
    }

    @Test
    public void deletesTheCachesCountsDownAndShowsTheDoneLayout() throws InterruptedException {
        CleanupActivity activity = start(600);

        // The caches are already gone right after start because the executor override runs the
        // task inline.
        assertFalse(new File(data, "a/cache").exists());
        assertFalse(new File(data, "b/cache").exists());
        assertTrue(new File(data, "c/files/keep").exists());
        assertEquals(RED, background(activity.progressLayout));

        // The countdown runs on the activity's own timer in real time, so the test polls until the
        // count has dropped by more than ten.
        waitFor(() -> activity.sizeMb < 590);
        // The number is shown with a trailing space, and the unit sits in a separate view.
        assertEquals(activity.sizeMb + " ", activity.sizeValue.getText().toString());
        assertEquals("MB", activity.storageValue.getText().toString());
        waitFor(() -> done(activity));
        assertEquals(View.GONE, activity.sizeLayout.getVisibility());
        // balloonOffset must have reached -175 or below by the end.
        assertTrue(activity.balloonOffset <= -175);
    }

    @Test
    public void notMountedDeletesNothingAndStillCountsDown() {
        // Set after setUp, so only this test runs with storage unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        CleanupActivity activity = start(600);

        assertTrue(new File(data, "a/cache/x").exists());
        assertTrue(new File(data, "b/cache/sub/y").exists());
        // The countdown timer is still created, so the screen carries on without deleting
        // anything.
        assertNotNull(activity.cacheTimer);
    }

    @Test
    public void withClearAppCacheFreesSystemCachesAndCompletes() {
        // With this permission the activity finds its cache-removing method, which
        // FreeStorageShadow completes at once. The data caches are deleted as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CLEAR_APP_CACHE);

        CleanupActivity activity = start(600);

        assertNotNull(activity.removeCacheMethod);
        assertFalse(new File(data, "a/cache").exists());
        assertNotNull(activity.cacheTimer);
    }

    @Test
    public void sizeZeroGoesStraightToTheBalloon() throws InterruptedException {
        CleanupActivity activity = start(0);

        waitFor(() -> done(activity));
        // A zero size shows a bare "0" with no trailing space, unlike the values shown while
        // counting.
        assertEquals("0", activity.sizeValue.getText().toString());
    }

    @Test
    public void showsWholeGigabytesAbove1023Mb() {
        CleanupActivity activity = start(0);
        // The real timer is cancelled so that only the test's ticks change sizeMb.
        activity.cacheTimer.cancel();
        activity.sizeMb = 1025;

        // 1025 drops to 1024, which shows as whole gigabytes: "1 " and "GB". The next tick reaches
        // 1023, which stays in megabytes.
        tick(activity);
        assertEquals("1 GB", activity.sizeValue.getText() + "" + activity.storageValue.getText());
        tick(activity);
        assertEquals("1023 MB", activity.sizeValue.getText() + "" + activity.storageValue.getText());
    }

    @Test
    public void backgroundIsRedAbove499AndFadesToBlueBelow() {
        CleanupActivity activity = start(0);
        activity.cacheTimer.cancel();
        activity.sizeMb = 501;
        activity.initialSize = 501;

        // 501 drops to 500, still above 499, so the layout stays red. The next tick reaches 499
        // and starts the fade.
        tick(activity);
        assertEquals(RED, background(activity.progressLayout));
        tick(activity);
        // The change to blue is animated, so 400 ms of main-looper time passes before the final
        // colour is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(BLUE, background(activity.progressLayout));
    }

    @Test
    public void startingAt499OrBelowStaysBlue() {
        CleanupActivity activity = start(499);
        // Starting at 499 gives blue straight away, and a tick down to 498 keeps it.
        assertEquals(BLUE, background(activity.progressLayout));
        activity.cacheTimer.cancel();

        tick(activity);
        assertEquals(BLUE, background(activity.progressLayout));
    }

    @Test
    public void dedustOptionOpensSonicDedustingAndFinishes() {
        CleanupActivity activity = start(600);

        activity.dedustOption.performClick();

        assertEquals(SonicDedustingActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscribeOptionRunsTheOffersToAToastWhenAllAreClosed() {
        CleanupActivity activity = start(600);

        activity.subscribeOption.performClick();
        // Once every offer is closed unpaid, the screen only shows a toast and stays open.
        closeOffers(activity);

        assertEquals("Subscription Failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void subscribeOptionOpensCompletionOnAPaidOutcome() throws JSONException {
        CleanupActivity activity = start(600);

        // The offers come in a fixed order: promo, then close offer, then trial page. Each close
        // shows the next one.
        activity.subscribeOption.performClick();
        ((PromoFragment) shown(activity, PromoFragment.TAG)).closeButton.performClick();
        ((CloseOfferFragment) shown(activity, CloseOfferFragment.TAG)).closeButton.performClick();
        ((PayPage4Fragment) shown(activity, PayPage4Fragment.TAG)).onPurchasesUpdated(OK, paid());

        assertEquals(OptimizationCompletionActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAndDoneIconFinish() {
        CleanupActivity activity = start(600);
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing.
        CleanupActivity other = start(600);
        other.completeIcon.performClick();
        assertTrue(other.isFinishing());
    }
}
