// Stand-in for the ad network's interstitial callback (see InterstitialAdManager).
package app.ads.widgets;

public interface InterstitialListener {
    void onClosed();

    void onFailed();
}
