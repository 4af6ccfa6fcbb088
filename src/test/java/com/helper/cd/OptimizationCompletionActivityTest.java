/*
 * Checks the optimization-completion screen under Robolectric. Each test seeds foreground usage
 * stats and installed packages. start() then builds the activity, runs its queued background scan
 * and steps the main looper until the usage result lands. The countdown that follows runs on
 * real-time timers, so tests poll it through Screens.waitFor. Every controller built is kept in
 * started so destroy() can tear it down after the test, while the button tests read the next
 * started intent or the finishing flag.
 */
package com.helper.cd;

import static com.helper.cd.Screens.background;
import static com.helper.cd.Screens.started;
import static com.helper.cd.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import app.ads.widgets.Preferences;

@RunWith(RobolectricTestRunner.class)
public class OptimizationCompletionActivityTest {
    /**
     * The two backgrounds the progress layout is expected to show, compared through background(),
     * which reads a ColorDrawable's color.
     */
    private static final int RED = Color.parseColor("#FF4D4F");
    private static final int BLUE = Color.parseColor("#1083FC");

    private Application app;
    /**
     * Every controller start() builds, in build order, so destroy() reaches each one even when a
     * test starts two screens.
     */
    private final List<ActivityController<OptimizationCompletionActivity>> started = new ArrayList<>();
    /**
     * Background tasks held back by the executor override in setUp; start() runs them in order and
     * then clears them.
     */
    private final List<Runnable> scans = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The usage scan's AsyncTask runs when start() runs it, so the test sees its end
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
    }

    // Stops the countdown timers the screens started
    @After
    public void destroy() {
        for (ActivityController<OptimizationCompletionActivity> controller : started) {
            controller.destroy();
        }
    }

    // A package used in the foreground for the given minutes in the last day; installed unless flags < 0
    private void used(String packageName, int flags, long minutes) {
        // The flags value goes straight into ApplicationInfo.flags, so 0 installs a user app and
        // FLAG_SYSTEM a system one.
        if (flags >= 0) {
            Screens.install(packageName, 0, flags);
        }
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // Foreground time is stored in milliseconds, so 288 minutes becomes 17,280,000; the stats
        // go under INTERVAL_BEST and span the last hour.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now)
                .setTotalTimeInForeground(minutes * 60000).build());
    }

    private OptimizationCompletionActivity start() {
        // The scan is queued while setup() takes the activity through create, start and resume, so
        // it only runs on the lines after this one.
        started.add(Robolectric.buildActivity(OptimizationCompletionActivity.class).setup());
        OptimizationCompletionActivity activity = started.get(started.size() - 1).get();
        // Running the tasks on the test thread finishes the background half of the scan; its
        // result is still posted to the main looper and has to be stepped to.
        scans.forEach(Runnable::run);
        scans.clear();
        // Runs up to the scan's result, before the countdown's first tick
        for (int i = 0; i < 100 && activity.progressValue == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return activity;
    }

    /**
     * Both must hold: the done layout shown and the progress layout gone, so a half-made switch
     * does not count as done.
     */
    private static boolean done(OptimizationCompletionActivity activity) {
        return activity.completeBoosterLayout.getVisibility() == View.VISIBLE
                && activity.progressLayout.getVisibility() == View.GONE;
    }

    @Test
    public void showsUserAppsUsageCountsItDownAndShowsTheDoneLayout() throws InterruptedException {
        // 288 + 432 = 720 minutes of user apps is half of a day's 1440, the 50% expected below;
        // the 600 minutes of the system app and of the uninstalled package each stay out of it.
        used("com.example.a", 0, 288);
        used("com.example.b", 0, 432);
        used("com.example.system", ApplicationInfo.FLAG_SYSTEM, 600);
        used("com.example.uninstalled", -1, 600);

        OptimizationCompletionActivity activity = start();

        assertEquals("50%", activity.progressText.getText().toString());
        assertEquals(Integer.valueOf(50), activity.progressValue);
        waitFor(() -> done(activity));
        // When the countdown ends, the text reads 0 with a trailing space instead of the percent
        // it showed at the start.
        assertEquals("0 ", activity.progressText.getText().toString());
        // Nothing marks the app purchased in this test, so the ad container stays shown.
        assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
    }

    @Test
    public void isRedAbove50PercentAndTurnsBlueBelow() throws InterruptedException {
        // 864 of a day's 1440 minutes gives the 60% checked below, above the 50 that the test name
        // puts between red and blue.
        used("com.example.a", 0, 864);

        OptimizationCompletionActivity activity = start();

        assertEquals("60%", activity.progressText.getText().toString());
        assertEquals(RED, background(activity.progressLayout));
        waitFor(() -> background(activity.progressLayout) == BLUE);
        // trim drops the trailing space the countdown text carries, as in "0 ", before the number
        // is parsed.
        assertTrue(Integer.parseInt(activity.progressText.getText().toString().trim()) <= 50);
    }

    @Test
    public void purchasedHidesTheBannerAndShowsTheDoneLayout() throws InterruptedException {
        // The flag is set before start() so the screen already sees it when it is built.
        new Preferences(app).setFlag("purchased", true);

        OptimizationCompletionActivity activity = start();

        assertEquals(View.GONE, activity.adContainer.getVisibility());
        waitFor(() -> done(activity));
    }

    @Test
    public void cleanJunkOpensCleanupWithARandomSize() {
        OptimizationCompletionActivity activity = start();

        activity.clean1Text.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanupActivity.class.getName(), intent.getComponent().getClassName());
        int size = intent.getIntExtra("size", -1);
        // Both ends, 50 and 1023, are allowed, and the message carries the size that fell outside.
        assertTrue(size + " MB", size >= 50 && size <= 1023);
        assertEquals("MB", intent.getStringExtra("size2"));
        // Opening the cleanup screen also finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dedustOpensSonicDedusting() {
        OptimizationCompletionActivity activity = start();

        activity.clean2Text.performClick();

        assertEquals(SonicDedustingActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAndDoneIconFinish() {
        OptimizationCompletionActivity activity = start();
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());

        // A second screen is needed because the first is already finishing; both controllers are
        // destroyed after the test.
        OptimizationCompletionActivity other = start();
        other.completeCleanUp.performClick();
        assertTrue(other.isFinishing());
    }
}
