// Stand-in for the ad network's banner error callback (see AdBanner).
package app.ads.widgets;

public interface ErrorCallback {
    void onError(String error);
}
