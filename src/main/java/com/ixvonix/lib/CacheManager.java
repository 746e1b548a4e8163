/*
 * Keeps a file cache of remote videos under the external cache directory, each named by an MD5 of
 * its url. getProxyUrl returns a file uri for a finished file; otherwise it starts at most one
 * background download per url and returns the url unchanged. Each download streams into a partial
 * file, posts percentages to the main thread, renames the file when done and then clears the url
 * from the loading set. Listeners are registered per url and hear only that url's updates.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches online videos to files. getProxyUrl gives the cached file once it is complete; until
 * then it starts the download and gives the url itself, so playback need not wait. A download is
 * written to "name.download" and renamed to "name" when complete. Call it on the main thread;
 * listeners are called there too.
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    private static final String PARTIAL_SUFFIX = ".download";

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each listener follows one url, and registering it again replaces that url.
     */
    private final Map<CacheListener, String> listeners = new HashMap<>();
    /**
     * Urls with a download in progress; the set is read and changed only on the main thread, so
     * getProxyUrl never starts a second download of the same url.
     */
    private final Set<String> loading = new HashSet<>();

    public CacheManager(Context context) {
        cacheDir = new File(context.getExternalCacheDir(), "video-cache");
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.put(listener, url);
    }

    public void unregisterCacheListener(CacheListener listener) {
        listeners.remove(listener);
    }

    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            // A finished file is reported at 100 straight away, so listeners already registered
            // hear about it during this call.
            notifyListeners(file, url, 100);
            return Uri.fromFile(file).toString();
        }
        // add returns false while the url is loading, so repeated calls during a download only
        // return the url.
        if (loading.add(url)) {
            download(url, file);
        }
        return url;
    }

    /**
     * The name is the url's MD5 plus its extension, e.g. "….mp4".
     */
    private File getCacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        // For example, ".../clip.mp4?x=1" has the last segment "clip.mp4" and gives ".mp4"; a
        // segment with no dot gives no extension.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String extension = dot == -1 ? "" : path.substring(dot);
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                // No mask is needed: %x formats a negative Byte as its unsigned value, so -1 still
                // prints "ff".
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name + extension);
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void download(final String url, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File partial = new File(file.getPath() + PARTIAL_SUFFIX);
                try {
                    cacheDir.mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // This is -1 when the server sends no length, and progress then stays at 0
                    // until the final 100.
                    long total = connection.getContentLength();
                    long done = 0;
                    int percent = -1;
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Capped at 99 so that only the renamed file is reported at 100; for
                            // example, 5 MB of 10 MB gives 5 × 99 / 10 = 49.
                            int now = total > 0 ? (int) (done * 99 / total) : 0;
                            // An update is posted only when the whole percent changes, not after
                            // every 8 KB read.
                            if (now != percent) {
                                percent = now;
                                postUpdate(partial, url, percent);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // The final name appears only through this rename after the stream has ended,
                    // so a file under that name is complete, which getProxyUrl's exists check
                    // relies on.
                    if (!partial.renameTo(file)) {
                        throw new IOException("Cannot rename " + partial);
                    }
                    postUpdate(file, url, 100);
                } catch (IOException e) {
                    // A failure sends no further update and leaves the partial file behind, which
                    // the next attempt overwrites.
                    Logger.warn(TAG, "Caching " + url + " failed: " + e);
                }
                // This is posted after the last update and runs on failure too, so the url leaves
                // loading only after listeners have heard the outcome.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.remove(url);
                    }
                });
            }
        }).start();
    }

    private void postUpdate(final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(file, url, percent);
            }
        });
    }

    private void notifyListeners(File file, String url, int percent) {
        for (Map.Entry<CacheListener, String> entry : listeners.entrySet()) {
            if (entry.getValue().equals(url)) {
                entry.getKey().onCacheUpdate(file, url, percent);
            }
        }
    }
}
