/*
 * Application subclass that initializes the SDK at startup, then fetches the advertising ID from
 * Google Play services on a background thread.
 */
package com.helper.cd;

import android.app.Application;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import sdk.SdkInitializer;

import java.io.IOException;

public class App extends Application {

    /**
     * Reads "" until the background task finishes. It then holds the ID, or null when no info is
     * returned, and other threads may see any of these.
     */
    public static String advertisingId="";
    @Override
    public void onCreate() {
        super.onCreate();
        SdkInitializer.init(this);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo=AdvertisingIdClient.getAdvertisingIdInfo(App.this);
                    if (adInfo != null) {
                        advertisingId=adInfo.getId();
                    }else{
                        advertisingId=null;
                    }
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {}
            }
        });
    }
}
