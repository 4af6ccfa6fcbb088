/*
 * Stores and reads named boolean flags in one private SharedPreferences file, which every
 * Preferences built from the same app shares.
 */
package app.ads.widgets;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's boolean flags, such as "purchased", kept in SharedPreferences.
 */
public class Preferences {
    public SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public void setFlag(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean isFlagSet(String key) {
        // A key that was never written reads as false.
        return sharedPreferences.getBoolean(key, false);
    }
}
