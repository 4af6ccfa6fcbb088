// Stand-in for the ad network's rewarded ad, which can't be had here: no ad is ever available, so
// both show calls report failure and the app's fallback runs.
package app.ads.widgets;

import android.app.Activity;

public class RewardedAdManager {

    public RewardedAdManager(Activity activity) {
    }

    public void show(RewardListener listener) {
        listener.onFailed();
    }

    public void show2(RewardListener listener) {
        listener.onFailed();
    }
}
