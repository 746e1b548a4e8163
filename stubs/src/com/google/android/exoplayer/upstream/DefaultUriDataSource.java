// Stand-in for ExoPlayer r1's DefaultUriDataSource: opens a file, content or http(s) uri in MediaPlayer, sending the user agent.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public class DefaultUriDataSource {
    private final Context context;
    private final String userAgent;

    /**
     * bandwidthMeter is ignored.
     */
    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    public void open(MediaPlayer player, Uri uri) throws IOException {
        player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
