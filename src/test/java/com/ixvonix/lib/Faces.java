/*
 * Builds made-up faces for the tests: 68 landmark points with a chosen mouth gap, eyelid opening
 * and sideways shift. They come as a flat 2D array, as the 225-float landmark buffer, or as a
 * FaceData placed 500 units in front of the camera. Stage attaches an effect to a RenderGroup tree
 * and runs one frame per call, moving the shadow clock on by 40 ms each time.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

/**
 * Faces built by the tests (68 points in preview pixels, eye centres 140 px apart) and a stage that
 * runs an effect the way the render thread does, one frame per call.
 */
public final class Faces {
    /**
     * Inner-lip gaps in pixels: the detector tests expect OPEN, but not CLOSED, to count as open,
     * and only WIDE to count as wide open.
     */
    static final float CLOSED = 4, OPEN = 24, WIDE = 60;
    /**
     * With LIDS_SHUT the upper and lower lid points fall on the same line, y 310.
     */
    static final float LIDS_OPEN = 8, LIDS_SHUT = 0;

    private static Path storage;

    /**
     * Effects keep their pack folder in static fields, so the tests of one sandbox share one
     * storage folder; the packs folder starts empty.
     */
    public static void emptyStorage() throws IOException {
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        FileUtils.delete(new File(StoragePaths.getBaseDir()));
    }

    /** The 68 (x, y) points; mouthGap is the inner-lip gap, lid the eyelids' half opening. */
    static float[] points2d(float mouthGap, float lid, float shiftX) {
        float[] p = new float[68 * 2];
        // The jaw points 0–16 run from x 180 to 460 in steps of 17.5 px along a half sine; point 8
        // is the lowest, at y 550.
        for (int i = 0; i <= 16; i++) {
            set(p, i, 180 + i * 17.5f, 300 + 250 * (float) Math.sin(Math.PI * i / 16));
        }
        // The brows (points 17–26) sit at y 260, and the nose base (points 31–35) runs from x 290
        // to 350 at y 410.
        for (int i = 0; i < 5; i++) {
            set(p, 17 + i, 200 + i * 22, 260);
            set(p, 22 + i, 350 + i * 22, 260);
            set(p, 31 + i, 290 + i * 15, 410);
        }
        // The nose bridge, points 27–30, lies on the centre line x 320, from y 300 to 399.
        for (int i = 0; i < 4; i++) {
            set(p, 27 + i, 320, 300 + i * 33);
        }
        // The eyes span x 220–280 and 360–420, so their centres lie 140 px apart.
        eye(p, 36, 220, lid);
        eye(p, 42, 360, lid);
        // The outer lip, points 48–59, is an ellipse around (320, 470) with radii 40 and 20,
        // starting at its left corner (280, 470).
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * i / 6;
            set(p, 48 + i, 320 - 40 * (float) Math.cos(a), 470 - 20 * (float) Math.sin(a));
        }
        set(p, 60, 290, 470);
        set(p, 64, 350, 470);
        // The upper inner lip (61–63) and the lower inner lip (67–65, listed in reverse so that 67
        // lies below 61) are mouthGap apart; the corners 60 and 64 stay at y 470.
        for (int i = 0; i < 3; i++) {
            set(p, 61 + i, 305 + i * 15, 470 - mouthGap / 2);
            set(p, 67 - i, 305 + i * 15, 470 + mouthGap / 2);
        }
        // Only the even indices, the x coordinates, are shifted.
        for (int i = 0; i < p.length; i += 2) {
            p[i] += shiftX;
        }
        return p;
    }

    /** The program-side buffer: 75 (x, y, 0) triples, the first 68 from points2d. */
    static float[] landmarks(float mouthGap, float lid) {
        float[] p = points2d(mouthGap, lid, 0);
        // 225 = 75 × 3; triples 68–74 and every z value stay zero.
        float[] out = new float[225];
        for (int i = 0; i < 68; i++) {
            out[i * 3] = p[i * 2];
            out[i * 3 + 1] = p[i * 2 + 1];
        }
        return out;
    }

    static FaceData face(int index, float mouthGap, float lid) {
        return face(index, mouthGap, lid, 0);
    }

    static FaceData face(int index, float mouthGap, float lid, float shiftX) {
        FaceData face = new FaceData();
        face.index = index;
        face.points2d = points2d(mouthGap, lid, shiftX);
        // Identity rotation with z translation 500 in the column-major slot 14.
        android.opengl.Matrix.setIdentityM(face.matrix, 0);
        face.matrix[14] = 500;
        return face;
    }

    /**
     * Six points per eye: the left corner, two upper-lid points, the right corner, then two
     * lower-lid points, with the lids lid px above and below y 310.
     */
    private static void eye(float[] p, int first, float left, float lid) {
        set(p, first, left, 310);
        set(p, first + 1, left + 20, 310 - lid);
        set(p, first + 2, left + 40, 310 - lid);
        set(p, first + 3, left + 60, 310);
        set(p, first + 4, left + 40, 310 + lid);
        set(p, first + 5, left + 20, 310 + lid);
    }

    /**
     * Point i occupies p[2i] and p[2i + 1].
     */
    private static void set(float[] p, int i, float x, float y) {
        p[i * 2] = x;
        p[i * 2 + 1] = y;
    }

    /** An effect set up as RecordState.setEffect does, drawn frame by frame as drawFrame does. */
    static final class Stage {
        final BaseEffect effect;
        final RenderGroup root = new RenderGroup();
        final RenderFrame frame = new RenderFrame();

        Stage(BaseEffect effect, Context context) {
            this(effect, context, new Handler(Looper.getMainLooper()));
        }

        /** handler gets the face state messages, as the render thread's camera screen handler does. */
        Stage(BaseEffect effect, Context context, Handler handler) {
            this.effect = effect;
            // The face rect is 640×640, the same size as the frame the effect draws into.
            frame.faceRect.set(0, 0, 640, 640);
            effect.setFrame(frame);
            effect.init(context, new MediaConfig());
            // All four layer groups join the root before the root is given its context and
            // handler.
            root.addChild(effect.faceUnderlay);
            root.addChild(effect.faceModels);
            root.addChild(effect.faceOverlay);
            root.addChild(effect.screenOverlay);
            root.setContext(context);
            root.setHandler(handler);
            // reset runs last, once every group is attached.
            effect.reset();
        }

        /** One 40 ms frame with these faces. */
        void frame(FaceData... faces) {
            // All faces go to updateFrames first. Each face is then applied and its three
            // face-bound groups drawn in the order underlay, models, overlay. The screen overlay
            // is drawn once per frame, after onFrame.
            root.updateFrames(Arrays.asList(faces));
            for (FaceData face : faces) {
                effect.applyFace(face, 0, 0, 0);
                for (RenderGroup group : new RenderGroup[]{effect.faceUnderlay, effect.faceModels, effect.faceOverlay}) {
                    group.applyFrame(face);
                    group.draw(frame);
                }
            }
            effect.onFrame();
            effect.screenOverlay.draw(frame);
            // Each call adds 40 ms to the shadow clock, so 25 frames span one second for
            // time-based effects.
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }

        void frames(int count, FaceData face) {
            for (int i = 0; i < count; i++) {
                frame(face);
            }
        }
    }
}
