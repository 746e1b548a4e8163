package com.ixvonix.lib;

import java.io.File;

/**
 * Progress of a video being cached by CacheManager, reported on the main thread.
 */
public interface CacheListener {
    /**
     * cacheFile ends in ".download" while loading and is the finished file at 100.
     */
    void onCacheUpdate(File cacheFile, String url, int percentsAvailable);
}
