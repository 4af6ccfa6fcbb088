// Stand-in for the ad SDKs' start-up, which can't be had here: it only logs that it ran.
package sdk;

import android.content.Context;
import android.util.Log;

public class SdkInitializer {

    public static void init(Context context) {
        Log.i("SdkInitializer", "ad SDK start-up skipped: no ad network here");
    }
}
