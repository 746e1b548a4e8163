// Stand-in for ExoPlayer r1's DefaultAllocator: MediaPlayer keeps its own buffers, so the segment size is not used.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
