// Stand-in for ExoPlayer r1's TextTrackRenderer: the stand-in player shows no subtitles.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class TextTrackRenderer extends TrackRenderer {
    /**
     * textRenderer and its looper are ignored.
     */
    public TextTrackRenderer(ExtractorSampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
    }
}
