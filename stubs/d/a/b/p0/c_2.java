// Stand-in for the analytics SDK's event, which can't be had here: it records the event's name and
// parameters and writes them to the log when sent.
package d.a.b.p0;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class c_2 {
    public final String name;
    public final Bundle params = new Bundle();

    public c_2(String name) {
        this.name = name;
    }

    // Adds a parameter
    public c_2 f(String key, String value) {
        params.putString(key, value);
        return this;
    }

    // Sends the event
    public void h(Context context) {
        Log.i("Analytics", name + " " + params);
    }
}
