// Stand-in for the ad network's interstitial, which can't be had here: no ad is ever available, so
// show reports failure and the app's fallback runs.
package app.ads.widgets;

import android.app.Activity;

public class InterstitialAdManager {

    public InterstitialAdManager(Activity activity) {
    }

    public void show(InterstitialListener listener) {
        listener.onFailed();
    }
}
