// Stand-in for ExoPlayer r1's BandwidthMeter: MediaPlayer measures nothing the app reads.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
