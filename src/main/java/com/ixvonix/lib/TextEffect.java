/*
 * Lays out one row of text on a canvas of given size and draws it as timed, animated pieces.
 * setText normalises the text, picks a size fitting 80% of the width, has the subclass split it
 * into pieces, and measures each non-blank piece into a TextLine. Each TextLine then gets a paint,
 * a time slot and animations from the subclass hooks. drawFrame and recordFrame turn a time in ms
 * into progress over the run and draw every TextLine with it. setSize re-lays out the existing
 * TextLines, so it only takes effect once setText has run.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TextEffect {

    private static final String TAG = TextEffect.class.getSimpleName();

    /**
     * Run length used when calculateDuration returns 0 or less.
     */
    private static final long DEFAULT_DURATION = 5000;
    /**
     * Margin kept on each side when fitting the text size; 10% on the left and 10% on the right
     * leave 80% of the width.
     */
    private static final float MARGIN_RATIO = 0.1f;

    private int width;
    private int height;
    private Point center;

    /**
     * Stays null until a non-empty text is set; drawFrame and recordFrame check it to skip
     * drawing.
     */
    private String text = null;
    private int textSize;
    private boolean leftAligned;
    /**
     * Pieces from splitting, including whitespace and possibly empty pieces; textLines holds only
     * the non-blank ones plus one empty trailing piece.
     */
    private List<String> lines;
    private List<TextLine> textLines;
    /**
     * Starting size for fitting, reset to a fifth of the height: height 1920 gives 384.
     */
    private int maxTextSize = 100;

    /**
     * Run length in ms read by getProgress, set in setupAnimations and positive once that has run.
     */
    private long duration;
    /**
     * Only stored here; subclasses read it through getDelay, some using it as the run length.
     */
    private long delay;

    public TextEffect(int width, int height) {
        this.width = width;
        this.height = height;
        this.maxTextSize = this.height / 5;
        delay = 0L;
    }

    /**
     * @param durationMillis Value in millisecond
     */
    public TextEffect setDelay(long durationMillis) {
        delay = durationMillis;
        return this;
    }

    /**
     * Recomputes the size cap and re-lays out the current text, keeping existing pieces, paints
     * and animations; with no text set yet only the dimensions change.
     */
    public TextEffect setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.maxTextSize = this.height / 5;
        setTextAndLayout(text, true);
        return  this;
    }

    public void setText(String s) {
        setTextAndLayout(s, false);
    }

    public void setTextAndLayout(String s, boolean updateLayout) {
        // Null or empty input is ignored, keeping the previous text and layout; whitespace-only
        // input passes and becomes an empty text after trimming.
        if (TextUtils.isEmpty(s)) return;

        text = normalizeText(s);
        // layoutText must run before either layout step, since both read textSize, lines and
        // center from it.
        layoutText(text);
        if (updateLayout) {
            updateLayout();
        } else {
            createLayout();
        }
    }

    /**
     * Re-measures pieces for the current size and moves the existing TextLines without creating
     * new ones or rebuilding animations; it needs textLines from an earlier createLayout.
     */
    private void updateLayout() {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        configurePaint(paint, "", 0, 1);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getTextBounds(text, 0, text.length(), bounds);

        // The row is centred as a whole: with center.x 540 and a text width of 400, the first
        // piece starts at 340, and each piece or space then advances scanX.
        int scanX = center.x - bounds.width() / 2;
        int next = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!TextUtils.isEmpty(line.trim())) {
                paint.getTextBounds(line, 0, line.length(), bounds);
                // Since height is bottom minus top, top equals center.y plus bounds.top, which
                // puts the piece's baseline on center.y.
                int top = center.y + bounds.bottom - bounds.height();
                int bottom = center.y + bounds.bottom;

                TextLine textLine = null;
                // Pieces are matched by text in order, so equal pieces each find their own line.
                for (int j = next; j < textLines.size(); j++) {
                    if (line.equals(textLines.get(j).getText())) {
                        textLine = textLines.get(j);
                        next = j + 1;
                        break;
                    }
                }
                // A piece with no matching TextLine still advances scanX below, so later pieces
                // keep their positions.
                if (textLine != null) {
                    textLine.setCanvasSize(width, height);

                    int left, right;
                    if (leftAligned) {
                        textLine.setCenter(bounds.width() / 2 + scanX, center.y);
                        left = scanX;
                        right = scanX + bounds.width();
                    } else {
                        // Without left alignment every piece is centred on the same point, so
                        // scanX only affects left-aligned layouts.
                        textLine.setCenter(center.x, center.y);
                        left = center.x - bounds.width() / 2;
                        right = center.x + bounds.width() / 2;
                    }
                    textLine.setBounds(left, top, right, bottom);
                }

                scanX += bounds.width();
            } else {
                // Blank pieces move the cursor one space width per char; an empty piece does not
                // move it.
                int spaceWidth = measureSpaceWidth(paint);
                scanX += line.length() * spaceWidth;
            }
        }

        setupAnimations(true);
    }

    /**
     * Builds fresh TextLines for the current pieces, replacing any earlier ones along with their
     * animations.
     */
    private void createLayout() {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        configurePaint(paint, "", 0, 1);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getTextBounds(text, 0, text.length(), bounds);

        int scanX = center.x - bounds.width() / 2;
        textLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!TextUtils.isEmpty(line.trim())) {
                paint.getTextBounds(line, 0, line.length(), bounds);
                int top = center.y + bounds.bottom - bounds.height();
                int bottom = center.y + bounds.bottom;

                TextLine textLine = new TextLine(line, leftAligned);
                textLine.setCanvasSize(width, height);

                int left, right;
                if (leftAligned) {
                    textLine.setCenter(bounds.width() / 2 + scanX, center.y);
                    left = scanX;
                    right = scanX + bounds.width();
                } else {
                    textLine.setCenter(center.x, center.y);
                    left = center.x - bounds.width() / 2;
                    right = center.x + bounds.width() / 2;
                }
                textLine.setBounds(left, top, right, bottom);

                textLines.add(textLine);
                scanX += bounds.width();
            } else {
                int spaceWidth = measureSpaceWidth(paint);
                scanX += line.length() * spaceWidth;
            }
        }

        // An empty piece with zero bounds is always appended, and it counts toward totalLine.
        final TextLine textLine = new TextLine("", leftAligned);
        textLine.setCanvasSize(width, height);
        textLine.setCenter(0, 0);
        textLine.setBounds(0, 0, 0, 0);
        textLines.add(textLine);
        setupAnimations(false);
    }

    private void setupAnimations(boolean updateLayout) {
        int totalLine = textLines.size();
        float lastProgress = 0f;
        // Equal slots: three words plus the empty piece give 4 pieces, so step is 0.25 and piece i
        // defaults to 0.25 i through 0.25 (i+1).
        float step = 1f / totalLine;
        duration = calculateDuration(totalLine);
        if (duration <= 0) {
            Logger.debug(TAG, "Effect life time is 0, auto set to default value: " + DEFAULT_DURATION);
            duration = DEFAULT_DURATION;
        }

        ArrayList<BaseAnimation> animations = new ArrayList<>();
        for (int i = 0; i < totalLine; i++) {
            TextLine textLine = textLines.get(i);
            setupPaint(textLine, i, totalLine);
            setupTiming(textLine, i, totalLine, lastProgress, step);
            // A relayout keeps the pieces, which already hold their animations.
            if (!updateLayout) {
                setupEffects(textLine, i, totalLine, animations);
            }
            lastProgress = lastProgress + step;
        }
    }

    private void setupPaint(TextLine textLine, int index, int totalLine) {
        Paint paint = textLine.getPaint();

        // An existing paint is kept, so configurePaint runs once per piece; only size, alignment
        // and smoothing are reapplied on relayout.
        if (paint == null) {
            paint = new Paint();
            configurePaint(paint, textLine.getText(), index, totalLine);
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setDither(true);
        textLine.setPaint(paint);
    }

    private void setupTiming(TextLine textLine, int index, int totalLine, float lastProgress, float step) {
        float[] time = new float[2];
        boolean hasTime = getTimeRange(textLine.getText(), index, totalLine, time);
        // A subclass range replaces the default slot; a subclass returning true must fill both
        // entries.
        if (!hasTime) {
            textLine.setTimeRange(lastProgress, lastProgress + step);
        } else {
            textLine.setTimeRange(time[0], time[1]);
        }
    }

    private void setupEffects(TextLine textLine, int index, int totalLine, List<BaseAnimation> animations) {
        // One list serves all pieces, so it is cleared before each createEffects and its items are
        // handed to the TextLine one by one.
        animations.clear();
        createEffects(textLine.getText(), index, totalLine, animations);
        for (final BaseAnimation animation : animations) {
            textLine.addAnimation(animation);
        }
    }

    // Width of a space: "a a" minus two single "a".
    private int measureSpaceWidth(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds("a a", 0, 3, bounds);
        int width = bounds.width();
        paint.getTextBounds("a", 0, 1, bounds);
        // With "a a" at 30 and "a" at 10, the space is 10; the value follows the paint's current
        // text size.
        width = width - bounds.width() * 2;
        return width;
    }

    private String normalizeText(String s) {
        // Trims the ends and turns each newline into a space, so multi-line input is laid out as
        // one row; other inner whitespace is kept.
        return s.trim().replace('\n', ' ');
    }

    private void layoutText(String s) {
        textSize = fitTextSize(s);
        leftAligned = isLeftAligned();

        // The list is reused across calls and cleared first.
        if (lines == null)
            lines = new ArrayList<>();
        lines.clear();

        // splitChars appends to whatever splitText already added, since lines is not cleared in
        // between.
        boolean splitWord = splitText(s, lines);
        if (!splitWord) {
            splitChars(s, lines);
        }
        // A bad split or out-of-range center ratios are only logged, and layout continues.
        if (lines == null || lines.size() == 0) {
            Logger.warn(TAG, "Split text invalidate");
        }

        float centerX = getCenterXRatio();
        float centerY = getCenterYRatio();
        if (centerX < 0 || centerX > 1 || centerY < 0 || centerY > 1) {
            Logger.warn(TAG, "Text center ratio invalidate");
        }
        // Ratios scale the canvas: 0.5 and 0.9 on 1080 by 1920 give a center of (540, 1728).
        center = new Point((int) (centerX * width), (int) (centerY * height));
    }

    /**
     * Shrinks from maxTextSize in steps of 5 until the text fits 80% of the width. The loop stops
     * once size is 10 or less, so the result can fall below 10: a size of 11 still too wide
     * returns 6.
     */
    private int fitTextSize(String s) {
        Paint paint = new Paint();
        configurePaint(paint, "", 0, 1);

        int size = this.maxTextSize;
        float textWidth;
        boolean fill = true;

        do {
            paint.setTextSize(size);
            textWidth = paint.measureText(s);

            float maxWidth = (1f - 2 * MARGIN_RATIO) * width;
            if (textWidth > maxWidth) {
                size -= 5;
            } else {
                fill = false;
            }
        } while (fill && size > 10);
        return size;
    }

    /**
     * Draws on a mutable copy, leaving oldBitmap unchanged; before any text is set it returns
     * oldBitmap itself. Every piece gets the same overall progress.
     */
    public Bitmap drawFrame(long timeMillis, Bitmap oldBitmap) {
        Bitmap frame = oldBitmap;
        if (text != null) {
            frame = oldBitmap.copy(oldBitmap.getConfig(), true);
            Canvas canvas = new Canvas(frame);
            float percent = getProgress(timeMillis);
            for (int i = 0; i < textLines.size(); i++) {
                final TextLine textLine = textLines.get(i);
                textLine.draw(canvas, percent);
            }
        }
        return frame;
    }

    /**
     * Records the pieces into a Picture the size of the canvas; returns null before any text is
     * set.
     */
    public Picture recordFrame(long timeMillis) {
        Picture picture = null;
        if (text != null) {
            picture = new Picture();
            Canvas canvas = picture.beginRecording(width, height);
            float percent = getProgress(timeMillis);
            for (int i = 0; i < textLines.size(); i++) {
                final TextLine textLine = textLines.get(i);
                textLine.draw(canvas, percent);
            }
            picture.endRecording();
        }
        return picture;
    }

    /**
     * Clamps to 0..1: with a 3000 ms run, 1500 gives 0.5, 4000 gives 1 and -10 gives 0. Once
     * setText has returned, duration is positive, so the division is defined.
     */
    private float getProgress(long timeMillis) {
        if (timeMillis > duration) {
            return 1;
        }
        if (timeMillis < 0) {
            return  0;
        }
        return (float) timeMillis / duration;
    }

    /**
     * Default split: each whitespace char ends the word before it, adding that word (possibly
     * empty) and then a " " piece, so "hi yo" gives hi, " ", yo. The last word is added only at
     * the final char, which normalizeText guarantees is not whitespace.
     */
    private void splitChars(String s, List<String> lines) {
        char[] chars = s.toCharArray();
        StringBuilder lastLine = new StringBuilder();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (TextUtils.isEmpty((c +"").trim())) {
                lines.add(lastLine.toString());
                lastLine.delete(0, lastLine.length());
                lines.add(" ");
            } else {
                lastLine.append(c);
                if (i == chars.length - 1)
                    lines.add(lastLine.toString());
            }
        }
    }

    public long getDelay() {
        return delay;
    }

    protected abstract long calculateDuration(int totalLine);

    protected abstract boolean isLeftAligned();

    protected abstract float getCenterXRatio();

    protected abstract float getCenterYRatio();

    /**
     * Return true after writing start and end progress into startEndTime[0] and [1]; false keeps
     * the equal slot.
     */
    protected abstract boolean getTimeRange(String line, int index, int totalLine, float[] startEndTime);

    /**
     * Return true once lines is filled; false makes layoutText fall back to splitChars.
     */
    protected abstract boolean splitText(String text, List<String> lines);

    protected abstract void createEffects(String line, int index, int totalLine, List<BaseAnimation> animations);

    /**
     * Also called with an empty line, index 0 and total 1 to set up the paint used for measuring
     * the whole text.
     */
    protected abstract void configurePaint(Paint paint, String line, int index, int totalLine);
}
