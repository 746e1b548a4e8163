// Stand-in for ExoPlayer r1's TextRenderer: the stand-in player shows no subtitles, so it is called with nothing.
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
