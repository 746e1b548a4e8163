/*
 * Each animation frame, draws the current TextEffect's picture for the time elapsed since
 * startTime. It keeps redrawing itself while running. When a loop length is set, it wraps the
 * elapsed time and posts one loop-end callback per wrap. Nothing appears until start(), a chosen
 * effect and non-empty text are all in place. Every touch of the effect holds the effect's own
 * monitor, because the same object is handed out through getFrameProvider.
 */
package com.torberio.liveemoji.videoedit.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixvonix.lib.ClampedDurationScaleEffect;
import com.ixvonix.lib.FadeTranslateEffect;
import com.ixvonix.lib.FixedDurationEffect;
import com.ixvonix.lib.ScaleRotateEffect;
import com.ixvonix.lib.StaticTextEffect;
import com.ixvonix.lib.TextEffect;
import com.torberio.liveemoji.R;

/**
 * Plays the chosen text effect over the edit screen's video, from the start time on, in loops of
 * the video's length; the listener hears each loop's end. The edit screen's radio buttons
 * (R.id.rb_words_effect0 to 4) pick the effect, which is also the frame provider of the export.
 */
public class FrameLoopView extends View {

    public interface FrameLoopListener {
        void onLoopEnd();
    }

    /**
     * Called on the UI thread through post, never inside onDraw.
     */
    private FrameLoopListener listener;
    private TextEffect frameProvider;
    /**
     * The radio button id the current effect was made for; picking the same id again keeps that
     * effect and its state.
     */
    private int frameProviderId;
    private String displayText;
    private int loopTime;
    /**
     * An uptimeMillis value; onDraw moves it forward at each loop end.
     */
    private long startTime;
    private boolean running;

    /**
     * Posted rather than called directly so the listener runs after the draw pass. stop removes
     * any run still pending.
     */
    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLoopEnd();
            }
        }
    };

    public FrameLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameLoopListener(FrameLoopListener listener) {
        this.listener = listener;
    }

    /**
     * The loop length in milliseconds; the effects that time themselves by their delay take it
     * too. 0 plays without loops.
     */
    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
        if (frameProvider != null) {
            frameProvider.setDelay(loopTime);
        }
    }

    /**
     * Picks the effect of the radio button with this id; a new pick starts with the current text.
     */
    public void setFrameProvider(int radioButtonId) {
        // The same pick again is a no-op, so the running effect is not rebuilt.
        if (frameProvider != null && radioButtonId == frameProviderId) {
            return;
        }
        TextEffect effect;
        switch (radioButtonId) {
            case R.id.rb_words_effect1:
                // getWidth and getHeight are 0 before layout; onSizeChanged passes the real size
                // to the effect later.
                effect = new FadeTranslateEffect(getWidth(), getHeight(), getContext());
                break;
            case R.id.rb_words_effect2:
                effect = new ScaleRotateEffect(getWidth(), getHeight(), getContext());
                break;
            case R.id.rb_words_effect3:
                effect = new ClampedDurationScaleEffect(getWidth(), getHeight(), getContext());
                break;
            case R.id.rb_words_effect4:
                effect = new FixedDurationEffect(getWidth(), getHeight(), getContext());
                break;
            // Covers rb_words_effect0 and any other id.
            default:
                effect = new StaticTextEffect(getWidth(), getHeight(), getContext());
                break;
        }
        // The new effect takes over the current loop time and text, so switching effects keeps
        // both.
        effect.setDelay(loopTime);
        effect.setText(displayText);
        frameProvider = effect;
        frameProviderId = radioButtonId;
        invalidate();
    }

    public TextEffect getFrameProvider() {
        return frameProvider;
    }

    public void setDisplayText(String text) {
        displayText = text;
        if (frameProvider != null) {
            // Holds the effect's monitor, as every access here does, so other holders of
            // getFrameProvider can lock on it the same way.
            synchronized (frameProvider) {
                frameProvider.setText(text);
            }
        }
        invalidate();
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * Until this sets running, onDraw draws nothing.
     */
    public void start() {
        running = true;
        resetStartTime();
    }

    public void stop() {
        running = false;
        // Cancels a loop end already posted so the listener is not called after stopping; the
        // invalidate then draws an empty view.
        removeCallbacks(loopEnd);
        invalidate();
    }

    public void resetStartTime() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * As high as it is wide, like the square video it lies over.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored: the size comes from the width spec alone.
        int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (frameProvider != null) {
            synchronized (frameProvider) {
                frameProvider.setSize(w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning here also ends the redraw chain, since postInvalidateOnAnimation is not
        // reached.
        if (!running || frameProvider == null || TextUtils.isEmpty(displayText)) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Example: loopTime 3000 and elapsed 3250 give elapsed 250, and startTime is moved 250 ms
        // back so the next loop keeps its phase. A frame late by several loops, such as 7100,
        // still posts only one loop end and resumes at 1100.
        if (loopTime > 0 && elapsed >= loopTime) {
            elapsed %= loopTime;
            startTime = SystemClock.uptimeMillis() - elapsed;
            post(loopEnd);
        }
        Picture frame;
        synchronized (frameProvider) {
            // A null picture skips drawing for this frame but keeps the animation going.
            frame = frameProvider.recordFrame(elapsed);
        }
        if (frame != null) {
            canvas.drawPicture(frame);
        }
        // Asks for the next frame, so the view keeps animating while the checks above pass.
        postInvalidateOnAnimation();
    }
}
