/*
 * Draws one text piece on a Canvas while the effect's progress lies in [start, end], mapping that
 * span to a local 0–1 time. Each animation, eased by its interpolator if it has one, changes the
 * paint's alpha or transforms the canvas in list order before the text is drawn. Canvas size,
 * bounds and centre must be set first, since pivots and offsets are computed from them.
 */
package com.ixvonix.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * One piece of an animated text: drawn centred on its point while the effect's progress is within
 * its share [start, end], with its animations run over that share. A pivot or offset marked "p" is
 * a share of the canvas, otherwise a share of the piece's bounds.
 */
public class TextLine {
    private final String text;
    private final boolean leftAligned;
    /**
     * Used for offsets and pivots measured against the canvas.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int centerX;
    private int centerY;
    /**
     * The piece's own box; pivots and offsets not measured against the canvas use its left, top,
     * width and height.
     */
    private final Rect bounds = new Rect();
    private Paint paint;
    private float start;
    /**
     * With start 0 and end 1 the piece shows for the whole effect.
     */
    private float end = 1f;
    private final List<BaseAnimation> animations = new ArrayList<>();

    public TextLine(String text, boolean leftAligned) {
        this.text = text;
        this.leftAligned = leftAligned;
    }

    public String getText() {
        return text;
    }

    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setTimeRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public void addAnimation(BaseAnimation animation) {
        animations.add(animation);
    }

    public void draw(Canvas canvas, float progress) {
        // Nothing is drawn for empty text, a missing paint, or progress outside [start, end].
        if (text.isEmpty() || paint == null || progress < start || progress > end) {
            return;
        }
        // Example: start 0.2, end 0.6, progress 0.4 gives t = 0.5; when end equals start, t is 1,
        // the final state.
        float t = end > start ? (progress - start) / (end - start) : 1f;
        // The canvas transforms are undone by restore, but an alpha set on the Paint stays on it
        // for later draws.
        canvas.save();
        for (BaseAnimation animation : animations) {
            // Without an interpolator the animation runs linearly in t.
            float f = animation.getInterpolator() == null ? t : animation.getInterpolator().getInterpolation(t);
            switch (animation.getType()) {
                case BaseAnimation.TYPE_ALPHA: {
                    AlphaAnimation alpha = (AlphaAnimation) animation;
                    // Example: start 255, delta −255, f 0.5 gives 127.5, rounded to 128; results
                    // are clamped to 0–255.
                    paint.setAlpha(Math.max(0, Math.min(255, Math.round(alpha.start + alpha.delta * f))));
                    break;
                }
                case BaseAnimation.TYPE_ROTATE: {
                    RotateAnimation rotate = (RotateAnimation) animation;
                    // Each transform applies in the space left by the ones before it, so list
                    // order changes the result.
                    canvas.rotate(rotate.start + rotate.delta * f,
                            pivotX(rotate.pivotX, rotate.pivotXIsPixels), pivotY(rotate.pivotY, rotate.pivotYIsPixels));
                    break;
                }
                case BaseAnimation.TYPE_SCALE: {
                    ScaleAnimation scale = (ScaleAnimation) animation;
                    canvas.scale(scale.startX + scale.deltaX * f, scale.startY + scale.deltaY * f,
                            pivotX(scale.pivotX, scale.pivotXIsPixels), pivotY(scale.pivotY, scale.pivotYIsPixels));
                    break;
                }
                case BaseAnimation.TYPE_TRANSLATE: {
                    TranslateAnimation translate = (TranslateAnimation) animation;
                    // Example: fromX 0, deltaX 0.5, f 1, bounds width 200 and xPixels false move
                    // 0.5 × 200 = 100 px right.
                    canvas.translate((translate.fromX + translate.deltaX * f) * (translate.xPixels ? canvasWidth : bounds.width()),
                            (translate.fromY + translate.deltaY * f) * (translate.yPixels ? canvasHeight : bounds.height()));
                    break;
                }
            }
        }
        // x is placed by the paint's text alignment and centerY is the baseline.
        canvas.drawText(text, centerX, centerY, paint);
        canvas.restore();
    }

    private float pivotX(float value, boolean ofCanvas) {
        // Example: value 0.5 with bounds left 100 and width 200 gives 100 + 0.5 × 200 = 200.
        return ofCanvas ? value * canvasWidth : bounds.left + value * bounds.width();
    }

    private float pivotY(float value, boolean ofCanvas) {
        return ofCanvas ? value * canvasHeight : bounds.top + value * bounds.height();
    }
}
