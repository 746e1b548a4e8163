/*
 * Converts a video into a GIF on a background thread and reports through ConverterListener. The
 * constructor turns an absolute path into a file URI and briefly adds a GLSurfaceView; once its
 * surface is created, the view is removed and onReady is called. start() runs ConvertTask, which
 * reads the duration, selects the first video track, opens the GIF output, decodes samples with
 * MediaCodec onto an OutputSurface and hands each frame's Bitmap and presentation time to
 * encodeFrame. encodeFrame shares frameTimes, encodedTimes and frameBitmaps with the task to pick
 * one frame per FRAME_STEP_US slot. cancel() sets a flag that the decode loops poll, and a
 * cancelled run deletes its output file.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.jalmevia.giffle.Giffle;

public class VideoToGifConverter {
	private static final String TAG = VideoToGifConverter.class.getSimpleName();
	private ConverterListener listener;
	private Context context;
	private String videoUri;
	private boolean running;
	private boolean cancelled;

	public interface ConverterListener {
		public void onProgress(int current, int total);
		public void onComplete(String fileName);
		public void onError(String message);
		public void onReady();
	}

	public VideoToGifConverter(final String fileUri, ConverterListener listener, final Activity activity) {
		videoUri = fileUri;
		this.listener = listener;
		context = activity;
		if (videoUri.startsWith("/")) {
			videoUri = "file://" + videoUri;
		}
		//--- Attach a temporary GL view; the listener is notified once its surface is created
		final GLSurfaceView surfaceView = new GLSurfaceView(activity);
		surfaceView.setRenderer(new GLSurfaceView.Renderer() {
			public void onDrawFrame(GL10 gl) {
			}
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}
			// This runs on the GL thread, so the view removal is posted to the UI thread while
			// onReady fires from the GL thread itself.
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				//--- Remove the surface
				activity.runOnUiThread(new Runnable() {
					public void run() {
						((FrameLayout) activity.getWindow().getDecorView()).removeView(surfaceView);
					}
				});
				VideoToGifConverter.this.listener.onReady();
			}
		});
		((FrameLayout) activity.getWindow().getDecorView()).addView(surfaceView);
	}

	/**
	 * These are replaced at each run: frameTimes keeps decoded times in arrival order,
	 * encodedTimes the slots already written, and frameBitmaps maps times to bitmaps, holding null
	 * once a bitmap is recycled.
	 */
	private List<Long> frameTimes;
	private List<Long> encodedTimes;
	private Map<Long, Bitmap> frameBitmaps;

	private boolean encodeFrame(Giffle giffle, Bitmap bitmap, long sampleTime) {
		//--- Save one frame per 80 ms (sample times are in microseconds) to gif
        if (sampleTime < 0) {
        	return false;
        } else {
        	frameTimes.add(sampleTime);
        	frameBitmaps.put(sampleTime, bitmap);
        	// Rounds down to the last whole slot; with step S, a sample at 2.5S gives trialTime
        	// 2S, so slots 0, S and 2S are each filled unless already done.
        	long trialTime = (sampleTime / GifConfig.FRAME_STEP_US * GifConfig.FRAME_STEP_US);
        	for (long j = 0; j <= trialTime; j += GifConfig.FRAME_STEP_US) {
        		if (!encodedTimes.contains(j)) {
		        	//--- search for the closest one
		        	long minDiff = Long.MAX_VALUE;
		        	int foundIndex = -1;
		        	int size = frameTimes.size();
		        	// Scans from the newest frame back and stops once the distance stops
		        	// shrinking, which finds the nearest frame only while frame times ascend; on
		        	// an equal distance the newer frame is kept.
		        	for (int i = size - 1; i >= 0; i--) {
		        		long delta = Math.abs(j - frameTimes.get(i));
		        		if (delta < minDiff) {
		        			minDiff = delta;
		        			foundIndex = i;
		        		} else {
		        			break;
		        		}
		        	}
		        	if (foundIndex != -1) {
		        		Bitmap foundBitmap = frameBitmaps.get(frameTimes.get(foundIndex));
		        		// A recycled entry gives null here; the slot then stays out of
		        		// encodedTimes and is tried again on a later call.
		        		if (foundBitmap != null) {
		        			// A false result clears the frame lists and ends encoding; drainOutput
		        			// then flags the run as cancelled.
		        			if (!giffle.a(foundBitmap)) {
					        	frameTimes.clear();
					        	frameBitmaps.clear();
					            return false;
		        			} else {
		        				encodedTimes.add(j);
		        				Logger.info(TAG, "Encode time = " + (frameTimes.get(foundIndex) / 1000) +
		        						" for time = " + (j / 1000));
		        			}
		        		}
		        		//--- Clear previous bitmaps; the found one stays for a later slot it is also nearest to
		        		for (int i = 0; i < foundIndex; i++) {
		        			foundBitmap = frameBitmaps.get(frameTimes.get(i));
		        			if (foundBitmap != null) {
		        				foundBitmap.recycle();
		        				frameBitmaps.put(frameTimes.get(i), null);
		        			}
		        		}
		        	}
        		}
        	}
        }
        return true;
	}

	public void start() {
		if (running) {
			return;
		}
		new Thread(new ConvertTask()).start();
	}
	
	class ConvertTask implements Runnable {
		private int width, height;
		private MediaCodec decoder;
		private MediaExtractor extractor;
		private MediaFormat inputFormat;
		private int durationMs;
		private Giffle encoder;
		private String outputFile;
		private OutputSurface outputSurface;
		/**
		 * Each dequeue waits at most 10 ms.
		 */
		private int TIMEOUT_US = 10000;
		private MediaCodec.BufferInfo info;
		private ByteBuffer[] inputBuffers;
		private int readSize;
		private int trackIndex;
		private int sampleTrackIndex;
		private long sampleTime;
		private ByteBuffer buffer;
		private byte[] byteBuffer;
		/**
		 * idleCount is not reset between drainOutput calls, so timeouts add up until 101 of them,
		 * about one second of waiting, end one drain.
		 */
		private int idleCount = 0, idleLimit = 100;
		
		public void run() {
			running = true;
			try {
				if (!checkDuration()) return;
				if (!openExtractor()) return;
				prepareEncoder();
				frameTimes = new ArrayList<Long>();
				encodedTimes = new ArrayList<Long>();
				frameBitmaps = new HashMap<Long, Bitmap>();
				//--- Video media format
				inputFormat = extractor.getTrackFormat(trackIndex);
				width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
				height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
				info = new MediaCodec.BufferInfo();
				// Sized at three bytes per pixel; each compressed sample is read into buffer and
				// copied through byteBuffer into a codec input buffer.
				buffer = ByteBuffer.allocate(width * height * 3);
				byteBuffer = new byte[width * height * 3];
				//--- Create decoder
				createDecoder();
				System.gc();
				//--- Do the job
				do {
					readSize = extractor.readSampleData(buffer, 0);
					sampleTrackIndex = extractor.getSampleTrackIndex();
					sampleTime = extractor.getSampleTime();
					// Each sample of the selected track is fed in, and output is then drained
					// until one frame is rendered or the idle limit passes.
					if (sampleTrackIndex == trackIndex) {
						feedInput();
						drainOutput();
					}
				} while (extractor.advance() && !cancelled);
				// End of stream makes the decoder hand out the frames it still holds.
				if (!cancelled) {
					int inputIndex;
					do {
						// Polls every 10 ms for a free input buffer to carry the empty
						// end-of-stream buffer.
						inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
					} while (inputIndex < 0);
					decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					// Keeps draining while each call renders a frame; the call that meets the
					// end-of-stream flag or the idle limit returns false.
					while (!cancelled && drainOutput()) {
					}
				}
				// Closes the encoder before the file may be deleted below.
				releaseCodecs();
				if (cancelled) {
					File file = new File(outputFile);
					file.delete();
					return;
				} else {
					listener.onComplete(outputFile);
				}
			} catch (Exception e) {
				// Any exception, such as a duration string that does not parse, ends the run with
				// onError and its message.
				listener.onError(e.getMessage());
				e.printStackTrace();
			} finally {
				// Every end of a run, early ones included, lets a later start() run again.
				running = false;
				cancelled = false;
			}
		}

		private void releaseCodecs() {
			encoder.Close();
			extractor.release();
			decoder.stop();
			decoder.release();
		}

		/**
		 * Returns true after one rendered frame, false at end of stream or once the idle limit is
		 * passed. Buffer and format change signals just poll again.
		 */
		private boolean drainOutput() {
			int outputIndex;
			while (true) {
				outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					//--- not enough data from extractor - try to forgive
					idleCount++;
					if (idleCount > idleLimit) {
						Logger.warn(TAG, "Forgive you one time decoding output!");
						idleCount = 0;
						break;
					} else {
						continue;
					}
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
						|| outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					continue;
				} else if (outputIndex >= 0) {
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// codec config data holds no frame
						info.size = 0;
					}
					// Only buffers with data are rendered to the surface; empty ones are released
					// without drawing.
					boolean doRender = (info.size != 0);
					decoder.releaseOutputBuffer(outputIndex, doRender);
					if (doRender) {
						// Releasing with render set to true sends the frame to the decoder's
						// Surface; the OutputSurface calls then read it back as a Bitmap for
						// encodeFrame.
						outputSurface.waitForFrame();
						outputSurface.drawFrame(true);
						Bitmap bitmap = outputSurface.getFrameBitmap();
						// The time used is the decoded frame's own presentation time.
						if (!encodeFrame(encoder, bitmap, info.presentationTimeUs)) {
							// Stops both the extract loop and the final drain, which each check
							// cancelled.
							cancelled = true;
							listener.onError("Error encoding gif");
						}
				    	// Progress is in milliseconds: the last extracted sample time over the
				    	// track duration, both given in microseconds.
				    	listener.onProgress(
				    			(int) (sampleTime / 1000),
				    			(int) (inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000));
				    	return true;
					} else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}
				}
			}
			return false;
		}

		private void feedInput() {
			int inputIndex;
			do {
				inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
			} while (inputIndex < 0);
			// readSize bytes go from the extractor buffer into the codec's input buffer at
			// position 0; the sample time still belongs to the current sample because advance has
			// not run yet.
			buffer.position(0);
			buffer.get(byteBuffer, 0, readSize);
			inputBuffers[inputIndex].position(0);
			inputBuffers[inputIndex].put(byteBuffer, 0, readSize);
			decoder.queueInputBuffer(inputIndex, 0, readSize, extractor.getSampleTime(), extractor.getSampleFlags());
		}

		private void createDecoder() throws IOException {
			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
			outputSurface = new OutputSurface(width, height);
			// With a Surface given, decoded frames are rendered to it rather than read from output
			// buffers.
			decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
			decoder.start();
			// This array is indexed by the index that dequeueInputBuffer returns in feedInput.
			inputBuffers = decoder.getInputBuffers();
		}

		private void prepareEncoder() throws IOException {
			String storageDir = StoragePaths.getOutputDirectory();
			File storageFile = new File(storageDir);
			if (!storageFile.exists()) {
				storageFile.mkdirs();
			}
			// The file name carries a timestamp and goes in the output directory, which is created
			// if missing.
			outputFile = new File(storageDir + "/emoji_" + System.currentTimeMillis() + ".gif").getCanonicalPath();
			encoder = new Giffle();
			// The encoder gets the path and the GifConfig size before any frame is passed to it.
			encoder.a(outputFile, GifConfig.GIF_WIDTH, GifConfig.GIF_HEIGHT);
		}

		private boolean checkDuration() throws IOException {
			MediaMetadataRetriever meta = new MediaMetadataRetriever();
			meta.setDataSource(context, Uri.parse(videoUri));
			String duration = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration is in milliseconds; a null or non-numeric value throws here and reaches the
			// catch in run.
			durationMs = Integer.parseInt(duration);
			if (durationMs == 0) {
				listener.onError("Video is too short");
				return false;
			}
			meta.release();
			return true;
		}

		private boolean openExtractor() throws IOException {
			extractor = new MediaExtractor();
			extractor.setDataSource(context, Uri.parse(videoUri), null);
			//--- Get video track
			MediaFormat format;
			trackIndex = -1;
			int trackCount = extractor.getTrackCount();
			for (int i = 0; i < trackCount; i++) {
				format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				// Only the first video track is kept; later ones are skipped.
				if (mime.startsWith("video/") && trackIndex == -1) {
					trackIndex = i;
				}
			}
			//--- Exception - wrong input file
			if (trackIndex == -1) {
				listener.onError("File should contain video");
				extractor.release();
				return false;
			} else {
				extractor.selectTrack(trackIndex);
				// Decoding starts from the sync frame nearest the start.
				extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
			return true;
		}
	}
	
	public void cancel() {
		// Polled by ConvertTask's extract and drain loops; the run's finally block clears it.
		cancelled = true;
	}
}
