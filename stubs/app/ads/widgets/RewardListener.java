// Stand-in for the ad network's rewarded-ad callback (see RewardedAdManager).
package app.ads.widgets;

public interface RewardListener {
    void onRewardResult(boolean success);

    void onAdOpened();

    void onFailed();
}
