package app.analytics;

import android.content.Context;

import d.a.b.p0.c_2;

public class Analytics {

    public static void logEvent(Context context, String screen_name, String pos){
        c_2 event = new c_2(screen_name);
        event.f("type", pos);
        event.h(context);
    }
}
