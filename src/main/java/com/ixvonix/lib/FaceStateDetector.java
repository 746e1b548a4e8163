/*
 * Geometric tests on a flat array of landmark coordinates, two floats per point, where 2 * n is
 * the x of point n. Open or closed states are decided by comparing one distance with a reference
 * distance from the same face, so the thresholds scale with face size. The static checks work
 * alone; an instance keeps the blink state and detect forwards results to the listeners.
 */
package com.ixvonix.lib;

import android.graphics.PointF;

public class FaceStateDetector {
	
	private boolean eyesWereClosed = false;
	private BlinkListener blinkListener;
	private EyeListener eyeListener;

	/**
	 * Check if mouth is opened or closed
	 * @param landmarks The landmarks of face(multiple points position)
	 * @return true if mouth opened, otherwise false
	 */
	public static boolean isLipOpen(float[] landmarks) {
		float lipGap = GeometryUtils.distance(landmarks[2 * 93], landmarks[2 * 93 + 1], landmarks[2 * 99], landmarks[2 * 99 + 1]);
		float faceSize = getFaceSize(landmarks);
		// Example: a face size of 200 means the mouth counts as open once the gap between points
		// 93 and 99 exceeds 25.
		return lipGap > faceSize / 8f;
	}

	public static boolean isLipWideOpen(float[] landmarks) {
		float lipGap = GeometryUtils.distance(landmarks[2 * 93], landmarks[2 * 93 + 1], landmarks[2 * 99], landmarks[2 * 99 + 1]);
		float reference = GeometryUtils.distance(landmarks[2 * 93], landmarks[2 * 93 + 1], landmarks[2 * 12], landmarks[2 * 12 + 1]);
		// Wide open means the lip gap exceeds a third of the distance from point 93 to point 12;
		// for a reference of 90, the gap must exceed 30.
		return lipGap > reference / 3f;
	}

	public static float getLipHeight(float[] landmarks) {
		return GeometryUtils.distance(landmarks[2 * 93], landmarks[2 * 93 + 1],
				landmarks[2 * 99], landmarks[2 * 99 + 1]);
	}

	public static float getUpperLipWidth(float[] landmarks) {
		return GeometryUtils.distance(landmarks[2 * 90], landmarks[2 * 90 + 1], landmarks[2 * 96], landmarks[2 * 96 + 1]);
	}

	public static float getJawWidth(float[] landmarks) {
		return GeometryUtils.distance(landmarks[2 * 111], landmarks[2 * 111 + 1], landmarks[2 * 12], landmarks[2 * 12 + 1]);
	}

	/**
	 * Distance between the two midpoints returned by getLeftCorner and getRightCorner.
	 */
	public static float getFaceSize(float[] landmarks) {
		PointF left = getLeftCorner(landmarks);
		PointF right = getRightCorner(landmarks);
		return GeometryUtils.distance(left, right);
	}

	public static float getEyeSpan(float[] landmarks) {
		return GeometryUtils.distance(landmarks[69], landmarks[70],
				landmarks[141], landmarks[142]);
	}

	/**
	 * Check if both eyes of the face is closed|opened
	 */
	public static boolean isEyesClosed(float[] landmarks){
		return isLeftEyeClosed(landmarks) && isRightEyeClosed(landmarks);
	}

	/**
	 * Check if the blink event started
	 */
	public boolean isBlinkStarted(float[] landmarks){
		// Returns true only on the first closed frame after the eyes were open; frames that stay
		// closed return false until the eyes open again and reset the state.
		if (isEyesClosed(landmarks) && !eyesWereClosed){
			eyesWereClosed = true;
			return true;
		} else if (isEyesClosed(landmarks)){
			return false;
		}

		// Eyes are opened
		eyesWereClosed = false;
		return false;
	}

	/**
	 * Check if the left eye is closed|opened
	 */
	public static boolean isLeftEyeClosed(float[] landmarks){
		float lidGaps = GeometryUtils.distance(landmarks[2 * 57], landmarks[2 * 57 + 1], landmarks[2 * 60], landmarks[2 * 60 + 1])
				+ GeometryUtils.distance(landmarks[111], landmarks[112], landmarks[123], landmarks[124]);
		float reference = GeometryUtils.distance(landmarks[2 * 54], landmarks[2 * 54 + 1], landmarks[117], landmarks[118]);

		// Closed when the sum of the two lid gaps is under a third of the reference; with a
		// reference of 30, the gaps must total less than 10.
		return lidGaps < reference / 3f;
	}

	/**
	 * Check if the right eye is closed|opened
	 */
	public static boolean isRightEyeClosed(float[] landmarks){
		float lidGaps = GeometryUtils.distance(landmarks[2 * 66], landmarks[2 * 66 + 1], landmarks[2 * 69], landmarks[2 * 69 + 1])
				+ GeometryUtils.distance(landmarks[129], landmarks[130], landmarks[141], landmarks[142]);
		float reference = GeometryUtils.distance(landmarks[2 * 63], landmarks[2 * 63 + 1], landmarks[135], landmarks[136]);

		return lidGaps < reference / 3f;
	}

	/**
	 * Get left corner of the left eye
	 */
	public static PointF getLeftCorner(float[] landmarks)
	{
		return GeometryUtils.midpoint(landmarks[135], landmarks[136], landmarks[2 * 63], landmarks[2 * 63 + 1]);
	}

	/**
	 * Get the corner of the right eye
	 */
	public static PointF getRightCorner(float[] landmarks)
	{
		return GeometryUtils.midpoint(landmarks[117], landmarks[118], landmarks[108], landmarks[109]);
	}

	private static String lastMessage;

	/**
	 * Get the nose point
	 */
	public static PointF getNosePoint(float[] landmarks) {
		return new PointF(landmarks[2 * 30], landmarks[2 * 30 + 1]);
	}

	/**
	 * Return the last message if has any
	 */
	public static String getLastMessage() {
		return lastMessage;
	}

	public void detect(float[] landmarks) {
		lastMessage = "";

		// isBlinkStarted runs only when a blink listener is set, so the blink state is not updated
		// without one. The eye listeners, by contrast, fire on every frame in which an eye is
		// closed.
		if (blinkListener != null && isBlinkStarted(landmarks)) {
			blinkListener.onBlink();
		}

		if (eyeListener != null) {
			if (isLeftEyeClosed(landmarks)) {
				eyeListener.onLeftEyeClosed();
			}

			if (isRightEyeClosed(landmarks)) {
				eyeListener.onRightEyeClosed();
			}
		}
	}

	public void setBlinkListener(BlinkListener listener) {
		blinkListener = listener;
	}

	public void setEyeListener(EyeListener listener) {
		eyeListener = listener;
	}

	public interface BlinkListener {
		void onBlink();
	}

	public interface EyeListener {
		void onLeftEyeClosed();

		void onRightEyeClosed();
	}
}
