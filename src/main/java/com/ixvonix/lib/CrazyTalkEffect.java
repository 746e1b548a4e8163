/*
 * Draws two face-following 12-frame animations and turns the speak sprite's face check on only
 * while the lips are open. init loads both sequences and adds them to faceOverlay, mind first.
 * Each applyFace call measures a face size from two landmark points, then builds a separate
 * scale-and-translate Matrix per sprite. Each Matrix maps that sprite's texture corners into
 * mindPoints or speakPoints. hasFiles checks both sequences index by index.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CrazyTalkEffect extends BaseEffect {
    private static final String FRAMES_DIR
            = StoragePaths.getEffectsDir() + File.separator + "crazy_talk" + File.separator;
    private static final String SPEAK_PREFIX = "speak_000";
    private static final String MIND_PREFIX = "mind_000";
    private DecorationRenderer speakSprite;
    private DecorationRenderer mindSprite;
    private float[] mindPoints = new float[8];
    private float[] speakPoints = new float[8];


    @Override
    public final void init(final Context ctx, final MediaConfig
            config) {
        super.init(ctx, config);
        mindSprite = new DecorationRenderer(ctx, config);
        speakSprite = new DecorationRenderer(ctx, config);

        final List<String> mindPaths =
                new ArrayList<String>();

        int index = 0;
        // The index is padded to two digits, so 11 gives mind_00011.png; hasFiles must build the
        // same names.
        while (index < 12) {
            mindPaths.add(FRAMES_DIR
                    + MIND_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        // Both sprites use the two-argument setFiles, with no play mode given.
        mindSprite.setFiles(mindPaths, 83);

        final List<String> speakPaths =
                new ArrayList<String>();
        index = 0;
        while (index < 12) {
            speakPaths.add(FRAMES_DIR
                    + SPEAK_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        speakSprite.setFiles(speakPaths, 83);

        // Added in this order, mind then speak, once in init.
        faceOverlay.addChild(mindSprite);
        faceOverlay.addChild(speakSprite);

    }

    @Override
    public final int getIconRes() {
        return (R.mipmap.mask_effect_crazytalk);
    }


    @Override
    public final int getTitleRes() {
        return (R.string.general_effect_title);
    }

    @Override
    public int getTipRes() {
        return (R.string.mask_tips_open_mouth);
    }

    @Override
    public String getDescription() {
        return ("crazy_talk");
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(final FaceData fd, final float rotationX,
                                final float rotationY, final float rotationZ) {

        final float[] transformedPoints = mindSprite.getLandmarkBuffer(fd.index);
        // The lip test only switches the speak sprite's face check. Both sprites are positioned on
        // every call either way.
        if (FaceStateDetector.isLipOpen(
                mindSprite.getLandmarkBuffer(fd.index))) {
            speakSprite.setFaceCheckEnabled(true);
        } else {
            speakSprite.setFaceCheckEnabled(false);
        }
        final int textureWidth = mindSprite.getTextureWidth();
        final int textureHeight = mindSprite.getTextureHeight();

        final float faceSize = GeometryUtils.distance(transformedPoints[57], transformedPoints[58],
                transformedPoints[72], transformedPoints[73]);
        final Matrix transform = new Matrix();
        // The mind sprite is 1.5 face sizes wide. faceSize 120 and a 180-wide texture give scale
        // 1.0.
        float scale = (faceSize * 1.5f) / textureWidth;
        transform.postScale(scale, scale);
        // With scale 1.0, x = x222 − 180 − 30 and y = y223 − textureHeight. The sprite's right
        // edge then sits 30 left of x222, and its bottom edge lies on y223.
        transform.postTranslate(
                transformedPoints[222] - (scale * textureWidth) - (faceSize / 4.0f),
                transformedPoints[223] - (scale * textureHeight));
        transform.mapPoints(mindPoints, new float[]{0.0f, 0.0f, textureWidth, 0.0f,
                textureWidth, textureHeight, 0.0f, textureHeight});
        mindSprite.setVertexPositions(mindPoints);


        final int speakWidth = speakSprite.getTextureWidth();
        final int speakHeight = speakSprite.getTextureHeight();

        final Matrix speakTransform = new Matrix();
        // The speak sprite is 2.5 face sizes wide, scaled by its own texture width. faceSize 120
        // and a 300-wide texture give scale 1.0.
        scale = (2.5f * faceSize) / speakWidth;
        speakTransform.postScale(scale, scale);
        // Centred horizontally on entries 174/175, with its top a quarter face size above. In that
        // example, x = x174 − 150 and y = y175 − 30.
        speakTransform.postTranslate(
                transformedPoints[174] - (scale * speakWidth / 2.0f),
                transformedPoints[175] - (faceSize / 4.0f));
        speakTransform.mapPoints(speakPoints, new float[]{0.0f, 0.0f, speakWidth, 0.0f,
                speakWidth, speakHeight, 0.0f, speakHeight});

        speakSprite.setVertexPositions(speakPoints);

    }


    @Override
    public boolean hasFiles() {

        int index = 0;
        while (index < 12) {
            // Mind and speak frames are tested at each index. The first missing file of either
            // kind returns false.
            if (!new File(FRAMES_DIR + MIND_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            }
            if (!new File(FRAMES_DIR + SPEAK_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            } else {
                index++;
            }
        }
        return (true);
    }


    @Override
    public void deleteFiles() {
        final File unzippedDir = new File(FRAMES_DIR);
        if (unzippedDir.exists()) {
            // Deletes the whole crazy_talk folder.
            FileUtils.delete(unzippedDir);
        }
    }
}
