/*
 * Checks the paywall screen: the video and the delayed close button, the unpaid path through the
 * close offer and the page-four offer to the dashboard, and a successful purchase reported through
 * onPurchasesUpdated. Each test builds a fresh activity and either clicks directly or moves the
 * paused main looper. Results are read from fragments found by Screens.shown and from the next
 * started intent.
 */
package com.helper.cd;

import static com.helper.cd.Screens.OK;
import static com.helper.cd.Screens.paid;
import static com.helper.cd.Screens.shown;
import static com.helper.cd.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.ads.widgets.Preferences;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private static PayActivity launch() {
        return Robolectric.buildActivity(PayActivity.class).setup().get();
    }

    @Test
    public void playsTheVideoAndShowsCloseAfterThreeSeconds() {
        PayActivity activity = launch();

        assertEquals("android.resource://com.helper.cd/2131689473", shadowOf(activity.videoView).getVideoURIString());
        assertEquals(View.INVISIBLE, activity.closeButton.getVisibility());
        // The close button stays invisible until the main looper's clock is moved three seconds
        // on; this takes no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
    }

    @Test
    public void unpaidSubscribeEndsInTheCloseOffer() {
        PayActivity activity = launch();

        activity.subscribeButton.performClick();

        shown(activity, CloseOfferFragment.TAG);
        // A subscribe click that ends in the close offer leaves the purchased flag unset.
        assertFalse(new Preferences(activity).isFlagSet("purchased"));
    }

    @Test
    public void closeWalksTheOffersToTheDashboard() {
        PayActivity activity = launch();
        // Back alone does not leave the paywall; the test then leaves through the close button and
        // the offers.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.closeButton.performClick();
        ((CloseOfferFragment) shown(activity, CloseOfferFragment.TAG)).scratchArea.performClick();
        ((PayPage4Fragment) shown(activity, PayPage4Fragment.TAG)).closeButton.performClick();

        assertEquals(DashboardActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidResultSetsPurchasedAndOpensTheDashboard() throws JSONException {
        PayActivity activity = launch();

        // paid() reports one purchase in the purchased state with an OK billing result, in the
        // form the billing client delivers after a payment.
        activity.onPurchasesUpdated(OK, paid());

        assertTrue(new Preferences(activity).isFlagSet("purchased"));
        assertEquals(DashboardActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }
}
