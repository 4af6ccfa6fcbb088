/*
 * Finds the platform dimension by name at run time; getIdentifier's 0 means there is no such
 * resource.
 */
package app.util;

import android.content.Context;

public class DisplayUtils {

    // The system's status_bar_height dimension in pixels, or 0 when the system has none
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
