package com.ixvonix.lib;

public final class FrameBuffer{

	/** The number of face data caches */
	public final static int CACHE_SIZE = 2;

	/** Sets the frame buffer ID*/
	public int frameIndex;
	/** Sets the tracking result value */
	public int result;
	/** Whether the frame has been acquired for processing */
	public boolean inUse;

	/** Frame to be processed by face tracker */
	public byte[] data;

	/** The face points with depth information */
	public FaceData[] faces;

	public FrameBuffer(CameraFrameThread parent, int bufferSize) {
		data = new byte[bufferSize];

		// Five slots, but only the first CACHE_SIZE are filled. Slots 2 to 4 stay null.
		faces = new FaceData[5];
		for (int i = 0, n = CACHE_SIZE; i < n; i++) {
			faces[i] = new FaceData();
		}
	}

	protected final void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
