// Stand-in for the fallback ad network, which can't be had here: no ad is ever available, so each
// show call reports an error, and a banner leaves its container empty.
package app.ads.widgets;

import android.app.Activity;
import android.view.ViewGroup;

public class UnityAdsManager {
    /**
     * The container that the last banner was asked for.
     */
    public ViewGroup bannerContainer;

    public interface UnityAdCallback {
        void onSuccess();

        void onError(String error);
    }

    public UnityAdsManager(Activity activity) {
    }

    public void showBanner(ViewGroup container) {
        bannerContainer = container;
    }

    public void showInterstitial(UnityAdCallback callback) {
        callback.onError("no ad network here");
    }

    public void showRewardedVideo(UnityAdCallback callback) {
        callback.onError("no ad network here");
    }
}
