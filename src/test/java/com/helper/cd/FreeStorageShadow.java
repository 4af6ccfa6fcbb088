/*
 * Replaces freeStorageAndNotify on the app's package manager in the tests that load this shadow.
 * It reports success to the observer at once, on the calling thread, with a null package name.
 */
package com.helper.cd;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager never answers freeStorageAndNotify; a device's reports to the
 * observer when it is done, as this one does.
 */
@Implements(ApplicationPackageManager.class)
public class FreeStorageShadow extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        try {
            observer.onRemoveCompleted(null, true);
        } catch (RemoteException e) {
            // The observer call declares RemoteException, which this method cannot throw, so it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
