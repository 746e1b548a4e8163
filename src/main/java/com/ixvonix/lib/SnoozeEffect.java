/*
 * Draws two 24-frame sequences on the 2D face overlay, a snooze sprite and a nose bubble, both
 * sized from the same landmark distance. init loads both frame lists and attaches the two layers
 * to faceOverlay. applyFace reads the landmark buffer for the current face, computes eyeDistance
 * from two landmark midpoints, and builds one screen quad per layer from its own texture size and
 * anchor landmark. hasFiles and deleteFiles cover the same frames that init loads.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SnoozeEffect extends BaseEffect {
    private static final String effectDir = StoragePaths.getBasePath() + File.separator + "snooze" + File.separator;
    private static final String snoozePrefix = "snooze_000";
    private static final String bubblePrefix = "nosebubble_000";
    private DecorationRenderer snoozeLayer;
    private DecorationRenderer bubbleLayer;

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        snoozeLayer = new DecorationRenderer(context, config);
        bubbleLayer = new DecorationRenderer(context, config);

        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            frames.add(effectDir + snoozePrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        // Unlike the bubble, no second argument is passed here, so the snooze layer runs with
        // whatever setFiles uses by default.
        snoozeLayer.setFiles(frames);

        List<String> bubbleFrames = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            bubbleFrames.add(effectDir + bubblePrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        bubbleLayer.setFiles(bubbleFrames, 83);

        faceOverlay.addChild(snoozeLayer);
        faceOverlay.addChild(bubbleLayer);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_snooze;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "snooze";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * Eight floats each, the four mapped corners of one quad, refilled on every call.
     */
    private float[] snoozePoints = new float[8];
    private float[] bubblePoints = new float[8];

    @Override
    public final void applyFace(FaceData data, float pitch, float yaw, float roll) {
        // The reads below reach offset 136, so the buffer must hold at least 137 floats.
        float[] formattedLandmarks = snoozeLayer.getLandmarkBuffer(data.index);

        int imgWidth = snoozeLayer.getTextureWidth();
        int imgHeight = snoozeLayer.getTextureHeight();

        float l1x = formattedLandmarks[135];
        float l1y = formattedLandmarks[136];
        float l2x = formattedLandmarks[126];
        float l2y = formattedLandmarks[127];

        float l3x = formattedLandmarks[117];
        float l3y = formattedLandmarks[118];
        float l4x = formattedLandmarks[108];
        float l4y = formattedLandmarks[109];

        // distance between the midpoints of two landmark pairs
        float eyeDistance = GeometryUtils.distance(GeometryUtils.midpoint(l1x, l1y, l2x, l2y),
                GeometryUtils.midpoint(l3x, l3y, l4x, l4y));

        float[] srcPoints;

        Matrix matrix = new Matrix();
        float scale;

        // scale
        scale = 2.0f * eyeDistance / imgWidth;
        // The sprite is twice eyeDistance wide. For example, eyeDistance 150 with a 300-px frame gives a scale of
        // 1.0.
        matrix.postScale(scale, scale);
        float rightx = formattedLandmarks[57];
        float righty = formattedLandmarks[58];
        // Subtracting the scaled size puts the sprite's bottom-right corner on the landmark, so it
        // sits above and to the left of that point.
        matrix.postTranslate(rightx - scale * imgWidth, righty - scale * imgHeight);

        srcPoints = new float[]{
                0, 0,
                imgWidth, 0,
                imgWidth, imgHeight,
                0, imgHeight
        };

        matrix.mapPoints(snoozePoints, srcPoints);

        // The bubble is sized and placed from its own texture, which may differ in size from the
        // snooze frames.
        imgWidth = bubbleLayer.getTextureWidth();
        imgHeight = bubbleLayer.getTextureHeight();

        PointF bubblePos = new PointF(formattedLandmarks[102], formattedLandmarks[103]);

        matrix = new Matrix();

        // scale
        scale = 2.0f * eyeDistance / imgWidth;
        // The bubble is also twice eyeDistance wide, measured against its own texture width.
        matrix.postScale(scale, scale);
        // Left edge at the landmark, with 73% of the scaled height above it and the rest below.
        // For a scaled height of 100, the top is 73 above the point and the bottom 27 below.
        matrix.postTranslate(bubblePos.x, bubblePos.y - scale * imgHeight * 0.73f);

        srcPoints = new float[]{
                0, 0,
                imgWidth, 0,
                imgWidth, imgHeight,
                0, imgHeight
        };

        matrix.mapPoints(bubblePoints, srcPoints);

        // Each layer gets the corners built from its own texture, in the order top-left,
        // top-right, bottom-right, bottom-left.
        bubbleLayer.setVertexPositions(bubblePoints);
        snoozeLayer.setVertexPositions(snoozePoints);
    }

    /**
     * Both sequences have 24 frames, so one loop checks a snooze frame and a bubble frame at each
     * index, from _00000.png to _00023.png, and returns false at the first missing file.
     */
    @Override
    public boolean hasFiles() {
        File file;
        for (int i = 0; i < 24; i++) {
            file = new File(effectDir + snoozePrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
            file = new File(effectDir + bubblePrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        // Removing the directory deletes both sequences, so hasFiles returns false afterwards.
        File dir = new File(effectDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
