// Stand-in for ExoPlayer r1's TrackRenderer: names the source a renderer reads; ExoPlayer (stand-in) plays it.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class TrackRenderer {
    final ExtractorSampleSource source;

    protected TrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }
}
