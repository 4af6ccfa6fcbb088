/*
 * Answers per-uid storage queries from a map filled by setCacheBytes and ignores the storage
 * volume asked for. A uid with no entry gets an IOException.
 */
package com.helper.cd;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Robolectric's storage-stats service has no queryStatsForUid: this one answers it from the cache
 * sizes it was given, and fails for a uid it has none for.
 */
@Implements(StorageStatsManager.class)
public class UidStorageStatsShadow extends ShadowStorageStatsManager {
    private final Map<Integer, StorageStats> statsByUid = new HashMap<>();

    /**
     * A later call for the same uid replaces the entry; every other StorageStats field stays 0.
     */
    public void setCacheBytes(int uid, long cacheBytes) {
        StorageStats stats = new StorageStats();
        stats.cacheBytes = cacheBytes;
        statsByUid.put(uid, stats);
    }

    @Implementation
    protected StorageStats queryStatsForUid(UUID storageUuid, int uid) throws IOException {
        // The same StorageStats instance is returned for every query of a uid until setCacheBytes
        // replaces it.
        StorageStats stats = statsByUid.get(uid);
        if (stats == null) {
            throw new IOException("no stats for uid " + uid);
        }
        return stats;
    }
}
