// Stand-in for the ad network's banner, which can't be had here: no banner is ever available, so
// it reports an error and the app's fallback runs.
package app.ads.widgets;

import android.app.Activity;
import android.view.ViewGroup;

public class AdBanner {

    public static void show(Activity activity, ViewGroup container, ErrorCallback callback) {
        callback.onError("no ad network here");
    }
}
