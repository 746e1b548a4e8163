/*
 * Draws caption effects onto blank 320 x 160 bitmaps and reads where the ink falls. draw gives
 * each call a fresh transparent bitmap at a chosen time in milliseconds, and ink returns the
 * bounding box of the non-transparent pixels. Two tests check layout: one row for static text, and
 * centred words shown one at a time. The other two check that setSize after setText gives the same
 * pictures as building the effect at that size.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The caption effects drawn onto a transparent 320 x 160 frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEffectTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(TextEffect effect, long millis) {
        return effect.drawFrame(millis, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
    }

    /** The ink's bounds: left, top, right, bottom; all -1 for an empty frame. */
    private static int[] ink(Bitmap bitmap) {
        // Left and right come from the smallest and largest x with ink, top from the first row
        // with ink and bottom from the last.
        int[] box = {-1, -1, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    box[0] = box[0] < 0 ? x : Math.min(box[0], x);
                    box[1] = box[1] < 0 ? y : box[1];
                    box[2] = Math.max(box[2], x);
                    box[3] = y;
                }
            }
        }
        return box;
    }

    /** The words share one row near the bottom, fitted within the side margins. */
    @Test
    public void staticTextFitsOneRow() {
        TextEffect effect = new StaticTextEffect(320, 160, context);
        effect.setText("hello\nwide world of text");
        int[] all = ink(draw(effect, 2500));
        // The bounds allow 31 pixels on each side (31 + 289 = 320), and a width above 160 means
        // the row spans more than half the frame, even though the text has a newline.
        assertTrue(all[0] >= 31 && all[2] <= 289 && all[2] - all[0] > 160);
        // The top of the ink lies in the lower third or so of the 160-pixel height.
        assertTrue(all[1] > 100 && all[3] < 160);
    }

    /** Centred words show one at a time, each in its own share of the duration. */
    @Test
    public void centredWordsTakeTurns() {
        TextEffect effect = new FixedDurationEffect(320, 160, context);
        effect.setText("hello wonderful world");
        int[] first = ink(draw(effect, 100));
        int[] second = ink(draw(effect, 1500));
        // left + right close to 320 means the ink is centred. The wider ink at 1500 ms shows a
        // different and longer word than at 100 ms.
        assertTrue(Math.abs(first[0] + first[2] - 320) < 8 && Math.abs(second[0] + second[2] - 320) < 8);
        assertTrue(second[2] - second[0] > first[2] - first[0]);
    }

    /** A new size lays the same pieces out again without doubling their animations. */
    @Test
    public void relayoutKeepsTheAnimations() {
        TextEffect fresh = new ScaleRotateEffect(320, 160, context);
        fresh.setText("spin me");
        TextEffect resized = new ScaleRotateEffect(200, 100, context);
        resized.setText("spin me");
        resized.setSize(320, 160);
        assertTrue(draw(fresh, 800).sameAs(draw(resized, 800)));
        // The frames at 800 ms and 1600 ms differ, so the match above compares moving pieces and
        // not two still pictures.
        assertFalse(draw(fresh, 800).sameAs(draw(fresh, 1600)));
    }

    /** Equal words keep their own places after a new size. */
    @Test
    public void relayoutPlacesEqualWordsApart() {
        TextEffect fresh = new StaticTextEffect(320, 160, context);
        fresh.setText("ho ho ho");
        TextEffect resized = new StaticTextEffect(200, 100, context);
        resized.setText("ho ho ho");
        resized.setSize(320, 160);
        // With "ho" three times, the resized effect still matches only if each copy keeps its own
        // position.
        assertTrue(draw(fresh, 2500).sameAs(draw(resized, 2500)));
    }
}
