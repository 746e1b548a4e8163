/*
 * Keeps one CacheManager on the Application object, created on first request, so every caller in
 * the process shares it.
 */
package com.torberio.liveemoji.app;

import android.app.Application;
import android.content.Context;

import com.ixvonix.lib.CacheManager;

public class LiveEmojiApplication extends Application {

    private CacheManager proxyCache;

    /**
     * The one video cache of the process.
     */
    public static CacheManager getProxyCache(Context context) {
        // Requires the manifest to name this class as the application, or the cast throws
        // ClassCastException.
        LiveEmojiApplication app = (LiveEmojiApplication) context.getApplicationContext();
        if (app.proxyCache == null) {
            app.proxyCache = new CacheManager(app);
        }
        return app.proxyCache;
    }
}
