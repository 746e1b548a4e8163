// Stand-in for ExoPlayer r1's ExtractorSampleSource: the uri and data source that the stand-in player hands to MediaPlayer.
package com.google.android.exoplayer.extractor;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public class ExtractorSampleSource {

    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultUriDataSource dataSource;

    /**
     * Only uri and dataSource are kept; the allocator, buffer size and event arguments are
     * ignored.
     */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize, Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    public void open(MediaPlayer player) throws IOException {
        dataSource.open(player, uri);
    }
}
