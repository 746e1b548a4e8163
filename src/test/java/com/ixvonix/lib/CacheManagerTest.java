/*
 * Checks that the app's proxy cache downloads a video from an in-process HTTP server on loopback,
 * reports progress to a listener and then serves the finished file in place of the remote URL.
 * Listener calls arrive through the main looper, so the test polls for up to ten seconds, idling
 * the Robolectric main looper each pass, until a 100 percent callback is seen. The server is
 * stopped in finally whatever the outcome.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torberio.liveemoji.app.LiveEmojiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A community video cached from a loopback server, as the player screen asks for it. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void cachesTheVideoWithProgressThenPlaysTheFile() throws Exception {
        // 300000 bytes from a seeded Random keep the body reproducible for the byte-for-byte
        // comparison. The body is also large enough for the test to expect more than two progress
        // callbacks.
        final byte[] video = new byte[300000];
        new Random(7).nextBytes(video);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/works/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video);
            }
        });
        server.start();
        try {
            String url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/works/clip.mp4";
            CacheManager cache = LiveEmojiApplication.getProxyCache(RuntimeEnvironment.getApplication());
            final List<File> files = new ArrayList<>();
            final List<Integer> percents = new ArrayList<>();
            cache.registerCacheListener((file, cachedUrl, percent) -> {
                files.add(file);
                percents.add(percent);
            }, url);

            // Until caching completes, the proxy URL is the original URL unchanged.
            assertEquals(url, cache.getProxyUrl(url));
            for (long end = System.currentTimeMillis() + 10000; !percents.contains(100) && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The first callback names the partial file, which is the cached path plus .download,
            // and the last names the finished .mp4. Percentages must strictly increase, so no
            // value may repeat.
            File cached = files.get(files.size() - 1);
            assertEquals(100, (int) percents.get(percents.size() - 1));
            assertTrue(cached.getName().endsWith(".mp4"));
            assertEquals(cached.getPath() + ".download", files.get(0).getPath());
            assertTrue(percents.size() > 2);
            for (int i = 1; i < percents.size(); i++) {
                assertTrue(percents.get(i) > percents.get(i - 1));
            }
            // Once caching completes the partial file is gone, the content matches the served
            // bytes, and getProxyUrl returns the file's URI instead of the remote URL.
            assertFalse(files.get(0).exists());
            assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
            assertEquals(Uri.fromFile(cached).toString(), cache.getProxyUrl(url));
        } finally {
            server.stop(0);
        }
    }
}
