/*
 * Draws a round record button: a full ring, a progress arc over it, a filled circle and a center
 * bitmap, each colored or chosen by the recording and hanging flags. setProgress sets the arc
 * angle and redraws. setRecording and setHanging only change flags and leave the redraw to the
 * caller. The ring and inner rectangles are computed lazily on the first draw after each measure.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torberio.liveemoji.R;

public class RecordButtonView extends View {

	private int progressColor = Color.RED;
	private int lightGreenColor = Color.RED;
	private int backgroundColor = Color.WHITE;
	private int hangColor = Color.GRAY;

	private Paint arcPaint;
	private Paint circlePaint;
	private RectF arcRect;
	private float sweepAngle;
	/**
	 * Stays 0 until getArcPaint first runs, then keeps that value even if the view is later
	 * resized.
	 */
	private int strokeWidth;
	
	private RectF innerRect;
	private Bitmap idleBitmap;
	private Bitmap recordBitmap;
	private Bitmap hangBitmap;
	private static final float RECT_WIDTH_RATIO = 0.4f;
	private static final float RECT_HEIGHT_RATIO = 0.4f;
	
	private boolean hanging = false;
	private boolean recording = false;
	
	public RecordButtonView(Context context) {
		super(context);
		initColors();
	}

	public RecordButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}
	
	private void initColors() {
		lightGreenColor = getResources().getColor(R.color.basic_light_green);
		backgroundColor = getResources().getColor(R.color.basic_background);
		hangColor = getResources().getColor(R.color.record_hang_color);
	}
	
	/**
	 * Turning recording on or off also clears hanging.
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
		setHanging(false);
	}
	
	public void setHanging(boolean hanging) {
		this.hanging = hanging;
	}

	/**
	 * E.g. duration 10000 and progress 2500 give 0.25, a 90-degree sweep. The division is in
	 * float, so a zero duration does not throw.
	 */
	public void setProgress(long duration, long progress) {
		float ratio = (float) progress / duration;
		sweepAngle = ratio * 360f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Fetched before getRect, so strokeWidth is already set when the ring rectangle is first
		// computed from it.
		Paint paint = getArcPaint();
		if (hanging) {
			paint.setColor(hangColor);
		} else {
			paint.setColor(lightGreenColor);
		}
		// Start angle -90 puts the ring's start and the progress arc's start at the top, and the
		// arc then grows clockwise.
		canvas.drawArc(getRect(), -90, 360, false, paint);
		paint.setColor(progressColor);
		canvas.drawArc(getRect(), -90, sweepAngle, false, paint);

		Paint circlePaint = getCirclePaint();
		int circleColor = recording ? backgroundColor : 
			((hanging) ? hangColor : lightGreenColor);
		circlePaint.setColor(circleColor);
		// E.g. height 300 gives stroke 10 and radius 125, leaving a gap inside the ring's inner
		// edge at 140.
		canvas.drawCircle(width / 2, height / 2, height / 2 - strokeWidth * 2.5f,
						circlePaint);
		
		if (idleBitmap == null) {
			idleBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.camera_inner0);
			recordBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.camera_inner1);
			hangBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.camera_inner2);
		}
		
		Bitmap inner = recording ? recordBitmap : ((hanging) ? hangBitmap : idleBitmap);
		// innerRect is set here because getRect computed it earlier in this draw.
		canvas.drawBitmap(inner, new Rect(0, 0, inner.getWidth(), inner.getHeight()), innerRect,
						paint);
	}

	private RectF getRect() {
		if (arcRect == null) {
			int offset = strokeWidth / 2;
			int width = getWidth();
			int height = getHeight();
			// Centers a square of the view's height horizontally. E.g. width 400, height 300 and
			// stroke 10 give margin 50 and rect (55, 5, 345, 295).
			int margin = width / 2 - height / 2;
			arcRect = new RectF(margin + offset, offset, margin + height - offset, height - offset);
			computeInnerRect(arcRect);
		}
		return arcRect;
	}
	
	/**
	 * E.g. a 290-wide square rect gives a 116 by 116 inner box around the same center.
	 */
	private void computeInnerRect(RectF rect) {
		float cx = rect.centerX();
		float cy = rect.centerY();
		float w = rect.width() * RECT_WIDTH_RATIO;
		float h = rect.height() * RECT_HEIGHT_RATIO;
		innerRect = new RectF();
		innerRect.left = cx - w / 2;
		innerRect.right = cx + w / 2;
		innerRect.top = cy - h / 2;
		innerRect.bottom = cy + h / 2;
	}

	private Paint getCirclePaint() {
		if (circlePaint == null) {
			circlePaint = new Paint();
			circlePaint.setAntiAlias(true);
			circlePaint.setColor(Color.WHITE);
		}
		return circlePaint;
	}

	private Paint getArcPaint() {
		if (arcPaint == null) {
			arcPaint = new Paint();
			arcPaint.setAntiAlias(true);
			arcPaint.setStyle(Paint.Style.STROKE);
			if (strokeWidth == 0) {
				int height = getHeight();
				strokeWidth = height / 30;
			}
			arcPaint.setStrokeWidth(strokeWidth);
			arcPaint.setColor(progressColor);
		}
		return arcPaint;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Clearing the rect makes the next draw recompute both rectangles for the new size.
		arcRect = null;
	}
}
