/*
 * Sends one SDK analytics event carrying a single "type" parameter, built and dispatched in one
 * static call.
 */
package app.analytics;

import android.content.Context;

import sdk.AnalyticsEvent;

public class Analytics {

    public static void logEvent(Context context, String eventName, String type){
        AnalyticsEvent event = new AnalyticsEvent(eventName);
        event.addParam("type", type);
        event.send(context);
    }
}
