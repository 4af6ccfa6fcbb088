/*
 * Shared steps for the screen tests. shown() settles the main looper and returns a visible
 * fragment by tag, and closeOffers() chains it through the four offers in the order they appear.
 * install() seeds the package manager, and started() reads the next launched screen. waitFor()
 * polls the real-time countdowns. The billing results and paid() feed the screens' purchase
 * callbacks directly, with no billing connection.
 */
package com.helper.cd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;

/**
 * What the screen tests do as a user would: look at the offer on screen, close the offers, wait
 * for the screens' timers.
 */
final class Screens {
    /**
     * Response code 0 is the billing library's OK and 1 its user-canceled code.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
    static final BillingResult CANCELED = BillingResult.newBuilder().setResponseCode(1).build();

    private Screens() {
    }

    static <T extends Fragment> T shown(FragmentActivity activity, String tag) {
        // Idling first runs pending posts and fragment transactions, so a fragment committed by
        // the last click is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " is not on screen", fragment != null && fragment.isVisible());
        // The cast is unchecked: a fragment of another type fails with ClassCastException at the
        // caller's cast, not here.
        return (T) fragment;
    }

    // Closes the promo, close offer, trial and subscription offers, each as it shows
    static void closeOffers(FragmentActivity activity) {
        ((PromoFragment) shown(activity, PromoFragment.TAG)).closeButton.performClick();
        ((CloseOfferFragment) shown(activity, CloseOfferFragment.TAG)).closeButton.performClick();
        ((PayPage4Fragment) shown(activity, PayPage4Fragment.TAG)).closeButton.performClick();
        ((AdFragment) shown(activity, AdFragment.TAG)).closeButton.performClick();
    }

    // Installs an app with its icon, as the device's package manager holds it
    static void install(String packageName, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(info);
        // Each package gets an icon, so a screen that asks the package manager for one finds it.
        shadowOf(packageManager).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // start and null once none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static List<Purchase> paid() throws JSONException {
        // A purchaseState of 1 is the billing library's purchased state.
        return Collections.singletonList(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"token\"}", "signature"));
    }

    static int background(View view) {
        // Works only for plain color backgrounds: any other drawable throws ClassCastException,
        // and a missing background a NullPointerException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    // The screens' countdowns run on timers in real time: waits, handling what they post
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 seconds. Each round lets real time pass for the
        // timers, then advances and drains the main looper's clock by the same 10 ms.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more, so one that is still false after the last round
        // fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
