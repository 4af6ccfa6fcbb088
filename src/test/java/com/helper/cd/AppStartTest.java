/*
 * Checks the app's start path under Robolectric. The application class must be App and the
 * launcher intent must open PayActivity. That screen must come up with its video, subscribe
 * button, price and policy texts in place.
 */
package com.helper.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsThePaywallUnderTheApp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Resolves the launcher activity from the manifest, so this fails if another activity
        // takes the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.helper.cd");
        assertEquals(PayActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the views are filled before the asserts.
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals(View.VISIBLE, activity.subscribeButton.getVisibility());
        assertEquals(activity.getString(R.string.price), activity.priceText.getText().toString());
        assertEquals(activity.getString(R.string.policy), activity.policyText.getText().toString());
    }
}
