// Stand-in for ExoPlayer r1's DefaultBandwidthMeter: MediaPlayer measures nothing the app reads.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class DefaultBandwidthMeter implements BandwidthMeter {
    /** eventListener is always null here. */
    public DefaultBandwidthMeter(Handler eventHandler, Object eventListener) {
    }
}
