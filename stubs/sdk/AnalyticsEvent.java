// Stand-in for the analytics SDK's event, which can't be had here: it records the event's name and
// parameters and writes them to the log when sent.
package sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AnalyticsEvent {
    public final String name;
    public final Bundle params = new Bundle();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public AnalyticsEvent addParam(String key, String value) {
        params.putString(key, value);
        return this;
    }

    public void send(Context context) {
        Log.i("Analytics", name + " " + params);
    }
}
