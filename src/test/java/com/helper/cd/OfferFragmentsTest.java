/*
 * Hosts each offer fragment in a bare FragmentActivity, feeds it billing results and close taps,
 * and records every callback as a word in order. Purchases are built from JSON with a chosen
 * purchaseState. The purchased flag in Preferences shows whether a success was also stored. The
 * last test runs the subscription offer's one-minute countdown by advancing the main looper's
 * clock.
 */
package com.helper.cd;

import static com.helper.cd.Screens.CANCELED;
import static com.helper.cd.Screens.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ads.widgets.Preferences;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;
import app.pay.ui.RePayFragment;

/**
 * The rules by which each offer fragment reports its outcome to its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferFragmentsTest {
    private FragmentActivity host;
    /**
     * The order of callbacks across the whole test; each test compares the full list.
     */
    private final List<String> outcomes = new ArrayList<>();

    /**
     * One object implements all five callback interfaces. Payment-style and plain success and
     * failure calls map to the same words, so every fragment's outcomes compare alike.
     */
    private class Outcomes implements PromoFragment.PromoCallback, AdFragment.AdCallback,
            PayPage4Fragment.PayPage4Callback, RePayFragment.RePayCallback, CloseOfferFragment.CloseOfferListener {
        @Override public void onPaymentSuccess() { outcomes.add("success"); }
        @Override public void onPaymentFailed() { outcomes.add("failed"); }
        @Override public void onSuccess() { outcomes.add("success"); }
        @Override public void onFailure() { outcomes.add("failed"); }
        @Override public void onClose() { outcomes.add("close"); }
        @Override public void onDismiss() { outcomes.add("dismiss"); }
    }

    private final Outcomes callback = new Outcomes();

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private <T extends Fragment> T show(T fragment) {
        // commitNow makes the fragment's views exist before show returns, so tests can click them
        // at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static List<Purchase> purchases(int... states) throws JSONException {
        List<Purchase> list = new ArrayList<>();
        for (int state : states) {
            // Each purchase differs only in purchaseState; the token and signature are fixed.
            list.add(new Purchase("{\"purchaseState\":" + state + ",\"purchaseToken\":\"token\"}", "signature"));
        }
        return list;
    }

    private boolean purchased() {
        return new Preferences(host).isFlagSet("purchased");
    }

    @Test
    public void closeOfferDismissesOnEachOfItsFourTaps() {
        CloseOfferFragment fragment = show(CloseOfferFragment.newInstance(host, callback));

        fragment.subscribeButton.performClick();
        fragment.areaLayout.performClick();
        fragment.scratchArea.performClick();
        // Subscribe, the area, the scratch area and close all report dismiss, never success or
        // failure.
        fragment.closeButton.performClick();

        assertEquals(Arrays.asList("dismiss", "dismiss", "dismiss", "dismiss"), outcomes);
    }

    @Test
    public void trialOfferSucceedsOnlyOnAPaidResult() throws JSONException {
        PayPage4Fragment fragment = show(PayPage4Fragment.newInstance(host, callback));

        fragment.onPurchasesUpdated(CANCELED, null);
        // Closing this offer reports a failure, the same word as a cancelled purchase.
        fragment.closeButton.performClick();
        assertFalse(purchased());
        // A state-1 purchase with an OK result is the only input here that succeeds and sets the
        // purchased flag.
        fragment.onPurchasesUpdated(OK, purchases(1));

        assertEquals(Arrays.asList("failed", "failed", "success"), outcomes);
        assertTrue(purchased());
    }

    @Test
    public void rePayOfferSucceedsOnlyOnAPaidResultAndClosesApart() throws JSONException {
        RePayFragment fragment = show(RePayFragment.newInstance(host, callback));

        fragment.onPurchasesUpdated(CANCELED, null);
        // Unlike the trial page, closing this offer reports onClose, kept apart from failure.
        fragment.closeButton.performClick();
        assertFalse(purchased());
        fragment.onPurchasesUpdated(OK, purchases(1));

        assertEquals(Arrays.asList("failed", "close", "success"), outcomes);
        assertTrue(purchased());
    }

    @Test
    public void promoSucceedsOnlyWhenAPurchaseIsPurchased() throws JSONException {
        PromoFragment fragment = show(PromoFragment.newInstance(host, callback));

        // An OK result whose only purchase has state 4 fails, and so does OK with no list at all.
        fragment.onPurchasesUpdated(OK, purchases(4));
        fragment.onPurchasesUpdated(OK, null);
        // A CANCELED code fails even with a state-1 purchase, so both the code and a purchase's
        // state must pass.
        fragment.onPurchasesUpdated(CANCELED, purchases(1));
        fragment.closeButton.performClick();
        assertFalse(purchased());
        // One state-1 purchase among others is enough to succeed.
        fragment.onPurchasesUpdated(OK, purchases(4, 1));

        assertEquals(Arrays.asList("failed", "failed", "failed", "failed", "success"), outcomes);
        assertTrue(purchased());
    }

    @Test
    public void subscriptionOfferSucceedsOnlyWhenAPurchaseIsPurchased() throws JSONException {
        AdFragment fragment = show(AdFragment.newInstance(host, callback));

        fragment.onPurchasesUpdated(OK, purchases(4));
        fragment.onPurchasesUpdated(CANCELED, purchases(1));
        fragment.closeButton.performClick();
        assertFalse(purchased());
        // A single-element list holding a state-1 purchase succeeds; the OK code is still
        // required.
        fragment.onPurchasesUpdated(OK, Collections.singletonList(purchases(1).get(0)));

        assertEquals(Arrays.asList("failed", "failed", "failed", "success"), outcomes);
        assertTrue(purchased());
    }

    private static long shownMillis(AdFragment fragment) {
        // Minutes, seconds and hundredths, so "00", "58" and "60" give 58,600 ms.
        return Long.parseLong(fragment.minuteText.getText().toString()) * 60000
                + Long.parseLong(fragment.secondText.getText().toString()) * 1000
                + Long.parseLong(fragment.miliText.getText().toString()) * 10;
    }

    @Test
    public void subscriptionOfferCountsAMinuteDownThenFails() {
        // before and after bracket the moment at which the countdown can have started.
        long before = SystemClock.elapsedRealtime();
        AdFragment fragment = show(AdFragment.newInstance(host, callback));
        long after = SystemClock.elapsedRealtime();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Shows what is left at the last 100 ms tick, as minutes, seconds and hundredths
        long now = SystemClock.elapsedRealtime();
        long shown = shownMillis(fragment);
        // With start at t and now at t + 1500, the shown value must lie between 58,500 and 58,700
        // ms. The 200 ms slack covers the tick not yet shown.
        assertTrue(shown + " shown", shown >= before + 60000 - now && shown <= after + 60000 - now + 200);
        assertTrue(outcomes.isEmpty());

        // Another 60 seconds passes the one-minute mark, and running out reports exactly one
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Collections.singletonList("failed"), outcomes);
    }
}
