/*
 * Gives an ImageView a video's thumbnail, from memory if cached, otherwise made on one worker
 * thread and set back on the main thread. The view's tag holds the last requested path, and each
 * finished thumbnail is checked against it before it is shown.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows video thumbnails, made on a worker thread. A recycled ImageView gets only the thumbnail of
 * the path it was given last.
 */
public class ImageLoader {

    /**
     * A single worker makes thumbnails one at a time, in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * LruCache counts entries by default, so this keeps the 32 most recently used thumbnails.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public void displayImage(final String videoPath, final ImageView imageView) {
        // Set before any work so a later call on the same recycled view replaces this request.
        imageView.setTag(videoPath);
        Bitmap cached = cache.get(videoPath);
        // On a miss this sets null, so a recycled view does not keep showing the previous item's
        // picture while loading.
        imageView.setImageBitmap(cached);
        if (cached != null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed thumbnail is not cached, so the next display of this path tries
                        // again.
                        if (thumb == null) return;
                        // Cached even when the view has moved on, so a later display of this path
                        // is instant.
                        cache.put(videoPath, thumb);
                        if (videoPath.equals(imageView.getTag())) imageView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }
}
