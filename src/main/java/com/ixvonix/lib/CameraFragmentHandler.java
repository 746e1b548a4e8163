/*
 * Passes camera messages to a RecorderListener on the handler's thread, choosing the callback by
 * the message's what code. It unpacks arg1, arg2, or the bundle keys "uri" and "logs" into the
 * callback's arguments. The listener is held weakly, so once it is collected, messages are logged
 * and dropped. Codes without a matching case are ignored.
 */
package com.ixvonix.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/*
 * Handler that forwards camera messages to a RecorderListener
 */
public final class CameraFragmentHandler extends Handler {
	
	/****************** messages ******************/
	public static final int MSG_INIT_DONE = 0;
	public static final int MSG_CAMERA_READY = 2;
	public static final int MSG_IMAGE_SAVED = 4;
	public static final int MSG_IMAGE_FAILED = 5;
	public static final int MSG_FACE_COUNT = 6;
	public static final int MSG_VIDEO_SAVED = 10;
	public static final int MSG_LOG = 20;
	public static final int MSG_TIP = 15;
	public static final int MSG_RECORD_READY = 16;
	
	/****************** fields ******************/
	private WeakReference<RecorderListener> callbackRef;

	/**
	 * Constructor
	 * @param listener
	 */
	public CameraFragmentHandler(final RecorderListener listener) {
		callbackRef = new WeakReference<RecorderListener>(listener);
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		final int messageType = msg.what;
		// Weakly held, so the listener can be collected while messages are still queued.
		RecorderListener activity = callbackRef.get();
		if (activity == null) {
			Logger.d("CameraFragmentHandler",
					"CameraFragmentHandler.handleMessage: activity is null");
			return;
		}

		switch (messageType)
		{
			case MSG_CAMERA_READY:
			{
				activity.onCameraReady();
				break;
			}
			case MSG_IMAGE_SAVED:
			{
				Bundle bundle = msg.getData();
				String uri = bundle.getString("uri");
				activity.onImageSaved(uri);
				break;
			}
			case MSG_IMAGE_FAILED:
			{
				activity.onImageFailed();
				break;
			}
			case MSG_FACE_COUNT:
			{
				// arg1 carries the face count.
				activity.onFaceCount(msg.arg1);
				break;
			}
			case MSG_VIDEO_SAVED:
			{
				Bundle bundle = msg.getData();
				String uri = bundle.getString("uri");
				activity.onVideoSaved(uri);
				break;
			}
			case MSG_TIP:
			{
				activity.onTip(msg.arg1);
				break;
			}
			case MSG_RECORD_READY:
			{
				// arg1 == 1 means preparation succeeded, and arg2 == 1 means audio permission was
				// granted. For example, arg1 = 1 and arg2 = 0 gives onResult(true, false).
				activity.onResult(msg.arg1 == 1, msg.arg2 == 1);
				break;
			}
			case MSG_LOG: 
			{
				Bundle bundle = msg.getData();
				String logs = bundle.getString("logs");
				activity.onLogs(logs);
				break;
			}
		}
	}
}
