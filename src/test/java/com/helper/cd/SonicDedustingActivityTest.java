/*
 * Checks the sonic dedusting screen: the thirty-second cleaning with vibration, voice and spinning
 * progress, and its stop by the end button or by running out. It also covers the tab switch and
 * the paths an unpaid user takes through the repay offer and the offers list. Time is the paused
 * main looper's clock, moved with idleFor, so a 30-second run takes no real time. Every ad manager
 * here reports failure at once, so the paths named after interstitials or rewarded ads reach their
 * result straight away.
 */
package com.helper.cd;

import static com.helper.cd.Screens.CANCELED;
import static com.helper.cd.Screens.closeOffers;
import static com.helper.cd.Screens.shown;
import static com.helper.cd.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.ads.widgets.Preferences;
import app.pay.ui.RePayFragment;

@RunWith(RobolectricTestRunner.class)
public class SonicDedustingActivityTest {

    @Before
    public void setUp() {
        // The voices can be played, as on a device
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The controller is not kept, so these screens are never destroyed;
     * leavingWhileCleaningStopsTheVoice keeps its own controller to destroy.
     */
    private static SonicDedustingActivity start() {
        return Robolectric.buildActivity(SonicDedustingActivity.class).setup().get();
    }

    private static void purchase() {
        // Called before the screen that needs it is built, so the screen reads the flag when it
        // starts.
        new Preferences(RuntimeEnvironment.getApplication()).setFlag("purchased", true);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * spinning is the progress view of the selected tab, and voice is the raw resource the player
     * should hold for that tab.
     */
    private static void assertCleaning(SonicDedustingActivity activity, View spinning, int voice) {
        assertEquals(View.GONE, activity.startButton.getVisibility());
        assertEquals(View.VISIBLE, activity.endButton.getVisibility());
        assertNotNull(spinning.getAnimation());
        // Moves the clock five seconds, so a 30-second count should read 25; the range of 22 to 25
        // leaves room for ticks that land late.
        idleFor(5000);
        assertEquals("00", activity.secondText.getText().toString());
        int seconds = Integer.parseInt(activity.miliText.getText().toString());
        assertTrue(seconds + " s left", seconds >= 22 && seconds <= 25);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        assertEquals(voice, shadowOf(activity.mediaPlayer).getSourceResId());
        assertTrue(activity.running);
    }

    private static void assertStopped(SonicDedustingActivity activity) {
        assertEquals("01", activity.secondText.getText().toString());
        assertEquals("30", activity.miliText.getText().toString());
        assertTrue(shadowOf(activity.vibrator).isCancelled());
        assertFalse(activity.running);
        // The done layout is checked only after the clock is moved half a second past the stop.
        idleFor(500);
        assertEquals(View.VISIBLE, activity.completeCleanUpLayout.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
    }

    @Test
    public void purchasedStartCleansThirtySecondsWithTheDustVoiceThenShowsDone() {
        purchase();
        SonicDedustingActivity activity = start();

        activity.startButton.performClick();

        assertCleaning(activity, activity.sonicDustProgress, R.raw.dust_voice);
        // 5 s in assertCleaning plus 26 s here is 31 s, past the 30-second run, so the run has
        // ended on its own.
        idleFor(26000);
        assertStopped(activity);
    }

    @Test
    public void leavingWhileCleaningStopsTheVoice() {
        purchase();
        ActivityController<SonicDedustingActivity> controller = Robolectric.buildActivity(SonicDedustingActivity.class).setup();
        SonicDedustingActivity activity = controller.get();
        activity.startButton.performClick();
        idleFor(1000);

        activity.closeButton.performClick();
        // Destroying the screen after the close click must release the player; END is the state a
        // released ShadowMediaPlayer reports.
        controller.destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void tabsSwitchTheHighlightAndProgressButNotWhileCleaning() {
        purchase();
        SonicDedustingActivity activity = start();

        activity.cleanWaterTab.performClick();
        // The highlight moves by background: the dust tab loses its drawable and the water tab
        // gets one.
        assertNull(activity.cleanDustTab.getBackground());
        assertNotNull(activity.cleanWaterTab.getBackground());
        assertEquals(View.GONE, activity.cleanDustProgressLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.cleanWaterProgressLayout.getVisibility());

        activity.startButton.performClick();
        assertCleaning(activity, activity.sonicWaterProgress, R.raw.water_voice);
        activity.cleanDustTab.performClick();
        // 1 is the value the water tab click set; the dust click during cleaning left it, and the
        // water layout, as they were.
        assertEquals(1, activity.selectedTab);
        assertEquals(View.VISIBLE, activity.cleanWaterProgressLayout.getVisibility());
    }

    @Test
    public void endMidwayStopsAndShowsDoneAfterTheRewardedAds() {
        purchase();
        SonicDedustingActivity activity = start();
        activity.startButton.performClick();
        // One second in, so the end button cuts the run short before its timer ends it.
        idleFor(1000);

        activity.endButton.performClick();

        assertEquals(View.VISIBLE, activity.startButton.getVisibility());
        // Clearing the animation is what stops the spinner.
        assertNull(activity.sonicDustProgress.getAnimation());
        assertStopped(activity);
    }

    @Test
    public void unpaidStartClosingTheOfferCleansAfterTheInterstitials() {
        SonicDedustingActivity activity = start();

        activity.startButton.performClick();
        ((RePayFragment) shown(activity, RePayFragment.TAG)).closeButton.performClick();

        // Closing the repay offer leads into cleaning because every interstitial reports failure
        // at once.
        assertCleaning(activity, activity.sonicDustProgress, R.raw.dust_voice);
    }

    @Test
    public void unpaidStartFailedPurchaseCleansAfterTheRewardedAds() {
        SonicDedustingActivity activity = start();

        activity.startButton.performClick();
        ((RePayFragment) shown(activity, RePayFragment.TAG)).onPurchasesUpdated(CANCELED, null);
        // Drains whatever the failed purchase result posted before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertCleaning(activity, activity.sonicDustProgress, R.raw.dust_voice);
    }

    @Test
    public void cleanJunkOpensCleanupAndPowerSavingOpensCompletionWhenPurchased() {
        SonicDedustingActivity activity = start();
        // Without a purchase, the junk option opens the cleanup screen.
        activity.clean2Text.performClick();
        assertEquals(CleanupActivity.class.getName(), started(activity));

        // The second screen is built after the flag is set, so it starts as purchased.
        purchase();
        SonicDedustingActivity purchased = start();
        purchased.clean1Text.performClick();
        assertEquals(OptimizationCompletionActivity.class.getName(), started(purchased));
        assertTrue(purchased.isFinishing());
    }

    @Test
    public void powerSavingUnpaidRunsTheOffersToAToast() {
        SonicDedustingActivity activity = start();

        activity.clean1Text.performClick();
        // Closing each of the four offers in turn ends in the failure toast, with the screen still
        // open.
        closeOffers(activity);

        assertEquals("Subscription Failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeAndBackFinish() {
        SonicDedustingActivity activity = start();
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());

        // A new screen, because the first one is already finishing.
        SonicDedustingActivity other = start();
        other.backButton.performClick();
        assertTrue(other.isFinishing());
    }
}
